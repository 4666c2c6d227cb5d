/*
 * Handles a binary packet protocol with a braille display. onPacket assembles 4-byte headers,
 * optional payloads and a checksum byte across incoming packets. processPacket turns the result
 * into key chords, routing and button events, or display setup. cellCount and the static
 * writeBuffer are created only when an INFO packet with a payload arrives, and write depends on
 * both. processPacket reads readState to tell a header-only packet from one with a payload, so it
 * is called before readState is reset.
 */
package braille;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import amazon.fluid.widget.IntEnums;
import app.bluetooth.BrailleTransport.Packet;
import app.braille.device.BrailleDisplay;
import app.dialogs.BuildUtils;

import java.io.UnsupportedEncodingException;

public final class FreedomScientificProtocol extends BrailleProtocol implements Handler.Callback {
    public static final boolean debug = BuildUtils.isDevBuild;

    /**
     * Read states: a 4-byte header, then payload and checksum when the header's high bit is set.
     */
    private static final int READ_STATE_HEADER = 1;
    private static final int READ_STATE_PAYLOAD = 2;
    private static final int READ_STATE_CHECKSUM = 3;

    // State
    public int readState = READ_STATE_HEADER;
    /**
     * Header bytes gathered so far; headerLength counts them and is reset after each complete
     * header.
     */
    public final byte[] header = new byte[4];
    public int headerLength = 0;
    /**
     * Allocated for each packet with the length taken from header byte 1, and filled across calls
     * through payloadPos.
     */
    public byte[] payload;
    public int payloadPos = 0;
    public int payloadLength = 0;
    /**
     * Key bits ORed together across key packets until one reports no keys.
     */
    public int pendingKeys = 0;
    /**
     * Created with this object as its callback, so it binds to the looper of the thread that
     * constructs the protocol; onConnected uses it to delay the first write.
     */
    @NonNull
    public final Handler handler = new Handler(this);
    /**
     * Static, so one buffer is shared by all instances; its layout is 0x81, the cell count, two
     * zero bytes, the cells, then a checksum.
     */
    public static byte[] writeBuffer;

    public FreedomScientificProtocol() {
        super();
    }

    @Override
    public void onPacket(@NonNull Packet packet) {
        int i = 0;
        while (i < packet.length) {
            // 0: header, 1: payload, 2: checksum
            switch (IntEnums.ordinal(readState)) {
                case 0: {
                    // Header bytes are taken one at a time; the shared i++ at the bottom advances
                    // past each one.
                    header[headerLength] = packet.data[i];
                    headerLength++;
                    if (headerLength == header.length) {
                        // A set high bit in the first byte announces a payload whose length is
                        // header byte 1; otherwise the header is a whole packet and is handled at
                        // once.
                        if ((header[0] & 0x80) != 0) {
                            payloadLength = header[1];
                            payload = new byte[payloadLength];
                            readState = READ_STATE_PAYLOAD;
                        } else {
                            processPacket();
                        }
                        headerLength = 0;
                    }
                    break;
                }
                case 1: {
                    // Copies as much of the payload as this packet holds, e.g. a 48-byte payload
                    // with 30 bytes left here takes 30 now and the other 18 from the next packet.
                    final int remaining = packet.length - i;
                    int nToCopy = payloadLength;
                    if (payloadPos + remaining <= payloadLength) {
                        nToCopy = remaining;
                    } else {
                        nToCopy = payloadLength - payloadPos;
                    }
                    System.arraycopy(packet.data, i, payload, payloadPos, nToCopy);
                    payloadPos+= nToCopy;
                    i+= nToCopy;
                    // A zero-length payload also reaches this point straight away, so the next
                    // byte is read as the checksum.
                    if (payloadPos == payloadLength) {
                        readState = READ_STATE_CHECKSUM;
                        payloadPos = 0;
                    }
                    // The continue skips the i++ at the bottom because i has already moved past
                    // the copied bytes.
                    continue;
                }
                case 2: {
                    final byte checksum = packet.data[i];
                    // The checksum is the negated byte sum of header and payload, wrapping modulo
                    // 256, so all bytes including it add up to zero, e.g. bytes summing to 0x05
                    // need 0xFB.
                    byte[] check = new byte[header.length + payload.length];
                    System.arraycopy(header, 0, check, 0, header.length);
                    System.arraycopy(payload, 0, check, header.length, payload.length);
                    byte calculatedChecksum = 0;
                    for (byte b : check) {
                        calculatedChecksum += b;
                    }
                    calculatedChecksum *= -1;
                    if (checksum == calculatedChecksum) {
                        // processPacket runs while readState is still the checksum state, which is
                        // how it knows this packet carried a payload.
                        processPacket();
                    } else {
                        Log.w("FreedomScientificProtocol", "Checksum from display indicates corrupt packet, skipping message.");
                    }
                    // The state returns to the header state after a good or a bad checksum alike,
                    // so a corrupt packet is dropped and parsing resumes at the next byte.
                    readState = READ_STATE_HEADER;
                    break;
                }
                default:
                    continue;
            }
            i++;
        }
    }

