/*
 * These tests push hand-built byte packets straight into two display protocol parsers and record
 * the callbacks they fire in one list, which each test then compares with the expected order. The
 * Baum test sets the cell count and button listener on the protocol itself. The Humanware test
 * wraps its protocol in a BrailleDisplay, whose listener receives the initialization and
 * cursor-routing events.
 */
package com.amazon.logan.braille;

import static org.junit.Assert.assertEquals;

import app.bluetooth.BrailleTransport;
import app.braille.device.BrailleDisplay;

import braille.BaumProtocol;
import braille.BrailleProtocol;
import braille.HumanwareProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The display protocols turn the bytes a display sends into its keys and cell count. */
@RunWith(RobolectricTestRunner.class)
public class BrailleProtocolsTest {
    /**
     * Holds one string per callback in arrival order. JUnit builds a new test instance for each
     * test method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each int is cast to a byte, which keeps only its low eight bits, so 140 is stored as -116.
     * The length grows by one per byte, so onPacket sees exactly the bytes given.
     */
    private static void receive(BrailleTransport.PacketListener protocol, int... bytes) {
        BrailleTransport.Packet packet = new BrailleTransport.Packet();
        for (int b : bytes) {
            packet.data[packet.length++] = (byte) b;
        }
        protocol.onPacket(packet);
    }

    @Test
    public void baumRoutingKeyHeldAcrossReportsStaysPressed() {
        BaumProtocol baum = new BaumProtocol();
        baum.cellCount = 40;
        baum.listener = new BrailleProtocol.ButtonListener() {
            @Override
            public void onButton(int key, boolean isPressed) {
            }

            @Override
            public void onRouting(int location, boolean isPressed) {
                events.add(location + (isPressed ? " down" : " up"));
            }
        };
        // Key 0 goes down, then key 1 while key 0 is still held, then both come up.
        receive(baum, 0x1B, 0x22, 0x01, 0, 0, 0, 0);
        // In 0x03 bits 0 and 1 are set. Key 0 was already down, so the only change reported is key
        // 1 going down.
        receive(baum, 0x1B, 0x22, 0x03, 0, 0, 0, 0);
        // An empty mask releases both held keys. The expected list shows the releases in ascending
        // key order, 0 before 1.
        receive(baum, 0x1B, 0x22, 0x00, 0, 0, 0, 0);
        assertEquals(Arrays.asList("0 down", "1 down", "0 up", "1 up"), events);
    }

    @Test
    public void humanwareFrameSplitAcrossPacketsAndHighRoutingKeys() {
        HumanwareProtocol humanware = new HumanwareProtocol();
        // The subclass logs any key that reaches onButton. The final assert has no "button"
        // entries, so the routing frames never reach it.
        BrailleDisplay display = new BrailleDisplay(humanware) {
            @Override
            public void onButton(int key, boolean isPressed) {
                events.add("button " + key);
            }
        };
        display.listener = new BrailleDisplay.BrailleDisplayListener() {
            @Override public void onPowerOff(BrailleDisplay display, int reason) {}
            @Override public void onBrailleKeysPressed(int dotBits) {}
            @Override public void onDisplayInitialized(BrailleDisplay display, boolean done) {
                events.add("initialized " + done);
            }
            @Override public void onPanDisplay(BrailleDisplay display, boolean forward) {}
            @Override public void onCursorButtonPressed(BrailleDisplay display, int index) {
                events.add("routing " + index);
            }
            @Override public void onCursorButtonLongPressed(BrailleDisplay display, int index) {}
            @Override public void onDisplayDisconnected(BrailleDisplay display) {}
        };
        // The init answer of an 80-cell display arrives in two packets, the second with the press
        // and release of the routing key over cell 60 (key code 140).
        receive(humanware, 0x1B, 0x01, 3, 0, 0);
        // The leading 80 finishes the init answer begun in the previous packet and gives the cell
        // count. Then come two frames, each 0x1B, a code, length 1 and key 140: first the press,
        // then the release.
        receive(humanware, 80, 0x1B, 0x05, 1, 140, 0x1B, 0x06, 1, 140);
        assertEquals(80, humanware.cellCount);
        // The press and release together yield a single "routing 60" entry, because the listener
        // logs only onCursorButtonPressed.
        assertEquals(Arrays.asList("initialized true", "routing 60"), events);
    }
}
