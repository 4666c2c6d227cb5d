/*
 * Runs the braille stack end to end against a display object that speaks the protocol over a
 * Robolectric Bluetooth socket. setUp grants the Bluetooth permissions, enables the adapter and
 * registers the translation service's binder so the manager's bind succeeds. Each test starts the
 * accessibility service and connects, either through the manager's connect broadcast or through
 * the chooser activity. It then focuses accessibility nodes built on a plain View and reads back
 * the cells the display received, or presses the display's keys. Because the link runs on other
 * threads, the until helper polls while idling the main looper.
 */
package com.amazon.logan.braille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.StartedService;

import app.accessibility3.LoganCore;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;

import device.braille.HumanwareDisplay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * A display is chosen, connected and driven through the manager, its transport and protocol, with
 * a stand-in display at the far end of the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
public class BrailleDisplayTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before anything else so both the service and the chooser can use the adapter;
        // one test revokes two of them to see the chooser ask.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The system's half of bindService: it hands over the translation service's binder.
        TranslationService translation = Robolectric.buildService(TranslationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TranslationService.class),
                translation.onBind(new Intent("com.amazon.logan.api.BRAILLE_TRANSLATION_SERVICE")));
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, so the wait
     * lasts about ten seconds at most. Work posted from the Bluetooth threads runs only when the
     * looper is idled. If the condition never held, the final assert fails the test with no
     * message.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A bonded display in range, with the stand-in answering on its serial link. */
    private HumanwareDisplay displayInRange(BluetoothDevice device) throws Exception {
        // Named and already bonded, so the manager can connect without pairing; the unpaired test
        // lowers the bond state afterwards.
        shadowOf(device).setName("Brailliant BI 40");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket link = shadowOf(socket);
        // The display is wired to this socket's shadow streams: it reads what is written to the
        // socket and feeds its replies into the socket's input. The 40 is the cell count it
        // reports, which chosenDisplay checks against the manager's cell buffer.
        HumanwareDisplay display = new HumanwareDisplay(40, link.getOutputStreamSink(), link.getInputStreamFeeder());
        display.start();
        return display;
    }

    private static String cells(byte[] dots) {
        StringBuilder text = new StringBuilder();
        for (byte b : dots) {
            // Maps each dot byte into the Unicode braille patterns block, which starts at U+2800
            // and uses bit n-1 for dot n; for example, 0x03 becomes U+2803, dots 1 and 2. The 0xFF
            // mask stops a negative byte from sign-extending into the higher bits.
            text.appendCodePoint(0x2800 | (b & 0xFF));
        }
        return text.toString();
    }

    /**
     * Builds a visible node sourced from the host view under the given virtual id, so several
     * nodes on one host stay distinct.
     */
    private static AccessibilityNodeInfo node(View host, int id, String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSource(host, id);
        node.setClassName(className);
        node.setText(text);
        node.setVisibleToUser(true);
        return node;
    }

    /** Connects the display through the manager's own broadcast, as the chooser sends it. */
    private HumanwareDisplay connect(BrailleManager braille, String address) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        HumanwareDisplay display = displayInRange(device);
        // The device extra is the one the chooser would send.
        app.sendBroadcast(new Intent("com.amazon.logan.braille.Manager.CONNECT_BT_BRAILLE_DISPLAY")
                .putExtra("bluetoothDevice", device));
        // First the protocol link must be up; one simulated second then lets the protocol's
        // delayed request run; finally the manager must report connected with a translator loaded.
        until(() -> braille.display != null && braille.display.protocol.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(() -> braille.isConnected() && braille.translator != null);
        return display;
    }

    @Test
    public void chosenDisplayConnectsAndInitialises() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        BrailleManager braille = service.components.brailleManager;
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        HumanwareDisplay display = displayInRange(device);

        // Discovery needs the nearby-devices permissions, which the chooser asks for.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        SelectBrailleDisplayActivity activity = Robolectric.setupActivity(SelectBrailleDisplayActivity.class);
        // Launched without them, the chooser requests the scan and connect permissions in that
        // order.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // With the permissions granted, discovery starts and the found-device broadcast is
        // delivered by hand, which puts this one device in the list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.findViewById(R.id.discover_button).performClick();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row is the user's choice; from here the manager connects as in connect().
        shadowOf(list).performItemClick(0);

        // The protocol asks for the cell count a second after the link is up.
        until(() -> braille.connectionState == 4 && braille.display != null
                && braille.display.protocol.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(braille::isConnected);
        // The cell buffer takes its length from the 40 cells the display reported, and the address
        // is kept as the last connected one.
        assertEquals(40, braille.cellBuffer.length);
        assertEquals("00:11:22:33:44:55",
                braille.preferences.getStringOrDefault("lastConnectedBluetoothAddress", null));
        display.powerOff();
    }

    @Test
    public void focusShowsOnTheDisplayAndKeysNavigate() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        BrailleManager braille = core.brailleManager;
        HumanwareDisplay display = connect(braille, "00:11:22:33:44:66");

        View host = new View(service);
        // Two text views under a frame, one above the other by their screen bounds; getControl
        // builds the control tree from the root node.
        AccessibilityNodeInfo root = node(host, 1, "android.widget.FrameLayout", null);
        AccessibilityNodeInfo first = node(host, 2, "android.widget.TextView", "Hello");
        first.setBoundsInScreen(new android.graphics.Rect(0, 0, 100, 50));
        AccessibilityNodeInfo second = node(host, 3, "android.widget.TextView", "Next");
        second.setBoundsInScreen(new android.graphics.Rect(0, 100, 100, 150));
        shadowOf(root).addChild(first);
        shadowOf(root).addChild(second);
        AccessibilityControl rootControl = core.getControl(root, true);

        // The write count is taken before focusing, so the wait needs a new write rather than one
        // left over from connecting.
        int writes = display.writes();
        core.cursor.focusControl(rootControl.getChild(0));
        until(() -> display.writes() > writes);
        // Dots 7 and 8 mark the focused control.
        assertTrue(cells(display.cells()).startsWith("\u28e0\u28d3\u28d1\u28c7\u28c7\u28d5"));

        // Space with dot 4 goes to the next control.
        int before = display.writes();
        display.chord(4, 9);
        // Waiting on the cell prefix as well as the count means the check passes only once the
        // next control's text has been written.
        until(() -> display.writes() > before
                && cells(display.cells()).startsWith("\u28e0\u28dd\u28d1\u28ed\u28de"));
        // The cursor has moved too, not only the display.
        assertEquals("Next", core.cursor.currentControl.getText().toString());
        display.powerOff();
    }

    @Test
    public void panAndRoutingKeysMoveThroughAndClickTheControl() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        BrailleManager braille = core.brailleManager;
        HumanwareDisplay display = connect(braille, "00:11:22:33:44:77");

        View host = new View(service);
        AccessibilityNodeInfo root = node(host, 1, "android.widget.FrameLayout", null);
        // The text is longer than 40 cells, so the display cannot show it in one segment.
        AccessibilityNodeInfo button = node(host, 2, "android.widget.Button",
                "Every morning the quick brown fox jumps over the lazy dog near the river");
        button.setClickable(true);
        List<Integer> actions = new ArrayList<>();
        // Records each action the service performs on the button, so the routing click can be
        // awaited.
        shadowOf(button).setOnPerformActionListener((action, arguments) -> actions.add(action));
        shadowOf(root).addChild(button);
        AccessibilityControl rootControl = core.getControl(root, true);

        int writes = display.writes();
        core.cursor.focusControl(rootControl.getChild(0));
        until(() -> display.writes() > writes);
        // Kept so the pan wait can tell when different cells arrive.
        String firstSegment = cells(display.cells());

        // The forward thumb key shows the rest of the control.
        int before = display.writes();
        display.press(15);
        until(() -> display.writes() > before && !cells(display.cells()).equals(firstSegment));

        // A routing key over the control clicks it.
        display.route(0);
        until(() -> actions.contains(AccessibilityNodeInfo.ACTION_CLICK));
        display.powerOff();
    }

    /**
     * Focuses an edit field holding text, with the cursor at its end, and waits for the braille
     * input session; returns the texts the service sets into the field.
     */
    private List<String> focusField(LoganAccessibilityService service, String text) throws InterruptedException {
        View host = new View(service);
        AccessibilityNodeInfo root = node(host, 1, "android.widget.FrameLayout", null);
        AccessibilityNodeInfo field = node(host, 2, "android.widget.EditText", text);
        // The node is editable, focusable and focused, with the selection collapsed at the end of
        // the text.
        field.setEditable(true);
        field.setFocusable(true);
        field.setFocused(true);
        field.setTextSelection(text.length(), text.length());
        List<String> typed = new ArrayList<>();
        // Keeps every text the service sets into the field, and returns true so each action
        // reports success.
        shadowOf(field).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                typed.add(String.valueOf(arguments.getCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)));
            }
            return true;
        });
        shadowOf(root).addChild(field);
        LoganCore core = service.components;
        core.cursor.focusControl(core.getControl(root, true).getChild(0));
        // Focusing the field is what opens the input session; callers type only after it exists.
        until(() -> core.brailleManager.inputSession != null);
        return typed;
    }

    @Test
    public void chordsTypedIntoAFieldAreBackTranslatedIntoIt() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        BrailleManager braille = service.components.brailleManager;
        HumanwareDisplay display = connect(braille, "00:11:22:33:44:88");

        List<String> typed = focusField(service, "");

        // c, a, t in braille.
        display.chord(1, 4);
        display.chord(1);
        display.chord(2, 3, 4, 5);
        // Three cells in the session shows all three chords arrived before any translation is
        // checked.
        until(() -> braille.inputSession.brailleText.length() == 3);
        // Idling 300 ms of looper time lets delayed work for the typed cells run; the text then
        // reaches the field through ACTION_SET_TEXT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        until(() -> typed.contains("cat"));
        display.powerOff();
    }

    @Test
    public void disconnectWhileConnectingReachesDisconnected() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        BrailleManager braille = service.components.brailleManager;
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(device).setName("Brailliant BI 40");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Holds connect on this device's RFCOMM socket so the manager's transport stays in its
        // connecting state.
        shadowOf(socket).blockConnect();
        app.sendBroadcast(new Intent("com.amazon.logan.braille.Manager.CONNECT_BT_BRAILLE_DISPLAY")
                .putExtra("bluetoothDevice", device));
        until(() -> braille.display != null && braille.display.protocol.transport.state == 1);

        // There is no looper idle between the request and the asserts, so the state change and the
        // dropped display must happen synchronously.
        braille.requestDisconnect(null);
        assertEquals(7, braille.connectionState);
        assertNull(braille.display);
        // Unblocked last, so the pending connect can return after the state has been checked.
        shadowOf(socket).unblockConnect();
    }

    @Test
    public void tableChordSwitchesToTheFirstListedTable() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        LoganCore core = service.components;
        BrailleManager braille = core.brailleManager;
        HumanwareDisplay display = connect(braille, "00:11:22:33:44:AA");

        View host = new View(service);
        AccessibilityNodeInfo root = node(host, 1, "android.widget.FrameLayout", null);
        shadowOf(root).addChild(node(host, 2, "android.widget.TextView", "Hello"));
        AccessibilityControl rootControl = core.getControl(root, true);
        int writes = display.writes();
        core.cursor.focusControl(rootControl.getChild(0));
        until(() -> display.writes() > writes);

        // Space with dots 1-2-4-5 switches to the first table of the list, computer braille,
        // where a capital takes dot 7 instead of a capital sign.
        display.chord(1, 2, 4, 5, 9);
        // The table name and the cells are both checked, so the wait ends only after the display
        // has been rewritten in the new table.
        until(() -> "en-us-comp8.ctb".equals(braille.brailleTable)
                && cells(display.cells()).startsWith("\u28d3\u28d1\u28c7\u28c7\u28d5"));

        // Space with dots 2-3-4-5 shows the time in place of the control.
        String hello = cells(display.cells());
        display.chord(2, 3, 4, 5, 9);
        until(() -> !cells(display.cells()).equals(hello));
        display.powerOff();
    }

    @Test
    public void aTableSwitchInAFieldKeepsItsText() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        BrailleManager braille = service.components.brailleManager;
        HumanwareDisplay display = connect(braille, "00:11:22:33:44:CC");

        // The field starts holding Cat, with the cursor after it.
        List<String> typed = focusField(service, "Cat");

        // The field is read again in computer braille, so an s typed after it adds just the s.
        display.chord(1, 2, 4, 5, 9);
        until(() -> "en-us-comp8.ctb".equals(braille.brailleTable));
        // The session already holds cells for the field's text, so the wait compares against this
        // length.
        int before = braille.inputSession.brailleText.length();
        display.chord(2, 3, 4);
        until(() -> braille.inputSession.brailleText.length() > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        until(() -> typed.contains("Cats"));
        display.powerOff();
    }

    @Test
    public void unpairedDisplayIsPairedWithItsPinThenConnects() throws Exception {
        LoganAccessibilityService service = StartedService.create();
        BrailleManager braille = service.components.brailleManager;
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:BB");
        HumanwareDisplay display = displayInRange(device);
        // Unbonded, with bond creation set to succeed, so the manager must pair before it can
        // connect.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        app.sendBroadcast(new Intent("com.amazon.logan.braille.Manager.CONNECT_BT_BRAILLE_DISPLAY")
                .putExtra("bluetoothDevice", device));
        until(() -> braille.connectionState == 2);

        // The system asks for a PIN, and the driver's PIN is given.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        until(() -> shadowOf(device).getPin() != null);
        assertEquals("1234", new String(shadowOf(device).getPin()));

        // Bonding succeeds, and the display connects.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond change from bonding to bonded is what lets the manager go on to open the link.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        until(() -> braille.display != null && braille.display.protocol.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(braille::isConnected);
        display.powerOff();
    }
}