    @Override
    public void onConnected() {
        // Nothing is scheduled when the transport is not running.
        if (!isConnected()) {
            return;
        }
        // Send an all-zero header after one second
        handler.postDelayed(new ActionRunnable(0, this), 1000);
    }

    @Override
    public void stop() {
        super.stop();
        cellCount = 0;
    }

    @Override
    public void write(@NonNull byte[] data) {
        // cellCount and writeBuffer are set together from INFO, so this check keeps the copy
        // inside writeBuffer's cell area.
        if (data.length != cellCount) {
            Log.e("FreedomScientificProtocol", "Attempt to write wrong number of Braille characters -- length is " + data.length);
            return;
        }

        if (!isConnected()) {
            Log.w("FreedomScientificProtocol", "Cannot write dots. Transport is not running.");
            return;
        }

        final byte[] buffer = FreedomScientificProtocol.writeBuffer;
        System.arraycopy(data, 0, buffer, 4, cellCount);
        // The old checksum byte is zeroed first so it does not feed into the new sum over the
        // whole buffer; e.g. 40 cells give a 45-byte packet.
        buffer[buffer.length - 1] = 0;

        // calculate checksum
        byte checksum = 0;
        for (byte b : buffer) {
            checksum += b;
        }
        checksum *= -1;
        buffer[buffer.length - 1] = checksum;
        transport.write(buffer, buffer.length);
    }

