package braille;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import amazon.fluid.widget.IntEnums;
import app.bluetooth.BrailleTransport;
import app.braille.device.BrailleDisplay;

import java.util.HashMap;

/**
 * This class provides a driver for Logan braille displays using the HandyTech protocol.
 *
 * @see app.braille.device.BrailleDisplay
 */
public final class LoganHandyTechProtocol extends BrailleProtocol {

    private static final String LOG_TAG = "LoganHandyTechProtocol";

    public static final HashMap<Byte,Integer> keyMap = new HashMap<Byte,Integer>();

    public byte[] frameData;
    public @NonNull int state = 1;
    public int keyBits = 0;
    public int keyCount = 0;
    public byte deviceId = 0;
    public int expectedLength = -1;
    public int bytesRemaining = -1;
    public final @NonNull Handler handler = new Handler();

    public static byte[] frameBuffer;

    /**
     * State machine stages used to read frames from the device.
     */
    private final static int STATE_START = 1;
    private final static int STATE_SOF   = 2;
    private final static int STATE_ID    = 3;
    private final static int STATE_SL    = 4;
    private final static int STATE_DATA  = 5;
    private final static int STATE_EOF   = 6;

    @Override
    public final void onPacket(@NonNull BrailleTransport.Packet packet) {
        for (int i=0; i<packet.length; i++) {
            switch (IntEnums.ordinal(state)) {
                case 0: // STATE_START
                    if (packet.data[i] == (byte) 0xFE) state = STATE_SOF;
                    else if (packet.data[i] == 0x79) state = STATE_ID;
                    break;

                case 1: // STATE_SOF
                    if (deviceId == 0x00) { //this means we do not know it yet.
                        byte id = packet.data[i];

                        if (listener == null) {
                            Log.w(LOG_TAG, "Callback not defined");
                        } else {
                            deviceId = id;

                            // Number of cells per device ID.
                            switch (deviceId) {
                                case 0x61:
                                case -127:
                                    cellCount = 16;
                                    break;

                                case -126:
                                    cellCount = 20;
                                    break;

                                case -109:
                                case -125:
                                    cellCount = 32;
                                    break;

                                case 0x64:
                                case 0x54:
                                case -92:
                                case -108:
                                case -124:
                                    cellCount = 40;
                                    break;

                                case -118:
                                    cellCount = 48;
                                    break;

                                case -122:
                                    cellCount = 64;
                                    break;

                                case -121:
                                    cellCount = 80;
                                    break;

                                default:
                                    Log.e(LOG_TAG, "Unrecognized deviceId: " + deviceId);
                                    break;
                            }

                            frameBuffer = new byte[cellCount + 4 + 1];
                            frameBuffer[0] = 0x79;
                            frameBuffer[1] = deviceId;
                            frameBuffer[2] = (byte) (cellCount + 1);
                            frameBuffer[3] = (byte) 0x01;
                            frameBuffer[frameBuffer.length - 1] = 0x16;

                            // Extended frame of type 0x04 (keys) with no data.
                            byte[] requestKeysStatus = new byte[] { 0x79, deviceId, 0x01, 0x04, 0x16 };
                            transport.write(requestKeysStatus, 5);
                            ((BrailleDisplay) listener).notifyDisplayInitialized(true);
                        }
                    }
                    state = STATE_START;
                    break;

                case 2: // STATE_ID
                    if (packet.data[i] != deviceId) Log.e(LOG_TAG, "Wrong device ID");
                    state = STATE_SL;
                    break;

                case 3: // STATE_SL
                    expectedLength = packet.data[i] & 0xFF;
                    bytesRemaining = expectedLength;
                    frameData = new byte[expectedLength];
                    state = STATE_DATA;
                    break;

                case 4: // STATE_DATA
                    if (bytesRemaining < packet.length - i) {
                        System.arraycopy(packet.data, i, frameData, expectedLength - bytesRemaining, bytesRemaining);
                        // The loop increment moves past the last copied byte.
                        i += bytesRemaining - 1;
                        state = STATE_EOF;
                    } else {
                        System.arraycopy(packet.data, i, frameData, expectedLength - bytesRemaining, packet.length - i);
                        bytesRemaining -= packet.length - i;
                        i = packet.length;
                    }
                    break;

                case 5: // STATE_EOF
                    if (packet.data[i] != 0x16)
                        Log.w(LOG_TAG, "Was expecting end of frame byte, got: " + packet.data[i]);
                    else {
                        state = STATE_START;
                        switch (frameData[0]) {
                            case 7: {
                                if (frameData[1] == 0x7E) break;
                                switch (frameData[2]) {
                                    case 0x00: Log.w(LOG_TAG, "NAK received: Unknown cause"); break;
                                    case 0x01: Log.w(LOG_TAG, "NAK received: Command not supported"); break;
                                    case 0x02: Log.w(LOG_TAG, "NAK received: Wrong number of data bytes for command"); break;
                                    case 0x03: Log.w(LOG_TAG, "NAK received: Wrong Data Format"); break;
                                    case 0x04: Log.w(LOG_TAG, "NAK received: Frame Parse Error"); break;
                                    case 0x05: Log.w(LOG_TAG, "NAK received: This command is only supported over usb"); break;
                                    default: Log.e(LOG_TAG, "Could not recognize the NAK error code"); break;
                                }
                                break;
                            }
                            case 4: {
                                if (listener == null) {
                                    Log.w(LOG_TAG, "Callback not defined");
                                    break;
                                }

                                for (int j=1; j<frameData.length; j++)
                                {
                                    int key = frameData[j];
                                    if (key > 0)
                                    {
                                        if (keyMap.keySet().contains((byte) key)) {
                                            keyBits |= keyMap.get((byte) key);
                                            keyCount += 1;
                                        } else if (key == 12 || key == 20 || key == 4 || key == 8)
                                            listener.onButton(key, true);
                                        else if (key >= 32 && key <= cellCount + 32)
                                            listener.onRouting(key - 32, true);
                                        else Log.w(LOG_TAG, "Could not understand key event");
                                    } else {
                                        key &= 0x7F;
                                        if (keyMap.keySet().contains((byte) key))
                                        {
                                            keyCount--;
                                            if (keyCount == 0) {
                                                ((BrailleDisplay) listener).notifyBrailleKeysPressed(keyBits);
                                                keyBits = 0;
                                            }
                                            else if (keyCount < 0) {
                                                keyCount = 0;
                                                keyBits = 0;
                                            }
                                        } else if (key == 12 || key == 20 || key == 4 || key == 8)
                                            listener.onButton(key, false);
                                        else if (key >= 32 && key <= cellCount + 32)
                                            listener.onRouting(key - 32, false);
                                        else Log.w(LOG_TAG, "Could not understand key event");
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;

                default:
                    Log.w(LOG_TAG, "Unknown State");
                    // The byte is not consumed.
                    i--;
                    break;
            }
        }
    }

    /**
     * Fills the key map and schedules the startup action once the transport is running.
     */
    @Override
    public final void onConnected() {
        if (!isConnected()) {
            Log.w(LOG_TAG, "Transport is not running");
            return;
        }

        // Braille key codes and their bits in the key mask.
        keyMap.put((byte) 0x0F, 0x1);
        keyMap.put((byte) 0x0B, 0x2);
        keyMap.put((byte) 0x07, 0x4);
        keyMap.put((byte) 0x13, 0x8);
        keyMap.put((byte) 0x17, 0x10);
        keyMap.put((byte) 0x1B, 0x20);
        keyMap.put((byte) 0x03, 0x40);
        keyMap.put((byte) 0x1F, 0x80);

        // Both codes share the same bit.
        keyMap.put((byte) 0x10, 0x100);
        keyMap.put((byte) 0x18, 0x100);

        ActionRunnable action = new ActionRunnable(1, this);
        handler.postDelayed(action, 1000);

    }

    /**
     * Writes the given braille cells to the display.
     * @param cells A byte array containing one dot pattern per cell.
     */
    @Override
    public final void write(@NonNull byte[] cells) {
        if (cells.length != cellCount) {
            Log.e(LOG_TAG, "Attempt to write wrong number of Braille characters -- length is " + cells.length);
            return;
        }

        if (!isConnected()) {
            Log.w(LOG_TAG, "Cannot write dots. Transport is not running.");
            return;
        }

        System.arraycopy(cells, 0, frameBuffer, 4, cells.length);
        transport.write(frameBuffer, frameBuffer.length);
    }
}
