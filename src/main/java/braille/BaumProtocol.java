/*
 * Decodes the escape-framed byte stream from a braille display into commands and encodes cell
 * patterns to send to it. onPacket runs a small parser: it waits for a 0x1B, takes the following
 * byte as a command (or as a literal 0x1B when doubled), then copies data bytes into buffer until
 * the next 0x1B. processPacket checks the collected length against each command, reports keys,
 * routing buttons, power-off and display size to listener, and resets the parser. cellCount starts
 * at 0 and is learned from command 0x01; both write and the routing data length depend on it.
 */
package braille;

import android.util.Log;

import androidx.annotation.NonNull;

import app.bluetooth.BrailleTransport.Packet;
import app.braille.device.BrailleDisplay;

import java.util.HashSet;

public final class BaumProtocol extends BrailleProtocol {
    /**
     * Command byte being collected; 0 means none is pending, which both the end-of-packet check
     * and the flush in state 1 test.
     */
    public byte command = 0;
    /**
     * Data bytes the current command needs before onPacket processes it at a packet's end; an
     * unlisted command leaves the previous value in place.
     */
    public int expectedLength;
    /**
     * Data of the current command with escapes removed; bytes beyond 1024 are dropped while
     * bufferLength stays at the cap, so the length checks in processPacket fail.
     */
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    /**
     * Parser state: 0 waits for 0x1B, 1 has just seen 0x1B, 2 copies data; any other value skips
     * bytes one at a time.
     */
    public int state = 0;
    /**
     * Key bits ORed together across 0x33 reports until all keys are released.
     */
    public int pendingKeys;
    /**
     * Routing keys currently held, shared by the 0x22 and 0x27 handlers so that releases can be
     * reported.
     */
    @NonNull
    public final HashSet<Integer> pressedKeys;

    public BaumProtocol() {
        super();
        cellCount = 0;
        pressedKeys = new HashSet<>();
    }

    @Override
    public void onPacket(@NonNull Packet packet) {
        int offset = 0;
        // Parser state and buffer persist across calls, so a command split over several packets is
        // reassembled.
        while (offset < packet.length) {
            switch (state) {
                case 1: { // Previous character was 0x1B
                    // A doubled 0x1B is one data byte, and state 2 follows so copying continues.
                    if (packet.data[offset] == (byte) 0x1B) { // Escaped 0x1B
                        if (bufferLength < buffer.length) {
                            buffer[bufferLength++] = (byte) 0x1B;
                        }
                    } else { // Start of a command
                        // A new command start means the previous command is complete; it is
                        // processed before command is overwritten because processPacket resets
                        // command to 0.
                        if (command != 0) { // We have an unprocessed command, parse it quickly before going forward
                            processPacket();
                        }
                        command = packet.data[offset];
                        switch (command) {
                            case 0x01: // Display size
                            case 0x17: // Power Off
                            case 0x27: // Cursor routing buttons for Vario Ultra
                                expectedLength = 1;
                                break;
                            case 0x22: // Cursor routing buttons
                                // Routing data takes five bytes per started group of 40 cells,
                                // e.g. 40 cells expect 5 bytes and 41 cells expect 10.
                                expectedLength = cellBytes();
                                break;
                            case 0x24: // Get buttons
                                expectedLength = 1;
                                break;
                            case 0x33: // Get Braille keys
                                expectedLength = 2;
                                break;
                            case (byte) 0x88: // Get serial number
                                expectedLength = 8;
                                break;
                            case (byte) 0x84: // Get device ID
                                expectedLength = 18;
                                break;
                        }
                    }
                    offset++;
                    state = 2;
                    break;
                }
                case 2: { // Appending subsequent bytes of command to the buffer
                    // Copies a run of plain bytes in one step; the run stops before any 0x1B, so
                    // escapes and command starts go back through state 1.
                    int j = offset;
                    while (j < packet.length && packet.data[j] != 0x1B) { // Copy up to the next 0x1B
                        j++;
                    }
                    final int count = Math.min(j - offset, buffer.length - bufferLength);
                    System.arraycopy(packet.data, offset, buffer, bufferLength, count);
                    bufferLength += count;
                    // Skipping the 0x1B and entering state 1 lets the next byte decide between a
                    // doubled 0x1B and a new command.
                    if (j < packet.length && packet.data[j] == 0x1B) { // Next is start of command
                        state = 1;
                        offset = j + 1;
                    } else {
                        offset = j;
                    }
                    break;
                }
                case 0: { // Waiting for start of a command
                    if (packet.data[offset] == (byte) 0x1B) {
                        state = 1;
                    }
                    offset++;
                    break;
                }
                default:
                    offset++;
                    break;
            }
        }
        // A command is processed at the end of a packet only when its data is exactly complete;
        // otherwise it waits for more bytes or for the next command start.
        if (command != 0 && bufferLength == expectedLength) {
            processPacket();
        }
    }

