package braille;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import amazon.fluid.widget.IntEnums;
import app.bluetooth.BrailleTransport;
import app.braille.device.BrailleDisplay;

/**
 * This class provides a driver for braille devices using the Humanware drivers.
 *
 * @see app.braille.device.BrailleDisplay
 */
public final class HumanwareProtocol extends BrailleProtocol implements Handler.Callback {

    private static final String LOG_TAG = "HumanwareProtocol";

    /**
     * This class defines the state machine stages used to read characters from device
     * messages received over the air.
     */
    private final static int STATE_START   = 1;
    private final static int STATE_COMMAND = 2;
    private final static int STATE_LENGTH  = 3;
    private final static int STATE_PAYLOAD = 4;

    public @NonNull int state = STATE_START;
    public final @NonNull Handler handler;

    public int command = -1;
    public int payloadLength;
    public int cellCount2;
    public final byte[] payload = new byte[255];

    /**
     * Variables for braille keys.
     */
    public int keyMask;
    public int keyBits;

    public HumanwareProtocol() {
        super();
        handler = new Handler(this);
    }

    @Override
    public final void onPacket(@NonNull BrailleTransport.Packet packet) {
        int consumed = 0;
        while (consumed < packet.length) {
            int next = consumed + 1;
            switch (IntEnums.ordinal(state)) {
                case 0: // STATE_START
                    if (packet.data[consumed] == (byte) 0x1B) state = STATE_COMMAND;
                    break;

                case 1: // STATE_COMMAND
                    command = packet.data[consumed];
                    state = STATE_LENGTH;
                    break;

                case 2: // STATE_LENGTH
                    payloadLength = packet.data[consumed];
                    if (payloadLength > 0) {
                        state = STATE_PAYLOAD;
                        cellCount2 = 0;
                    } else {
                        payloadLength = 0;
                        processCommand();
                        state = STATE_START;
                    }
                    break;

                case 3: // STATE_PAYLOAD
                    // Try to read the rest of the payload
                    // (or what is left of it) from the buffer
                    int bytesToCopy = (int) (packet.length - consumed);
                    if (bytesToCopy > payloadLength - cellCount2) bytesToCopy = payloadLength - cellCount2;
                    System.arraycopy(packet.data, consumed, payload, cellCount2, bytesToCopy);
                    cellCount2 += bytesToCopy;
                    next += bytesToCopy - 1;
                    if (cellCount2 == payloadLength) {
                        processCommand();
                        state = STATE_START;
                    }
                    break;
            }

            consumed = next;
        }
    }

    @Override
    public final void onConnected() {
        if (!isConnected()) return;
        ActionRunnable action = new ActionRunnable(3, this);
        handler.postDelayed(action, 1000);
    }

    /**
     * Stops the protocol and resets the cell count.
     */
    @Override
    public final void stop() {
        super.stop();
        cellCount = 0;
    }

    @Override
    public final boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 0:
                if (!isConnected()) return true;
                // Keep-awake request (command 0x0E, no payload), answered by command 0x0F.
                transport.write(new byte[] { 0x1B, 0x0E, 0x00 }, 3);
                handler.sendEmptyMessageDelayed(1, 0x3e8L);
                return true;

            case 1:
                transport.write(new byte[] { 0x1B, 0x0E, 0x00 }, 3);
                return true;
        }

        return false;
    }

    @Override
    public final void write(@NonNull byte[] cells) {
        if (cells.length != cellCount) {
            Log.e(LOG_TAG, "Attempt to write wrong number of Braille characters -- length is " + cells.length);
            return;
        }

        if (!isConnected()) {
            return;
        }

        transport.write(new byte[] { 0x1B, 2, (byte) cellCount }, 3);
        transport.write(cells, cellCount);
    }

    public final void dispatchKey(int keyCode, boolean isDown) {
        if (keyCode >= 2 && keyCode <= 10) {
            int mask = 1 << (keyCode - 2);
            if (isDown) {
                keyMask |= mask;
                keyBits |= mask;
            } else {
                keyMask &= ~mask;
                if (keyMask != 0) return;
                if (listener != null) ((BrailleDisplay) listener).notifyBrailleKeysPressed(keyBits);
                keyBits = 0;
            }
        }
        else if (keyCode < 80) {
            if (listener != null) listener.onButton(keyCode, isDown);
        }
        else {
            if (listener != null) listener.onRouting(keyCode-80, isDown);
        }
    }

    public final void processCommand() {
        switch (command) {
            case 0x01:
                if (payloadLength == 3) {
                    boolean isInitialized = payload[0] == 0;
                    cellCount = payload[2] & 0xFF;
                    if (listener != null) ((BrailleDisplay) listener).notifyDisplayInitialized(isInitialized);
                    scheduleKeepAlive();
                }
                break;

            case 0x05:
                if (payloadLength == 1) dispatchKey(payload[0] & 0xFF, true);
                break;

            case 0x06:
                if (payloadLength == 1) dispatchKey(payload[0] & 0xFF, false);
                break;

            case 0x0F:
                if (payloadLength == 0) {
                    scheduleKeepAlive();
                } else {
                    Log.e(LOG_TAG, "Keep awake response has invalid payload length of " + payloadLength);
                }
                break;

            case 0x10:
                if (payloadLength == 0) {
                    if (listener != null) {
                        BrailleDisplay.BrailleDisplayListener displayListener =
                                ((BrailleDisplay) listener).listener;
                        if (displayListener != null) displayListener.onPowerOff((BrailleDisplay) listener, 0);
                    }
                }
                break;
        }

        command = -1;
        state = STATE_START;
    }

    public final void scheduleKeepAlive() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(0, 4L * 0x3e8L);
    }
}