    public void processPacket() {
        // Without a listener every packet is ignored, including INFO, so cellCount stays unset.
        if (listener == null) {
            return;
        }
        // Ordinal 0 is a header-only packet handled straight from onPacket; ordinal 2 is the
        // checksum state, reached only by packets with a payload.
        switch (IntEnums.ordinal(readState)) {
            case 0: { // Packet without payload
                switch (header[0]) {
                    case 0x01: {
                        break;
                    }
                    case 0x02: { // NAK
                        String msg;
                        // The second header byte selects the NAK reason.
                        switch (header[1]) {
                            case 0x30: {
                                msg = "Received NAK from display - TIMEOUT error.";
                                break;
                            }
                            case 0x31: {
                                msg = "Received NAK from display - BAD_CHECKSUM error.";
                                break;
                            }
                            case 0x32: {
                                msg = "Received NAK from display - BAD_PACKET_TYPE error.";
                                break;
                            }
                            case 0x33: {
                                msg = "Received NAK from display - BAD_PACKET_PARAMETER error.";
                                break;
                            }
                            case 0x34: {
                                msg = "Received NAK from display - BAD_WRITE_SIZE error.";
                                break;
                            }
                            case 0x35: {
                                msg = "Received NAK from display - BAD_WRITE_POSITION error.";
                                break;
                            }
                            case 0x36: {
                                msg = "Received NAK from display - OVERRUN error.";
                                break;
                            }
                            default: {
                                msg = "Received NAK from display.";
                                break;
                            }
                        }
                        Log.w("FreedomScientificProtocol", msg);
                        // The third byte names an extended error; the negative cases match bytes
                        // 0x81 and 0x80 because Java bytes are signed, and an unlisted value
                        // returns without a second log.
                        switch (header[2]) {
                            case -0x7F: {
                                msg = "Received NAK from display - BAD_WRITE_PKT extended error.";
                                break;
                            }
                            case -0x80: {
                                msg = "Received NAK from display - BAD_QUERY_PKT extended error.";
                                break;
                            }
                            case 0x8: {
                                msg = "Received NAK from display - BAD_HVADJ_PACKET extended error.";
                                break;
                            }
                            case 0x31: {
                                msg = "Received NAK from display - CLEAR_MSG_BUF_FUNC extended error.";
                                break;
                            }
                            case 0x32: {
                                msg = "Received NAK from display - PARSE_CMDS_FUNC_TIMING_LOOP extended error.";
                                break;
                            }
                            case 0x33: {
                                msg = "Received NAK from display - PARSE_CMDS_FUNC_UNKNWN_PKT_TYPE extended error.";
                                break;
                            }
                            case 0x34: {
                                msg = "Received NAK from display - CMD_WRITE_FUNC extended error.";
                                break;
                            }
                            default:
                                return;
                        }
                        Log.w("FreedomScientificProtocol", msg);
                        break;
                    }
                    case 0x03: { // Braille keys
                        // The high bit of byte 2 becomes key bit 8 above the eight keys of byte 1,
                        // e.g. bytes 0x05 and 0x80 give 0x105.
                        int keys = ((header[2] & 0x80) << 1) | (header[1] & 0xFF);
                        pendingKeys |= keys;
                        // A chord is reported once a key packet with no keys arrives, carrying
                        // every bit seen since the last report.
                        if (keys == 0 && pendingKeys != 0) {
                            ((BrailleDisplay)listener).notifyBrailleKeysPressed(pendingKeys);
                            pendingKeys = 0;
                        }
                        break;
                    }
                    case 0x04: { // Cursor routing
                        // Byte 1 is the routing location; byte 2 equal to 1 means pressed, and any
                        // other value counts as a release.
                        listener.onRouting(header[1], header[2] == 1);
                        break;
                    }
                    case 0x05: { // Buttons, packed from the four header bytes
                        // All four bytes are packed big-endian into one value, so the type byte
                        // 0x05 is always its top byte; only a press is reported.
                        int activities = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                        listener.onButton(activities, true);
                        break;
                    }
                    default: {
                        Log.w("FreedomScientificProtocol", "Unrecognized packet type received: " + String.format("", header[0]));
                    }
                }
                break;
            }
            case 2: { // Packet with payload
                switch (header[0]) {
                    case (byte) 0x80: { // INFO
                        // Payload holds the company name (24 bytes), the model name (16 bytes) and 8 more bytes
                        final byte[] businessName = new byte[24];
                        final byte[] model = new byte[16];
                        final byte[] macAddr = new byte[8];
                        // A payload shorter than 48 bytes leaves the display uninitialized.
                        if (payload.length >= 48) {
                            System.arraycopy(payload, 0, businessName, 0, 24);
                            System.arraycopy(payload, 24, model, 0, 16);
                            System.arraycopy(payload, 40, macAddr, 0, 8);
                            try {
                                final String businessNameString = new String(businessName, "US-ASCII").trim();
                                // Unexpected company or model names are only logged; parsing
                                // carries on regardless.
                                if (!"FREEDOM SCIENTIFIC".equals(businessNameString)) {
                                    Log.w("FreedomScientificProtocol", "expected company name to be FREEDOM SCIENTIFIC but was " + businessNameString);
                                }
                                final String modelString = new String(model, "US-ASCII").trim();
                                if (!modelString.startsWith("Focus")) {
                                    Log.w("FreedomScientificProtocol", "expected display name to start with Focus but name was " + modelString);
                                }
                                // The cell count comes from the second space-separated word of the
                                // model, e.g. a two-word model ending in 40 gives 40 cells and a
                                // 45-byte writeBuffer; any other word count leaves the display
                                // uninitialized.
                                final String[] modelSplit = modelString.split(" ");
                                if (modelSplit != null) {
                                    if (modelSplit.length == 2) {
                                        try {
                                            cellCount = Integer.parseInt(modelSplit[1]);
                                            // Room for four header bytes, the cells and one
                                            // checksum byte.
                                            FreedomScientificProtocol.writeBuffer = new byte[cellCount + 4 + 1];
                                            FreedomScientificProtocol.writeBuffer[0] = (byte) 0x81;
                                            FreedomScientificProtocol.writeBuffer[1] = (byte)cellCount;
                                            FreedomScientificProtocol.writeBuffer[2] = 0;
                                            FreedomScientificProtocol.writeBuffer[3] = 0;
                                            if (listener != null) {
                                                ((BrailleDisplay)listener).notifyDisplayInitialized(true);
                                            }
                                        } catch (NumberFormatException e) {
                                            Log.e("FreedomScientificProtocol", "Error decoding display length from INFO.");
                                        }
                                    }
                                }
                                if (debug) {
                                    new String(macAddr, "US-ASCII");
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e("FreedomScientificProtocol", "Error decoding INFO string.");
                            }
                        } else {
                            Log.e("FreedomScientificProtocol", "Received INFO packet, but it's too short, skipping initialization.");
                        }
                        break;
                    }
                    // Payload packets of type 0x82 are accepted and ignored.
                    case (byte) 0x82: {
                        break;
                    }
                    default: {
                        Log.w("FreedomScientificProtocol", "Unrecognized packet type received: " + String.format("", header[0]));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Returning false declines every message, so nothing sent to handler as a Message is acted
        // on here.
        return false;
    }
}