    @Override
    public void onConnected() {
        if (isConnected()) {
            // A display data packet with one cell: the display answers a length other than its own
            // with command 0x01, its cell count.
            transport.write(new byte[] { 0x1B, 0x01, 0x00 }, 3);
        }
    }

    @Override
    public void stop() {
        super.stop();
        cellCount = 0;
    }

    @Override
    public void write(@NonNull byte[] data) {
        // Writes need exactly cellCount cells, so nothing is sent until the display size has been
        // learned, and a zero cellCount accepts only empty data.
        if (data.length != cellCount) {
            Log.e("BaumProtocol", "Attempt to write wrong number of Braille characters -- length is " + data.length);
            return;
        }

        if (!isConnected()) {
            return;
        }

        // The buffer has room for every cell to be doubled, but only offset bytes are sent, e.g.
        // cells {0x1B, 0x05} go out as 1B 01 1B 1B 05.
        int offset = 2;
        final byte[] buffer = new byte[2 + data.length * 2];
        buffer[0] = 0x1B;
        buffer[1] = 1;
        for (byte b : data) {
            if (b == 0x1B) { // If there is a character that is 0x1B, then we need to escape it with itself
                buffer[offset++] = 0x1B;
            }
            buffer[offset++] = b;
        }
        transport.write(buffer, offset);
    }

    /**
     * Rounds cellCount up to whole groups of 40 and gives 5 bytes per group; 0 cells give 0 bytes.
     */
    public int cellBytes() {
        return (cellCount / 40 + (cellCount % 40 > 0 ? 1 : 0)) * 5;
    }

    /**
     * Called with whatever has been collected, so each case checks bufferLength itself and only
     * logs a mismatch; the parser fields are reset at the end either way.
     */
    public void processPacket() {
        @NonNull final StringBuilder sb = new StringBuilder();
        switch (command) {
            case 0x01: // Display size
                if (bufferLength != 1) {
                    sb.append(String.format("Invalid display length command received: data length %1$d", bufferLength));
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    // Only the first size report after cellCount was 0 (at start or after stop)
                    // announces the display as initialized; later reports just update the count.
                    final boolean wasZero = cellCount == 0;
                    cellCount = buffer[0];
                    if (wasZero && listener != null) {
                        ((BrailleDisplay) listener).notifyDisplayInitialized(true);
                    }
                }
                break;
            case 0x17: // Power off
                if (bufferLength != 1) {
                    sb.append(String.format("Invalid power off command received: data length %1$d", bufferLength));
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    if (listener != null) {
                        final BrailleDisplay display = (BrailleDisplay) listener;
                        if (display.listener != null) {
                            display.listener.onPowerOff(display, buffer[0]);
                        }
                    }
                }
                break;
            case 0x22: // Cursor routing keys
                if (bufferLength != cellBytes()) {
                    sb.append("Invalid cursor router button command: data length is ").append(bufferLength).append(" but should be ").append(cellBytes());
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    // Each bit of the routing bytes is one key numbered i*8+j, and only changes
                    // against pressedKeys are reported, e.g. byte 0 going from 0x01 to 0x03
                    // reports key 1 pressed and nothing for key 0.
                    for (int i = 0; i < cellBytes(); i++) {
                        for (int j = 0; j < 8; j++) {
                            final int btn = i * 8 + j;
                            if (!pressedKeys.contains(btn) && (buffer[i] & (0x1 << j)) > 0) {
                                pressedKeys.add(btn);
                                if (listener != null) {
                                    listener.onRouting(btn, true);
                                }
                            } else if (pressedKeys.contains(btn) && (buffer[i] & (0x1 << j)) == 0) {
                                pressedKeys.remove(btn);
                                if (listener != null) {
                                    listener.onRouting(btn, false);
                                }
                            }
                        }
                    }
                }
                break;
            case 0x33: // Get keys
                if (bufferLength != 2) {
                    sb.append("Invalid braille keys command received, data length ").append(bufferLength);
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    // The two bytes form the key mask high byte first, then bit 9 is moved down
                    // into bit 8, e.g. 0x0201 becomes 0x0101.
                    int keys = ((int) buffer[0]) << 8;
                    keys |= buffer[1] & 0xFF;
                    keys = keys & ~(keys & 0x200) | (keys & 0x200) >> 1;
                    pendingKeys |= keys;
                    // Keys are reported as one chord only when a report with no keys arrives,
                    // carrying every bit seen since the last release.
                    if (keys == 0 && pendingKeys != 0) {
                        if (listener != null) {
                            ((BrailleDisplay) listener).notifyBrailleKeysPressed(pendingKeys);
                        }
                        pendingKeys = 0;
                    }
                }
                break;
            case 0x27: // Cursor router buttons for Vario Ultra
                if (bufferLength != 1) {
                    sb.append("Invalid cursor routing buttons for Vario Ultra command, data length is ").append(bufferLength);
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    // A positive byte is a one-based key being pressed, e.g. 3 reports key 2; zero
                    // releases every held key at once.
                    if (buffer[0] > 0) {
                        final int i = ((int) buffer[0]) - 1;
                        pressedKeys.add(i);
                        if (listener != null) {
                            listener.onRouting(i, true);
                        }
                    } else {
                        for (Integer key : pressedKeys) {
                            if (key == null) {
                                continue;
                            }
                            if (listener != null) {
                                listener.onRouting(key, false);
                            }
                        }
                        pressedKeys.clear();
                    }
                }
                break;
            case 0x24: // Get buttons
                if (bufferLength != 1) {
                    sb.append("Invalid buttons command, data length is ").append(bufferLength);
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    if (listener != null) {
                        // The button value is reported as pressed and then released straight away,
                        // since this report carries no separate release.
                        listener.onButton(buffer[0], true);
                        listener.onButton(buffer[0], false);
                    }
                }
                break;
            case (byte) 0x84: // Get Device ID
            {
                if (bufferLength != 18) {
                    sb.append("Invalid device ID command received: data length is ").append(bufferLength).append(" not 18");
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    sb.setLength(0);
                    // Collects bytes as characters up to the first zero byte.
                    for (int i = 0; i < bufferLength; i++) {
                        if (buffer[i] == 0) {
                            break;
                        }
                        sb.appendCodePoint(buffer[i]);
                    }
                }
                break;
            }
            case (byte) 0x88: // Get Serial Number
            {
                if (bufferLength != 8) {
                    sb.append("Invalid serial number command received: data length is ").append(bufferLength).append(" not 8");
                    Log.e("BaumProtocol", sb.toString());
                } else {
                    sb.setLength(0);
                    for (int i = 0; i < bufferLength; i++) {
                        if (buffer[i] == 0) {
                            break;
                        }
                        sb.appendCodePoint(buffer[i]);
                    }
                }
                break;
            }
            default:
                sb.append(String.format("Unknown command %1$d: data length %2$d", command, bufferLength));
                Log.e("BaumProtocol", sb.toString());
                break;
        }
        // Clearing command and returning to state 0 means later bytes are ignored until the next
        // 0x1B, and a finished command is never processed twice.
        command = 0;
        state = 0;
        bufferLength = 0;
    }
}
