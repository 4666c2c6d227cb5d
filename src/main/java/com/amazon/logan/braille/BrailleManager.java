/*
 * Connects the screen reader to a refreshable braille display and to on-screen braille input, and
 * keeps both in step with accessibility focus. Bluetooth broadcasts move connectionState through
 * pairing, bonding and link events until a driver is chosen. Handler message 0 then starts that
 * driver's transport, and the display's initialized and disconnected callbacks build up or tear
 * down the cell buffer, listeners and translator binding. Display content lives in BrailleBuffer
 * surfaces held in a list whose last entry is current; refresh joins each object's dots, cuts them
 * into display-width segments at blank cells, applies highlight updates and writes one segment.
 * Key chords from the display go first to an open BrailleInput session, then to the focused
 * control, then to a table of navigation and global actions, with shared state guarded by the
 * manager's monitor.
 */
package com.amazon.logan.braille;

import amazon.fluid.widget.IntEnums;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import app.bluetooth.BluetoothDevices;
import app.bluetooth.BrailleTransport;
import app.bluetooth.EnterKeyPress;
import app.bluetooth.TaggedArgs;
import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlHelper;
import accessibility.controls.ControlTracker;
import accessibility.controls.ControlTraversal;
import accessibility.controls.NavigationCursor;
import app.accessibility3.ConfigChangeReceiver;
import app.accessibility3.LoganCore;
import app.accessibility3.ScreenStateWatcher;
import app.accessibility3.SoundAlertPlayer;
import app.braille.device.BrailleDisplay;
import app.metrics.MetricGroup;
import app.metrics2.MetricsRecorder;
import braille.BrailleProtocol;
import braille2.BrailleScreenInputManager;
import braille2.BrailleScreenInputManager2;
import accessibility.tasks.InputSource;
import accessibility.tasks.ServiceTask;
import app.braille.translator.BrailleTranslationResult;
import app.braille.translator.IBrailleTranslator;
import app.dialogs.AnalyticsCounter;
import app.dialogs.BrailleFocusState;
import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance is registered with many sources at once: display driver, handler, navigation
 * cursor, screen input overlay, input session, core control events, configuration, screen state,
 * preferences and gestures. Every callback therefore runs against the same fields, and most
 * methods synchronize on this object before reading connection or surface state.
 */
public class BrailleManager implements BrailleDisplay.BrailleDisplayListener,
                                       Handler.Callback,
                                       NavigationCursor.NavigationListener,
                                       BrailleScreenInputManager.BrailleInputListener,
                                       BrailleInput.Listener,
                                       LoganCore.ControlListener,
                                       ConfigChangeReceiver.ConfigListener,
                                       ScreenStateWatcher.ScreenStateListener,
                                       PreferenceSettings.PreferenceListener,
                                       InputService.EventCallback
{
    public static final int NO_INDEX = 0;

    /**
     * Bonded devices gathered by onScreenOn; the first is tried at once and the rest stay here so
     * that a failed onDisplayInitialized can pop the next one, trying devices in list order until
     * one initializes or the list is empty.
     */
    public ArrayList pendingDevices;
    /**
     * Stored by requestDisconnect and run exactly once by onDisplayDisconnected after teardown,
     * which lets a connect task wait until the previous display has gone.
     */
    @Nullable
    public Runnable pendingAction;
    /**
     * The surface that refresh renders and that pan and cursor buttons act on; activateSurface and
     * removeSurface keep it equal to the last element of surfaces.
     */
    @Nullable
    public BrailleBuffer currentSurface;
    @Nullable
    public BrailleDisplay display;
    @Nullable
    public IBrailleTranslator translator;
    /**
     * Allocated in initDisplay with one byte per display cell and reused for every write; each
     * byte holds the low eight bits of a braille code point, so it must be resized if the cell
     * count changes.
     */
    public byte[] cellBuffer;
    /**
     * At most one session exists; openInputSession returns the current one rather than replacing
     * it, so callers close it first to retarget another field.
     */
    @Nullable
    public BrailleInput inputSession;
    /**
     * The editable control the session mirrors: syncInputSessionText reads its text and selection,
     * and onTextChanged writes the session text back into it. It stays null for the search box
     * opened by chord 267.
     */
    @Nullable
    public AccessibilityControl focusedControl;
    /**
     * Created anew in initDisplay for each connected display and dropped with its surface in
     * onDisplayDisconnected, so code outside the connected period must check it for null.
     */
    @Nullable
    public BrailleNavigator brailleCursor;
    public BrailleBuffer notificationSurface;
    public BrailleBuffer textSurface;
    @Nullable
    public BrailleScreenInputManager brailleScreenInput;
    public Handler handler;
    /**
     * True while the session is the search box from chord 267 rather than a mirror of a field;
     * searchControlLabels reads its text as the query and then closes it.
     */
    public boolean inputOpen;
    /**
     * Lowercased query kept after the search box closes, so the space-dot-7 and space-dot-8 chords
     * can repeat the search.
     */
    public String searchText;
    @Nullable
    public SearchMatch searchResult;
    /**
     * Page helper created by onNewWindow for one specific package only; onPanDisplay,
     * onWindowContentChanged and focus action callbacks use it when it is not null.
     */
    @Nullable
    public BrailleFocusState kindleNavigator;
    @Nullable
    public ServiceConnection serviceConnection;
    public boolean focusIndicatorEnabled = true;
    /**
     * Guards the preference, screen reader and navigator listener registration done in initDisplay
     * and onGesture so a second entry does not register twice; cleared when neither a display nor
     * the on-screen input remains.
     */
    public boolean receiverRegistered = false;

    /**
     * Registered twice by init, once for three Bluetooth actions and once for the in-app connect
     * action; each branch below reads the action and changes connectionState or display.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, @NonNull Intent intent) {
            if ("com.amazon.logan.braille.Manager.CONNECT_BT_BRAILLE_DISPLAY".equals(intent.getAction())) {
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("bluetoothDevice");
                synchronized (BrailleManager.this) {
                    ServiceTask connectTask = new ServiceTask(BrailleManager.this, device, 2);
                    // Depending on the ordinal of the current state the connect task either runs
                    // now or becomes the pending action of a disconnect, all under the manager's
                    // lock so the state cannot change in between.
                    int state = IntEnums.ordinal(connectionState);
                    if (state != 3 && state != 4) {
                        connectTask.run();
                    } else {
                        // Connect once the current display has disconnected.
                        requestDisconnect(connectTask);
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                // Once a display is connected, further pairing requests are ignored here.
                if (connectionState == 5) {
                    return;
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                        BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
                if (device == null) {
                    return;
                }

                // createDriver yields null for devices without a matching driver, so pairing
                // requests from unrelated Bluetooth devices end here without touching the state.
                BrailleDisplay display = BluetoothDevices.createDriver(device);
                if (display == null) {
                    return;
                }

                // In state 2 a driver PIN is supplied automatically. With no driver PIN, the state
                // moves to 3. A PIN outside state 2 is not used.
                if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    String pin = display.getPin();
                    if (connectionState == 2 && pin != null) {
                        device.setPin(pin.getBytes());
                        return;
                    }

                    if (pin == null) {
                        connectionState = 3;
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int extra = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int lastState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                if (device == null) {
                    return;
                }

                BrailleDisplay display = BluetoothDevices.createDriver(device);
                if (display == null) {
                    return;
                }

                // Bond changes matter only while this manager is pairing (states 2 and 3); bonds
                // made elsewhere leave the state untouched.
                if (connectionState != 2 && connectionState != 3) {
                    return;
                }

                // Moving from bonding to bonded means pairing succeeded. The driver becomes the
                // display, and message 0 starts its transport on the handler thread.
                if (lastState == BluetoothDevice.BOND_BONDING && extra == BluetoothDevice.BOND_BONDED) {
                    connectionState = 4;
                    BrailleManager.this.display = display;
                    handler.sendEmptyMessage(0);
                    return;
                }

                // A failed bond (bonding to none) in state 2 is retried once through
                // pairDevice(false). That call moves the state to 3, where a second failure is not
                // retried.
                if (connectionState == 2 && lastState == BluetoothDevice.BOND_BONDING
                        && extra == BluetoothDevice.BOND_NONE) {
                    pairDevice(device, false);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                // An ACL link leads to a connection only when the manager is idle or disconnected
                // and the device is already bonded.
                if (connectionState != 1 && connectionState != 7) {
                    return;
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    return;
                }

                BrailleDisplay display = BrailleManager.this.display = BluetoothDevices.createDriver(device);
                if (display == null) {
                    return;
                }

                // As in the bonded branch, state 4 plus message 0 hands the driver to
                // handleMessage, which starts the transport on the handler's thread.
                connectionState = 4;
                handler.sendEmptyMessage(0);
            }
        }
    };
    // 1 idle, 2 and 3 pairing, 4 connecting, 5 connected, 6 disconnecting, 7 disconnected
    @NonNull
    public int connectionState = 1;
    @NonNull
    public final ArrayList surfaces = new ArrayList<>();
    public boolean brailleSupported = true;
    @NonNull
    public final LoganCore screenReader;
    public final InputService inputService;
    @NonNull
    public final Context context;
    public final ScreenStateWatcher screenStateWatcher;
    @NonNull
    public final NavigationCursor navigator;
    public final ConfigChangeReceiver configChangeReceiver;
    public String brailleTable;
    @NonNull
    public final PreferenceSettings preferences;

    /**
     * The table starts at the default resource and is replaced once preferences are read in init.
     * The preference store is tied to the looper of the thread that constructs the manager.
     */
    public BrailleManager(@NonNull LoganCore screenReader, @NonNull Context context, @NonNull NavigationCursor navigator, @NonNull ConfigChangeReceiver configChangeReceiver, @NonNull ScreenStateWatcher screenStateWatcher, @NonNull InputService inputService) {
        this.screenReader = screenReader;
        this.inputService = inputService;
        this.context = context;
        this.screenStateWatcher = screenStateWatcher;
        this.navigator = navigator;
        this.configChangeReceiver = configChangeReceiver;
        this.brailleTable = context.getString(R.string.default_braille_table);
        this.preferences = new PreferenceSettings(context, Looper.myLooper());
    }

    /**
     * Walks up the parent chain recursively until it reaches a clickable control and returns the
     * result of performing the action on that control; it returns false when no ancestor up to the
     * root is clickable or the control is null.
     */
    public static boolean clickClickableAncestor(@Nullable AccessibilityControl accessibilityControl) {
        if (accessibilityControl != null) {
            if (accessibilityControl.isClickable()) {
                return accessibilityControl.performAction(16);
            }

            return clickClickableAncestor(accessibilityControl.getParent());
        }

        return false;
    }

    /**
     * Read from a resource boolean, so the answer can differ by locale; onConfigurationChanged
     * reads it again after a locale change.
     */
    public static boolean isBrailleSupported(@NonNull Context context) {
        return context.getResources().getBoolean(R.bool.braille_supported);
    }

    /**
     * Redraws only when the control has an entry in the braille cursor's nodeOffsets, so changes
     * to controls not laid out on the display cost nothing.
     */
    public final void refreshForControl(AccessibilityControl control) {
        BrailleNavigator brailleCursor = this.brailleCursor;
        if (brailleCursor != null && brailleCursor.nodeOffsets.containsKey(control)) {
            brailleCursor.refreshHighlights();
            brailleCursor.brailleManager.refresh();
        }
    }

    /**
     * Acts only when the session text equals the control's text, meaning the session is in step
     * with the field. On API 30 and later it uses the IME enter action; earlier releases get a key
     * press sent from a new thread.
     */
    public void activateReturnKey() {
        if (inputSession != null) {
            if (focusedControl != null && TextUtils.equals(focusedControl.getText(), inputSession.getText())) {
                if (Build.VERSION.SDK_INT >= 30) {
                    focusedControl.performAction(android.R.id.accessibilityActionImeEnter);
                } else {
                    new Thread(new EnterKeyPress()).start();
                }
            }
        }
    }

    /**
     * Reuses one lazily created surface: objects, updates and layout state are cleared before the
     * single new object is added, so only the latest message is ever shown. The surface stays
     * current until something else is activated.
     */
    public final void showTextOnDisplay(String text) {
        if (textSurface == null) {
            this.textSurface = this.createSurface();
        }

        BrailleBuffer textSurface = this.textSurface;
        textSurface.objects.clear();
        textSurface.updates.clear();
        textSurface.reset();
        BrailleObject object = new BrailleObject();
        object.setText(text);
        this.textSurface.addObject(object);
        // Shown until the next focus change brings the navigator's surface back.
        activateSurface(this.textSurface);
        this.refresh();
    }

    @Nullable
    public BrailleTranslationResult backTranslate(@Nullable String dots) {
        IBrailleTranslator translator;
        String brailleTable;
        synchronized (BrailleManager.this) {
            translator = this.translator;
            brailleTable = this.brailleTable;
        }
        if (translator != null && dots != null) {
            try {
                return translator.backtranslate(brailleTable, dots, 0);
            } catch (RemoteException e) {
                synchronized (BrailleManager.this) {
                    this.translator = null;
                }
                requestDisconnect(null);
                return null;
            }
        }
        return null;
    }

    /**
     * Only runs when connected, which is when cellBuffer and display are both set; all cells are
     * zeroed and written at once.
     */
    public final synchronized void clearDisplay() {
        if (!isConnected()) {
            return;
        }
        int length = cellBuffer.length;
        for (int index = 0; index < length; index++) {
            cellBuffer[index] = 0;
        }
        display.writeDots(cellBuffer);
    }

    /**
     * The ServiceConnection is built once and reused, but each call binds again. When the service
     * arrives, a connected display is redrawn and refocused on the current control, opening a
     * session for a focused editable one; without a display, an open session is resynced so its
     * text is translated now that a translator exists.
     */
    public final void bindTranslationService() {
        if (this.serviceConnection == null) {
            this.serviceConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    IBrailleTranslator boundTranslator;
                    if (service == null) {
                        boundTranslator = null;
                    } else {
                        IInterface localInterface = service.queryLocalInterface("com.amazon.logan.braille.android.IBrailleTranslator");
                        // queryLocalInterface returns the implementation itself when the service
                        // lives in this process; otherwise calls go through the binder proxy.
                        boundTranslator = localInterface instanceof IBrailleTranslator ? (IBrailleTranslator) localInterface : new IBrailleTranslator.Stub.Proxy(service);
                    }
                    translator = boundTranslator;
                    if (BrailleManager.this.isConnected()) {
                        BrailleManager.this.refresh();
                        AccessibilityControl currentControl = navigator.currentControl;
                        if (currentControl != null) {
                            if (currentControl.isEditable() && currentControl.isFocused()) {
                                openInputSession(currentControl);
                            }

                            brailleCursor.onNodeFocused(currentControl);
                        }
                    } else if (inputSession != null) {
                        syncInputSessionText();
                    }
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    synchronized (BrailleManager.this) {
                        translator = null;
                    }
                    requestDisconnect(null);
                }
            };
        }

        // Setting the package limits the bind to this app's own translation service.
        Intent intent = new Intent("com.amazon.logan.api.BRAILLE_TRANSLATION_SERVICE");
        intent.setPackage(context.getPackageName());
        context.bindService(intent, this.serviceConnection, 1);
    }

    @NonNull
    public final synchronized BrailleBuffer createSurface() {
        BrailleBuffer newSurface = new BrailleBuffer(this);
        surfaces.add(0, newSurface);
        return newSurface;
    }

    /**
     * Starts an asynchronous disconnect: cells are blanked, state becomes 6, the task is kept for
     * onDisplayDisconnected and the protocol is stopped. It does nothing for the ordinals excluded
     * below or when no display is set.
     */
    public final synchronized void requestDisconnect(ServiceTask pendingAction) {
        int state = IntEnums.ordinal(connectionState);
        if (state != 0 && state != 5 && state != 6) {
            if (display == null) {
                return;
            }
            clearDisplay();
            connectionState = 6;
            this.pendingAction = pendingAction;
            display.protocol.stop();
        }
    }

    @Nullable
    public synchronized IBrailleTranslator getBrailleTranslator() {
        return this.translator;
    }

    /**
     * Runs once a display reports success, from onDisplayInitialized or setDisplay, and expects
     * display to be set. It creates the braille cursor, registers listeners if not yet done, sizes
     * the cell buffer and enters state 5. It then either binds the translator or redraws at once,
     * and finally unpairs every other bonded device.
     */
    public final void initDisplay() {
        brailleCursor = new BrailleNavigator(this.screenReader, this);

        if (!receiverRegistered) {
            receiverRegistered = true;

            preferences.registerListener(this);
            screenReader.listeners.add(this);
            navigator.listeners.add(this);

            // The current table is reset to the preferred one at each registration, so a temporary
            // switch made with chord 283 does not survive a reconnection.
            String defaultTable = context.getString(R.string.default_braille_table);
            preferences.putString("currentBrailleTable", preferences.getStringOrDefault("preferredBrailleTable", defaultTable));

            applyBrailleTable(this.preferences);

            focusIndicatorEnabled = preferences.getBoolean("pref_toggle_braille_focus_indicator", true);

            if (brailleCursor != null) {
                brailleCursor.updateHighlight();
                brailleCursor.brailleManager.refresh();
            }
        }

        brailleSupported = isBrailleSupported(context);
        synchronized (this) {
            // The buffer and state change together under the lock because refresh and clearDisplay
            // read both under the same lock.
            cellBuffer = new byte[display.protocol.cellCount];
            connectionState = 5;
        }
        // A non-null overlay means onGesture has already bound the translation service, so the
        // display can be drawn and focused right away; otherwise the binding callback does that
        // later.
        if (brailleScreenInput == null) {
            this.bindTranslationService();
        } else {
            this.refresh();
            AccessibilityControl currentControl = navigator.currentControl;
            if (currentControl != null) {
                brailleCursor.onNodeFocused(currentControl);
            }
        }

        BluetoothDevice connectedDevice = display.device;
        if (connectedDevice != null) {
            String address = connectedDevice.getAddress();
            if (address != null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && adapter.isEnabled()) {
                    ArrayList bonded = BluetoothDevices.getDevicesPreferringAddress(null);

                    // Unpair every other bonded device so only the connected display stays paired.
                    for (Object object : bonded) {
                        BluetoothDevice candidateDevice = (BluetoothDevice) object;
                        if (!TextUtils.equals(address, candidateDevice.getAddress()) && candidateDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            try {
                                // removeBond is not public API and is called by reflection; a
                                // failure for one device is logged and the loop moves on to the
                                // next.
                                candidateDevice.getClass().getMethod("removeBond").invoke(candidateDevice);
                            } catch (Exception e) {
                                Log.e("LoganHiddenApiReflector", "Exception caught inside removeBond(BluetoothDevice device): ", e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (message.what == 0) {
            BrailleDisplay display = this.display;
            if (display == null) {
                return true;
            }
            display.listener = this;
            BrailleProtocol protocol = display.protocol;
            BrailleTransport transport = protocol.transport;
            if (transport == null) {
                BrailleProtocol.ButtonListener listener = protocol.listener;
                if (listener != null) {
                    ((BrailleDisplay) listener).notifyDisplayInitialized(false);
                }
            } else {
                if (transport.state != 0) {
                    throw new RuntimeException("Can't start a transport that is not idle: state is " + transport.state);
                }
                transport.state = 1;
                (transport.writerThread = new BrailleTransport.WriteThread(transport, transport.handler)).start();
            }
        }
        return true;
    }

    /**
     * The surface is removed under the session's lock, and then all three session fields are reset
     * even when no session existed, which also ends search-box mode.
     */
    public final void closeInputSession() {
        BrailleInput inputSession = this.inputSession;
        if (inputSession != null) {
            synchronized (inputSession) {
                inputSession.manager.removeSurface(inputSession.surface);
            }
        }

        this.inputSession = null;
        focusedControl = null;
        inputOpen = false;
    }

    /**
     * The same notice is spoken and shown, so it reaches the user whether speech or braille is in
     * use.
     */
    @Override
    public void indicateComputerBrailleRequired() {
        if (isConnected()) {
            screenReader.speakText(screenReader.service.getString(R.string.computer_braille_required), true, null);
            showTextOnDisplay(screenReader.service.getString(R.string.computer_braille_required));
        }
    }

    /**
     * Must run before any Bluetooth event or screen-on callback, because they use the handler
     * created here. It registers both receivers, hooks screen, input and configuration listeners,
     * and loads the table and focus indicator settings. It always returns true.
     */
    public boolean init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // The Bluetooth broadcasts need an exported receiver: they come from the Bluetooth
        // process, not from this app or the system.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        // Only this app's display chooser sends the connect action.
        context.registerReceiver(receiver,
                new IntentFilter("com.amazon.logan.braille.Manager.CONNECT_BT_BRAILLE_DISPLAY"),
                Context.RECEIVER_NOT_EXPORTED);
        handler = new Handler(this);
        brailleSupported = isBrailleSupported(context);
        screenStateWatcher.listeners.add(this);
        inputService.addEventCallback(this);
        configChangeReceiver.addListener(this);
        String defaultTable = context.getString(R.string.default_braille_table);
        preferences.putString("currentBrailleTable", preferences.getStringOrDefault("preferredBrailleTable", defaultTable));
        applyBrailleTable(this.preferences);
        focusIndicatorEnabled = preferences.getBoolean("pref_toggle_braille_focus_indicator", true);
        if (brailleCursor != null) {
            brailleCursor.updateHighlight();
            brailleCursor.brailleManager.refresh();
        }
        return true;
    }

    /**
     * The only test of a live display used across the class: state 5 alone counts as connected.
     */
    public synchronized boolean isConnected() {
        return connectionState == 5;
    }

    /**
     * The new table name is stored first so that the resync and the refresh both use it. Each
     * object is forced to translate again, and each highlight update has its range reset to -1,
     * because old cell offsets are invalid in the new table; refresh then recomputes them.
     */
    public final void applyBrailleTable(@NonNull PreferenceSettings preferences) {
        String newBrailleTable = preferences.getStringOrDefault("currentBrailleTable", context.getString(R.string.default_braille_table));
        BrailleBuffer surface;
        synchronized (BrailleManager.this) {
            brailleTable = newBrailleTable;
        }
        // An open input session reads its field again in the new table.
        if (inputSession != null && focusedControl != null) {
            syncInputSessionText();
        }
        synchronized (BrailleManager.this) {
            surface = currentSurface;
            if (!isConnected() || currentSurface == null) {
                return;
            }
        }

        for (BrailleObject object : (ArrayList<BrailleObject>) surface.objects) {
            object.forceRefresh();
        }

        for (BrailleBuffer.BufferUpdate update : (ArrayList<BrailleBuffer.BufferUpdate>) surface.updates) {
            update.replaceEnd = -1;
            update.replaceStart = -1;
        }

        this.refresh();
    }

    /**
     * index counts cells within the displayed segment, so adding selectionStart gives a buffer
     * offset; the object whose range holds it gets the offset relative to its own start. Example:
     * selectionStart 40, index 3 gives 43; with objectStarts [0, 30, 50] the second object
     * receives 13. The last object ends at the text length. Nothing happens while selectionStart
     * is negative.
     */
    public final void dispatchCursorButton(int index, boolean isLongPress) {
        BrailleBuffer surface;
        synchronized (BrailleManager.this) {
            surface = currentSurface;
            if (!isConnected() || surface == null) {
                return;
            }
        }

        if (isLongPress) {
            if (surface.selectionStart >= 0) {
                int absoluteOffset = surface.selectionStart + index;
                ArrayList objects = surface.objects;
                int count = objects.size();

                for (int objectIndex = 0; objectIndex < count; objectIndex = objectIndex + 1) {
                    ArrayList segmentStarts = surface.objectStarts;
                    int segmentStart = (Integer) segmentStarts.get(objectIndex);
                    int segmentEnd;
                    if (objectIndex >= count - 1) {
                        segmentEnd = surface.text.length();
                    } else {
                        segmentEnd = ((Integer) segmentStarts.get(objectIndex + 1)).intValue();
                    }

                    BrailleObject object = (BrailleObject) objects.get(objectIndex);
                    if (absoluteOffset >= segmentStart && absoluteOffset < segmentEnd) {
                        object.onBrailleCursorButtonLongPressed(absoluteOffset - segmentStart);
                    }
                }
            }
        } else if (surface.selectionStart >= 0) {
            int absoluteOffset = surface.selectionStart + index;
            ArrayList objects = surface.objects;
            int count = objects.size();

            for (int objectIndex = 0; objectIndex < count; objectIndex = objectIndex + 1) {
                ArrayList segmentStarts = surface.objectStarts;
                int segmentStart = (Integer) segmentStarts.get(objectIndex);
                int segmentEnd;
                if (objectIndex >= count - 1) {
                    segmentEnd = surface.text.length();
                } else {
                    segmentEnd = ((Integer) segmentStarts.get(objectIndex + 1)).intValue();
                }

                BrailleObject object = (BrailleObject) objects.get(objectIndex);
                if (absoluteOffset >= segmentStart && absoluteOffset < segmentEnd) {
                    object.onBrailleCursorButtonPressed(absoluteOffset - segmentStart);
                }
            }
        }
    }

    /**
     * Closes an open search box and takes its text as the new query, then finds the next or
     * previous label containing the query, moves focus there and highlights the match. The search
     * starts from a visible earlier match, from the caret under the braille cursor, or from the
     * first or last control when nothing is focused, and the query and labels are compared in
     * lowercase.
     */
    public final void searchControlLabels(boolean goForward) {
        if (inputOpen) {
            BrailleInput inputSession = this.inputSession;
            if (inputSession != null) {
                searchText = inputSession.getText().toString().toLowerCase();
                closeInputSession();
                searchResult = null;
                BrailleNavigator brailleCursor = this.brailleCursor;
                if (brailleCursor != null && brailleCursor.pendingRequest != null) {
                    brailleCursor.pendingRequest = null;
                    brailleCursor.updateSearchHighlight();
                    brailleCursor.brailleManager.refresh();
                }
            }
        }

        if (TextUtils.isEmpty(searchText)) {
            return;
        }

        BrailleNavigator brailleCursor = this.brailleCursor;
        if (brailleCursor == null) {
            return;
        }

        BrailleBuffer.BufferUpdate searchUpdate = brailleCursor.searchUpdate;
        BrailleBuffer buffer = brailleCursor.buffer;
        boolean currentSelectionWithinSearchResult = false;
        if (searchUpdate != null) {
            BrailleObject startObject = searchUpdate.startObject;
            int objectOffset = searchUpdate.owner.getOffset(startObject);
            int resultOffset = searchUpdate.startObject.getBrailleOffset(searchUpdate.startIndex) + objectOffset;
            // The earlier match counts as current only when its start cell lies inside the segment
            // now on the display, so a new search continues from it rather than from the focused
            // node.
            currentSelectionWithinSearchResult = resultOffset >= buffer.selectionStart && resultOffset < buffer.selectionEnd;
        }

        NavigationCursor navigator = this.navigator;
        AccessibilityControl current;
        int currentCaretPosition;
        boolean fromRoot;
        if (currentSelectionWithinSearchResult) {
            current = searchResult.controls.getFirst();
            int labelStart = searchResult.offsets.getFirst().intValue();
            // Continuing from a match at label offset 5: a forward search resumes at 6 and skips
            // the same hit, while a backward search uses lastIndexOf from 4 and finds only matches
            // starting at or before 4.
            currentCaretPosition = labelStart + (goForward ? 1 : -1);
            fromRoot = false;
        } else {
            current = this.brailleCursor.findFocusedNode();
            if (current == null) {
                if (goForward) {
                    current = navigator.findActiveControl();
                } else {
                    current = navigator.findLastControl();
                }
                fromRoot = !goForward;
                currentCaretPosition = -1;
            } else {
                BrailleBuffer cursorBuffer = this.brailleCursor.buffer;
                BrailleObject object = cursorBuffer.getFocusedObject();
                int textOffset = object.getTextOffset(cursorBuffer.selectionStart - cursorBuffer.getOffset(object));
                // Going backward subtracts one so a match starting exactly at the caret is not
                // found again; at text offset 0 this gives -1, which the next check treats as
                // nothing left in this control.
                currentCaretPosition = textOffset + (goForward ? 0 : -1);
                fromRoot = false;
            }
        }

        // With nothing earlier in the starting control, the backward search begins at the previous
        // focusable control instead; -1 then means the whole label is searched.
        if (!goForward && currentCaretPosition == -1 && !fromRoot) {
            current = ControlTraversal.getPreviousFocusable(current, false);
        }

        if (current == null || this.brailleCursor == null) {
            return;
        }

        ControlTracker cycle = new ControlTracker();
        boolean didFind = false;

        // The loop ends when the tracker's addControl returns false, when a match is found or when
        // traversal returns null.
        while (current != null && cycle.addControl(current) && !didFind) {
            CharSequence charSequence = current.getLabel();
            if (charSequence != null) {
                String testString = charSequence.toString().toLowerCase();
                String searchText = this.searchText;
                int labelStart;

                if (currentCaretPosition == -1) {
                    if (goForward) {
                        labelStart = testString.indexOf(searchText);
                    } else {
                        labelStart = testString.lastIndexOf(searchText);
                    }
                } else {
                    if (goForward) {
                        labelStart = testString.indexOf(searchText, currentCaretPosition);
                    } else {
                        labelStart = testString.lastIndexOf(searchText, currentCaretPosition);
                    }
                    // only use the search cursor location for the first node.
                    currentCaretPosition = -1;
                }

                if (labelStart != -1) {
                    AccessibilityControl target;
                    if (!ControlHelper.shouldSpeakNode(current)) {
                        // Focus moves to the nearest speakable ancestor when the matching node is
                        // not spoken itself, but the match records the matching node, so the
                        // highlight still sits on the label text.
                        target = ControlTraversal.getParentMatching(current, ControlHelper.speakableFilter);
                    } else {
                        target = current;
                    }

                    boolean didSelectControl = false;
                    if (target != null) {
                        navigator.moveToControl(target);
                        didSelectControl = true;
                    }

                    if (didSelectControl) {
                        SearchMatch match = new SearchMatch();
                        searchResult = match;
                        int length = (match.searchText = this.searchText).length();
                        match.controls.add(current);
                        match.offsets.add(Integer.valueOf(labelStart));
                        match.lengths.add(Integer.valueOf(length));

                        BrailleNavigator cursor = this.brailleCursor;
                        // Handing the match to the braille cursor as its pending request is what
                        // makes updateSearchHighlight mark the found text on the display.
                        cursor.pendingRequest = searchResult;
                        cursor.updateSearchHighlight();
                        cursor.brailleManager.refresh();

                        didFind = true;
                    }
                }
            }

            if (!didFind) {
                if (goForward) {
                    current = ControlTraversal.getNextFocusable(current, null, false);
                } else {
                    current = ControlTraversal.getPreviousFocusable(current, false);
                }
            }
        }
    }

    /**
     * Removing the current surface makes the last remaining one current and redraws it; when none
     * remain, nothing is current and refresh returns early. Surfaces not in the list are ignored,
     * and the cleared back-reference marks the surface as detached.
     */
    public final synchronized void removeSurface(@Nullable BrailleBuffer surface) {
        if (surface == null) {
            return;
        }

        if (surfaces.remove(surface)) {
            surface.brailleManager = null;
            if (surface == currentSurface) {
                if (!surfaces.isEmpty()) {
                    currentSurface = (BrailleBuffer) surfaces.get(surfaces.size() - 1);
                    refresh(true);
                } else {
                    currentSurface = null;
                }
            }
        }
    }

    /**
     * Only surfaces still in the list can be activated; one is moved to the end so it stays
     * current until another is activated or it is removed. No redraw happens here, so callers
     * refresh afterwards.
     */
    public final synchronized void activateSurface(BrailleBuffer surface) {
        if (!surfaces.remove(surface)) return;

        currentSurface = surface;
        surfaces.add(surface);
    }

    @Nullable
    public final BrailleInput openInputSession(@Nullable AccessibilityControl inputFocus) {
        if (inputFocus != null && this.inputSession == null) {
            BrailleInput newSession = new BrailleInput(this);
            this.inputSession = newSession;
            focusedControl = inputFocus;

            synchronized (newSession) {
                newSession.manager.activateSurface(newSession.surface);
            }

            syncInputSessionText();

            BrailleScreenInputManager brailleScreenInput = this.brailleScreenInput;
            if (brailleScreenInput != null) {
                BrailleInput inputSession = this.inputSession;
                AccessibilityControl control = focusedControl;
                boolean computer;
                synchronized (inputSession) {
                    computer = inputSession.computerMode;
                }

                if (computer) {
                    brailleScreenInput.closeInput();
                } else {
                    if (brailleScreenInput.closed) {
                        Log.e("BrailleScreenInputManager", "Ignoring refresh call because mOverlay closed is true");
                    } else {
                        BrailleScreenInputManager2 editor = brailleScreenInput.editor;
                        editor.brailleBuffer = inputSession;
                        editor.loadDotsFromBuffer();
                    }

                    Utterance utterance;
                    if (control.getText() != null) {
                        utterance = new Utterance(1, brailleScreenInput.service.getString(R.string.changing_focus) + " " + control.getText());
                    } else if (control.getLabeledBy() != null && control.getLabeledBy().getLabel() != null) {
                        utterance = new Utterance(1, brailleScreenInput.service.getString(R.string.changing_focus) + " " + control.getLabeledBy().getLabel());
                    } else {
                        utterance = null;
                    }

                    if (utterance != null) {
                        brailleScreenInput.speak(utterance);
                    }
                }
            }
        }

        return this.inputSession;
    }

    @Override
    public void onAccessibilityFocusChanged(@Nullable AccessibilityControl focusedControl) {
    }

    @Override
    public void onAccessibilityFocusCleared(@Nullable AccessibilityControl lastFocusedControl) {
    }

    @Override
    public void onAnnouncement(@NonNull AccessibilityEvent event) {
    }

    /**
     * Redraws the control when it is on the display, then lets the page helper see the focus
     * change.
     */
    @Override
    public void onAppPerformedAccessibilityFocusAction(AccessibilityControl control) {
        refreshForControl(control);
        BrailleFocusState kindleNavigator = this.kindleNavigator;
        if (kindleNavigator != null) {
            kindleNavigator.onNodeFocused(control);
        }
    }

    /**
     * keys is a nine-bit chord: bits 0 to 7 are dots 1 to 8 and bit 8 is space, so values from 512
     * up or below 0 are rejected. Example: 273 is 256 + 16 + 1, logged as 1-5-SPACE. An open
     * session gets the chord first; unhandled ones go to the focused control and then the global
     * switch.
     */
    @Override
    public void onBrailleKeysPressed(int keys) {
        screenReader.resetIdleTimers();

        if (keys >= 512 || keys < 0) {
            Log.e("BrailleManager", "Invalid Braille key " + keys);
            return;
        }

        inputService.userInteraction(InputSource.BrailleDisplay);

        if (keys != 0) {
            StringBuilder builder = new StringBuilder();
            if ((keys & 1) != 0) {
                builder.append("-1");
            }
            if ((keys & 2) != 0) {
                builder.append("-2");
            }
            if ((keys & 4) != 0) {
                builder.append("-3");
            }
            if ((keys & 8) != 0) {
                builder.append("-4");
            }
            if ((keys & 0x10) != 0) {
                builder.append("-5");
            }
            if ((keys & 0x20) != 0) {
                builder.append("-6");
            }
            if ((keys & 0x40) != 0) {
                builder.append("-7");
            }
            if ((keys & 0x80) != 0) {
                builder.append("-8");
            }
            if ((keys & 0x100) != 0) {
                builder.append("-SPACE");
            }
            // A non-zero chord always sets at least one bit, so there is a leading dash to drop
            // here.
            builder.deleteCharAt(0);
            final String string = builder.toString();
            if (!TextUtils.isEmpty(string)) {
                AnalyticsCounter.countEvent(string);
            }
        }

        BrailleInput inputSession = this.inputSession;
        if (inputSession != null) {
            boolean handled = true;

            switch (keys) {
                // Dot 7 alone is backspace: with a collapsed caret the selection grows one cell
                // back and is deleted, a range is deleted as is, and at offset 0 with no range
                // nothing changes.
                case 64: {
                    synchronized (inputSession) {
                        int selectionStart = inputSession.selectionStart;
                        if (selectionStart > 0 || inputSession.selectionEnd != selectionStart) {
                            if (selectionStart == inputSession.selectionEnd) {
                                inputSession.selectionStart = selectionStart - 1;
                            }

                            inputSession.deleteSelection();
                        }
                    }
                    break;
                }
                // Dot 8 alone or space with dots 1-5 acts as enter: in search-box mode it runs a
                // forward search, otherwise it presses return on the field. Because the session
                // takes 273 here, the global click chord of the same value only runs when no
                // session is open.
                case 128:
                case 273: {
                    if (!inputOpen) {
                        activateReturnKey();
                    } else {
                        searchControlLabels(true);
                    }
                    break;
                }
                // Space with dot 3 moves a collapsed caret one cell left from the selection start;
                // at offset 0 the chord is left unhandled and reaches the global handling.
                case 260: {
                    synchronized (inputSession) {
                        int selectionStart = inputSession.selectionStart;
                        if (selectionStart > 0) {
                            inputSession.selectionEnd = inputSession.selectionStart = selectionStart - 1;
                            inputSession.notifySurface();
                        } else {
                            handled = false;
                        }
                    }
                    break;
                }
                // Space with dots 1-2-3 puts the caret at the start, notifying the surface only
                // when the selection actually changes.
                case 263: {
                    synchronized (inputSession) {
                        if (inputSession.selectionStart != 0 || inputSession.selectionEnd != 0) {
                            inputSession.selectionStart = 0;
                            inputSession.selectionEnd = 0;
                            inputSession.notifySurface();
                        }
                    }
                    break;
                }
                // Space with dot 6 collapses to one past the selection end; for example a
                // selection of 2 to 5 becomes 6 to 6. At the end of the text the chord is left
                // unhandled.
                case 288: {
                    synchronized (inputSession) {
                        if (inputSession.selectionEnd < inputSession.brailleText.length()) {
                            inputSession.selectionStart = ++inputSession.selectionEnd;
                            inputSession.notifySurface();
                        } else {
                            handled = false;
                        }
                    }
                    break;
                }
                case 312: {
                    inputSession.collapseSelectionToEnd();
                    break;
                }
                case 320: {
                    searchControlLabels(false);
                    break;
                }
                case 384: {
                    searchControlLabels(true);
                    break;
                }
                case 385: {
                    // 385 is space with dots 1 and 8.
                    inputSession.selectAll();
                    break;
                }
                // Any chord without space, or space on its own (a blank cell), is typed as a
                // character. Other space chords are left for the global switch.
                default:
                    if ((keys & 256) == 0 || keys == 256) {
                        inputSession.insertCharacter(keys & 0xFF);
                    } else {
                        handled = false;
                    }
            }

            if (handled) {
                return;
            }
        }

        // The current control handles its own chords first.
        AccessibilityControl current = navigator.currentControl;
        if (current instanceof AccessibilityNodeInfoControl && ((AccessibilityNodeInfoControl) current).processBrailleKeys(keys)) {
            return;
        }

        switch (keys) {
            // These chords carry no space, so with a session open they are typed as characters and
            // only reach here without one. Dot 7 added to a letter moves backward by an element
            // kind and dot 8 moves forward: 69 is dots 1-3-7 and 133 is dots 1-3-8, both for
            // links.
            case 69: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLLink, NavigationCursor.NavigationDirection.Backward);
                break;
            }
            case 71: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLList, NavigationCursor.NavigationDirection.Backward);
                break;
            }
            case 74: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLListItem, NavigationCursor.NavigationDirection.Backward);
                break;
            }
            case 75: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLControl, NavigationCursor.NavigationDirection.Backward);
                break;
            }
            case 83: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.Heading, NavigationCursor.NavigationDirection.Backward);
                break;
            }
            case 133: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLLink, NavigationCursor.NavigationDirection.Forward);
                break;
            }
            case 135: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLList, NavigationCursor.NavigationDirection.Forward);
                break;
            }
            case 138: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLListItem, NavigationCursor.NavigationDirection.Forward);
                break;
            }
            case 139: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.HTMLControl, NavigationCursor.NavigationDirection.Forward);
                break;
            }
            case 147: {
                navigator.navigateToHtmlElement(NavigationCursor.NavigationUnit.Heading, NavigationCursor.NavigationDirection.Forward);
                break;
            }
            // Space with dot 1 goes to the previous control and space with dot 4 to the next one.
            case 257: {
                navigator.previousControl();
                break;
            }
            case 264: {
                navigator.nextControl();
                break;
            }
            // Space with dots 1-2-4 opens the search box: an empty session with no focused
            // control, flagged by inputOpen, so its text never goes to a field and is used as the
            // query by the search chords.
            case 267: {
                inputOpen = true;

                if (this.inputSession == null) {
                    BrailleInput newSession = new BrailleInput(this);
                    this.inputSession = newSession;
                    synchronized (newSession) {
                        newSession.manager.activateSurface(newSession.surface);
                    }
                    this.inputSession.updateText("", 0, 0);
                }
                break;
            }
            // Space with dots 1-3-4 toggles full mute; the preference callback then shows the new
            // mute state on the display.
            case 269: {
                this.preferences.toggleBoolean("pref_toggle_full_mute", false);
                break;
            }
            case 270: {
                screenReader.service.performGlobalAction(3);
                break;
            }
            // Reached only without a session: clicks the current control or its nearest clickable
            // ancestor, and speaks a notice when neither can be clicked.
            case 273: {
                AccessibilityControl control = navigator.currentControl;
                LoganCore core = screenReader;
                LoganAccessibilityService service = core.service;
                if (!clickClickableAncestor(control)) {
                    core.speechManager.addText(service.getString(R.string.item_not_clickable));
                    core.speechManager.speak();
                }
                break;
            }
            case 275: {
                // These global actions are refused until device setup is complete.
                if (PlatformSettings.isSetupComplete(screenReader.service.getContentResolver())) {
                    screenReader.service.performGlobalAction(2);
                }
                break;
            }
            // Space with dots 2-4-5 moves screen reader focus to the node under the braille
            // cursor, or to its nearest speakable ancestor when that node is not spoken.
            case 282: {
                BrailleNavigator brailleCursor = this.brailleCursor;
                if (brailleCursor != null) {
                    AccessibilityControl control1 = brailleCursor.findFocusedNode();
                    if (control1 != null && !ControlHelper.shouldSpeakNode(control1)) {
                        control1 = ControlTraversal.getParentMatching(control1, ControlHelper.speakableFilter);
                    }

                    if (control1 != null) {
                        navigator.moveToControl(control1);
                    }
                }
                break;
            }
            // Space with dots 1-2-4-5 toggles the current table; a computer-mode session refuses
            // the toggle because its text must stay in computer braille.
            case 283: {
                BrailleInput currentInput = this.inputSession;
                if (currentInput != null) {
                    boolean computer;
                    synchronized (currentInput) {
                        computer = currentInput.computerMode;
                    }
                    if (computer) {
                        indicateComputerBrailleRequired();
                        return;
                    }
                }

                String defaultTable = context.getString(R.string.default_braille_table);
                String savedValue = this.preferences.getStringOrDefault("preferredBrailleTable", defaultTable);
                String currentValue = this.preferences.getStringOrDefault("currentBrailleTable", context.getString(R.string.default_braille_table));
                final String[] entryArray = context.getResources().getStringArray(R.array.braille_table_entries);
                final String[] valueArray = context.getResources().getStringArray(R.array.braille_table_values);

                // Switch to the first table, or back to the preferred one when already on it.
                String nextValue = !valueArray[0].equals(currentValue) ? valueArray[0] : savedValue;

                // The entry name at the matching index is spoken; a value missing from the values
                // array is neither stored nor spoken. Writing currentBrailleTable is picked up by
                // onPreferenceChanged, which applies the table while the listener is registered.
                for (int i = 0; i < valueArray.length; ++i) {
                    if (valueArray[i].equals(nextValue)) {
                        this.preferences.putString("currentBrailleTable", nextValue);
                        screenReader.speechManager.addText(entryArray[i]);
                        screenReader.speechManager.speak();
                        break;
                    }
                }
                break;
            }
            case 285: {
                screenReader.service.performGlobalAction(4);
                break;
            }
            case 286: {
                // Space with dots 2-3-4-5 both speaks and shows the formatted current time.
                long now = System.currentTimeMillis();
                String timeText = DateUtils.formatDateTime(context, now, 23);
                screenReader.speakText(timeText, true, null);
                showTextOnDisplay(timeText);
                break;
            }
            case 309: {
                if (PlatformSettings.isSetupComplete(screenReader.service.getContentResolver())) {
                    screenReader.service.performGlobalAction(1);
                }
                break;
            }
            // Space with dots 1 to 6 opens accessibility settings; the new-task flag is required
            // because the activity is started from a service, not from an activity.
            case 319: {
                Intent settingsIntent = new Intent("android.accessibility.SETTINGS");
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                screenReader.service.startActivity(settingsIntent);
                break;
            }
            case 320: {
                searchControlLabels(false);
                break;
            }
            case 327: {
                navigator.resetToActiveControl(true);
                break;
            }
            case 384: {
                searchControlLabels(true);
                break;
            }
            // Space with dots 4-5-6-8 jumps to the last control. unit and direction are set first
            // so the completion notification reports a forward control move.
            case 440: {
                NavigationCursor navigator = this.navigator;
                navigator.unit = NavigationCursor.NavigationUnit.Control;
                navigator.direction = NavigationCursor.NavigationDirection.Forward;
                AccessibilityControl lastControl = navigator.findLastControl();
                boolean found = false;
                if (lastControl != null) {
                    // focusControl tells the listeners of the change, which announce it.
                    navigator.focusControl(lastControl);
                    found = true;
                }
                navigator.notifyNavigationCompleted(found, true);
                break;
            }
            // Space with dots 7 and 8 toggles the focus indicator, which onPreferenceChanged then
            // applies.
            case 448: {
                this.preferences.toggleBoolean("pref_toggle_braille_focus_indicator", true);
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onChargingStateChanged(@NonNull String text) {
        showTextOnDisplay(text);
    }

    /**
     * The overlay is closing. When no display is connected, nothing else needs the listeners,
     * session or translator, so they are released; with a display connected they stay in use.
     */
    @Override
    public void onCloseBrailleScreenInput() {
        if (!isConnected()) {
            if (receiverRegistered) {
                receiverRegistered = false;
                preferences.unregisterListener();
                screenReader.listeners.remove(this);
                navigator.listeners.remove(this);
            }

            closeInputSession();
        }

        brailleScreenInput = null;

        if (!isConnected()) {
            ServiceConnection serviceConnection = this.serviceConnection;
            if (serviceConnection != null) {
                context.unbindService(serviceConnection);
                this.serviceConnection = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration conf, int changes) {
        // 4 is the locale configuration bit
        if ((changes & 4) != 0) {
            brailleSupported = isBrailleSupported(context);
            if (brailleSupported) {
                String defaultTable = context.getString(R.string.default_braille_table);
                preferences.putString("preferredBrailleTable", defaultTable);
            }
        }
    }

    @Override
    public void onControlCheckedStateChanged(@NonNull AccessibilityControl control, boolean checked) {
        refreshForControl(control);
    }

    @Override
    public void onControlClicked(@NonNull AccessibilityControl control) {
    }

    @Override
    public void onControlContentDescriptionChanged(@NonNull AccessibilityControl control, CharSequence oldText) {
        refreshForControl(control);
    }

    @Override
    public void onControlCreated(@NonNull AccessibilityControl control) {
        refreshForControl(control);
    }

    @Override
    public void onControlDestroyed(@NonNull AccessibilityControl control) {
        refreshForControl(control);
    }

    @Override
    public void onControlLongClicked(AccessibilityControl control) {
    }

    @Override
    public void onControlScrolled(@NonNull AccessibilityControl control, int scrollX, int scrollY, int maxScrollX) {
    }

    @Override
    public void onControlSelectedStateChanged(@NonNull AccessibilityControl control, boolean selected) {
        refreshForControl(control);
    }

    @Override
    public void onControlSelectionChanged(AccessibilityControl control, AccessibilityEvent event) {
    }

    @Override
    public void onControlTextChanged(@NonNull AccessibilityControl accessibilityControl, CharSequence stringBuilder) {
        refreshForControl(accessibilityControl);
    }

    @Override
    public void onControlValueChanged(@NonNull AccessibilityControl control) {
        refreshForControl(control);
    }

    @Override
    public void onControlVisibilityChanged(@NonNull AccessibilityControl control, boolean visibility) {
        refreshForControl(control);
    }

    /**
     * The braille cursor follows focus; any session, including a search box, is closed and a new
     * one opened for a focused editable control when a display or overlay can use it. The overlay
     * follows editable controls and closes on any other control.
     */
    @Override
    public void onCurrentControlChanged(@Nullable AccessibilityControl newControl, boolean fromUser) {
        if (newControl != null) {
            BrailleNavigator brailleCursor = this.brailleCursor;
            if (brailleCursor != null) {
                brailleCursor.onNodeFocused(newControl);
            }

            if (this.inputSession != null) {
                closeInputSession();
            }

            if (newControl.isFocused() && newControl.isEditable() && (isConnected() || brailleScreenInput != null)) {
                openInputSession(newControl);
            }
        }

        BrailleScreenInputManager brailleScreenInput = this.brailleScreenInput;
        if (brailleScreenInput != null) {
            if (brailleScreenInput.closed) {
                Log.e("BrailleScreenInputManager", "Ignoring control change because overlay is closed");
            } else if (newControl != null && newControl.isEditable()) {
                if (brailleScreenInput.view != newControl) {
                    brailleScreenInput.view = newControl;
                }
            } else {
                Log.w("BrailleScreenInputManager", "Closing braille input because of a control change.");
                Log.w("BrailleScreenInputManager", " newControl: " + newControl);
                brailleScreenInput.closeInput();
            }
        }
    }

    /**
     * Long presses and short presses share dispatchCursorButton and differ only in the callback
     * each object receives.
     */
    @Override
    public void onCursorButtonLongPressed(BrailleDisplay brailleDisplay, int index) {
        dispatchCursorButton(index, true);
        AnalyticsCounter.countEvent("BrailleCursorButtonLong");
    }

    @Override
    public void onCursorButtonPressed(BrailleDisplay brailleDisplay, int index) {
        dispatchCursorButton(index, false);
        AnalyticsCounter.countEvent("BrailleCursorButton");
    }

    @Override
    public void onDatabaseChanged() {
        String defaultTable = context.getString(R.string.default_braille_table);
        preferences.putString("currentBrailleTable", preferences.getStringOrDefault("preferredBrailleTable", defaultTable));
        applyBrailleTable(this.preferences);
        focusIndicatorEnabled = preferences.getBoolean("pref_toggle_braille_focus_indicator", true);
        if (brailleCursor != null) {
            brailleCursor.updateHighlight();
            brailleCursor.brailleManager.refresh();
        }
    }

    @Override
    public void onDisplayDisconnected(BrailleDisplay brailleDisplay) {
        Runnable runnable;
        synchronized (BrailleManager.this) {
            connectionState = 7;
            display.listener = null;
            display = null;

            runnable = pendingAction;
            pendingAction = null;
        }

        disableMuteIfDisconnected();

        storeLastTriedName(null);

        if (runnable != null) {
            runnable.run();
        }

        if (brailleCursor != null) {
            brailleCursor.brailleManager.removeSurface(brailleCursor.buffer);
            brailleCursor = null;
        }

        if (brailleScreenInput == null) {
            if (receiverRegistered) {
                receiverRegistered = false;
                preferences.unregisterListener();
                screenReader.listeners.remove(this);
                navigator.listeners.remove(this);
            }

            closeInputSession();

            if (serviceConnection != null) {
                context.unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
    }

    @Override
    public synchronized void onDisplayInitialized(@NonNull BrailleDisplay brailleDisplay, boolean success) {
        if (success) {
            this.initDisplay();
            if (display.device != null) {
                String address = display.device.getAddress();
                if (address != null) {
                    preferences.putString("lastConnectedBluetoothAddress", address);
                }
            }
            StringBuilder builder = new StringBuilder();
            String name = brailleDisplay.device != null ? brailleDisplay.device.getName() : null;

            // Drop the last word of the device name.
            String displayName;
            // Example: "Alpha Beta Gamma" is stored as "Alpha Beta"; a one-word name is kept
            // whole.
            if (name != null) {
                String[] parts = TextUtils.split(name, " ");
                if (parts != null && parts.length > 1) {
                    for (int i = 0; i < parts.length - 1; i++) {
                        if (i != 0) {
                            builder.append(" ");
                        }
                        builder.append(parts[i]);
                    }
                } else {
                    builder.append(name);
                }

                displayName = builder.toString();
            } else {
                displayName = null;
            }

            storeLastTriedName(displayName);
            MetricGroup metricGroup = MetricsRecorder.createEvent("75vp/2/02330400", "yh7eidcy");
            metricGroup.addString("BrailleDisplayConnected", displayName);
            MetricsRecorder.submitEvent(metricGroup, null);
        } else if (brailleDisplay == display) {
            this.requestDisconnect(null);
            if (pendingDevices != null && !pendingDevices.isEmpty()) {
                display = BluetoothDevices.createDriver((BluetoothDevice) pendingDevices.remove(0));
                handler.sendEmptyMessage(0);
            } else {
                disableMuteIfDisconnected();
            }

            storeLastTriedName(null);
        }
    }

    @Override
    public boolean onGesture(int gestureId) {
        if (gestureId != 21 && gestureId != 5208) {
            return false;
        }

        final LoganCore lcr = this.screenReader;
        final LoganAccessibilityService service = lcr.service;
        final SpeechManager speechManager = lcr.speechManager;
        final SoundAlertPlayer soundAlertPlayer = lcr.soundAlertPlayer;
        final AccessibilityNodeInfoControl currentControl = lcr.getInputFocusControl();
        final WindowManager windowManager = (WindowManager) service.getSystemService("window");
        if (currentControl != null && lcr.hasInputMethodWindow && windowManager != null && isBrailleSupported(context)) {
            if (!this.isConnected()) {
                bindTranslationService();
            }

            if (!receiverRegistered) {
                receiverRegistered = true;

                preferences.registerListener(this);
                screenReader.listeners.add(this);
                navigator.listeners.add(this);

                String defaultTable = context.getString(R.string.default_braille_table);
                preferences.putString("currentBrailleTable", preferences.getStringOrDefault("preferredBrailleTable", defaultTable));
                applyBrailleTable(this.preferences);

                focusIndicatorEnabled = preferences.getBoolean("pref_toggle_braille_focus_indicator", true);

                if (brailleCursor != null) {
                    brailleCursor.updateHighlight();
                    brailleCursor.brailleManager.refresh();
                }
            }

            if (inputSession == null) {
                openInputSession(currentControl);
            }

            syncInputSessionText();

            BrailleInput session = this.inputSession;
            boolean computer;
            synchronized (session) {
                computer = session.computerMode;
            }

            // A computer-mode session means the field's text cannot round-trip through the table,
            // so the overlay is refused and the reason is spoken.
            if (computer) {
                Log.i("BrailleManager", "Cannot open Braille Screen Input because text cannot be round trip translated");
                AnalyticsCounter.countEvent("CannotOpenBSI");
                speechManager.addText(service.getString(R.string.cannot_open_bsi));
                speechManager.speak();
            } else {
                brailleScreenInput = new BrailleScreenInputManager(service, speechManager, soundAlertPlayer, this, inputSession, this, lcr.configReceiver, windowManager, preferences);
            }
        } else {
            soundAlertPlayer.announce(13);
        }
        return true;
    }

    @Override
    public void onHoverEnter(AccessibilityControl control) {
    }

    @Override
    public void onHoverExit(AccessibilityControl control) {
    }

    @Override
    public void onInputFocusChanged(@Nullable AccessibilityControl inputFocus) {
        if (inputFocus != null) {
            refreshForControl(inputFocus);
        }

        if (inputFocus != null && inputFocus.isEditable() && (this.isConnected() || brailleScreenInput != null)) {
            openInputSession(inputFocus);
        }

        BrailleScreenInputManager brailleScreenInput = this.brailleScreenInput;
        if (brailleScreenInput != null) {
            boolean hasInputMethodWindow = screenReader.hasInputMethodWindow;
            if (brailleScreenInput.closed) {
                Log.e("BrailleScreenInputManager", "Ignoring input focus change because mOverlayClosed is true");
            } else if (inputFocus != null && hasInputMethodWindow) {
                if (brailleScreenInput.view != inputFocus) {
                    brailleScreenInput.view = inputFocus;
                }
            } else {
                Log.w("BrailleScreenInputManager", "newInputFocus: " + inputFocus);
                Log.i("BrailleScreenInputManager", "Closing Braille Screen Input because inputFocus is null or because the keyboard has disappeared");
                brailleScreenInput.closeInput();
            }
        }
    }

    @Override
    public void onInputMethodWindowVisibilityChanged(boolean visible) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onKeyEvent(@NonNull KeyEvent event) {
        return false;
    }

    @Override
    public void onNavigationCompleted(@NonNull NavigationCursor.NavigationUnit unit, @NonNull NavigationCursor.NavigationDirection direction, boolean isValid) {
    }

    @Override
    public void onNewWindow(@Nullable AccessibilityControl window) {
        BrailleNavigator brailleCursor = this.brailleCursor;
        if (brailleCursor != null) {
            brailleCursor.brailleManager.clearDisplay();

            if (TextUtils.equals(window != null ? window.getPackageName() : null, "com.amazon.kindle")) {
                kindleNavigator = new BrailleFocusState(navigator, new TaggedArgs(0, this));
            } else {
                kindleNavigator = null;
            }
        }
    }

    @Override
    public void onNotificationPosted(@Nullable List<CharSequence> labels, Notification notification) {
        if (labels != null && !labels.isEmpty()) {
            if (notificationSurface == null) {
                notificationSurface = this.createSurface();
            }
            int notificationPresentation = preferences.getInt("notificationPresentation", 3);
            if ((notificationPresentation & 2) == 2) {
                BrailleObject brailleObject = new BrailleObject();
                brailleObject.setText(" ");
                notificationSurface.addObject(brailleObject);
                BrailleObject notificationObject = new BrailleObject();
                notificationObject.setText(labels.toString());
                notificationSurface.addObject(notificationObject);

                this.refresh();
            }
        }
    }

    @Override
    public void onPanDisplay(BrailleDisplay brailleDisplay, boolean isAdvanceButton) {
        screenReader.resetIdleTimers();
        boolean didAnything = false;
        if (isAdvanceButton) {
            synchronized (BrailleManager.this) {
                BrailleBuffer surface = currentSurface;
                if (isConnected() && surface != null && surface.cursorIndex < surface.segmentStarts.size() - 1) {
                    surface.cursorIndex++;
                    surface.updateSelection();
                    didAnything = true;
                }
            }
        } else {
            synchronized (BrailleManager.this) {
                BrailleBuffer surface = currentSurface;
                if (isConnected() && surface != null && surface.cursorIndex > 0) {
                    surface.cursorIndex--;
                    surface.updateSelection();
                    didAnything = true;
                }
            }
        }

        if (didAnything) {
            this.refresh();
        } else if (brailleCursor != null) {
            inputService.userInteraction(InputSource.BrailleDisplay);
            BrailleFocusState kindleNavigator = this.kindleNavigator;
            if (kindleNavigator != null) {
                AccessibilityControl targetNode = brailleCursor.focusNode;
                // While a page turn is in progress the pan is consumed here.
                if (BrailleFocusState.pendingFocus) {
                    return;
                }

                boolean isKindleNode = BrailleFocusState.isVirtualViewEmpty(targetNode);
                NavigationCursor kindleCursor = kindleNavigator.tree;
                // The labeled block breaks out, leaving only the cursor move below, when the node
                // already sits at the matching end of the page tree or when its neighbour is not
                // accepted by isVirtualViewEmpty. Otherwise the static pendingFocus flag is set,
                // the direction is recorded and the target is focused through the helper's tree;
                // later pans return early until the flag is cleared.
                startPan: {
                    if (isKindleNode) {
                        if (isAdvanceButton && kindleCursor.findActiveControl() == targetNode
                                || !isAdvanceButton && ControlTraversal.getPreviousFocusable(kindleCursor.findLastControl(), false) == targetNode) {
                            break startPan;
                        }
                        if (!isAdvanceButton) {
                            targetNode = ControlTraversal.getNextFocusable(targetNode, null, false);
                        }
                    } else {
                        if (isAdvanceButton) {
                            targetNode = ControlTraversal.getNextFocusable(targetNode, null, false);
                        } else {
                            targetNode = ControlTraversal.getPreviousFocusable(targetNode, false);
                        }
                        if (!BrailleFocusState.isVirtualViewEmpty(targetNode)) {
                            break startPan;
                        }
                    }

                    if (targetNode != null && !BrailleFocusState.pendingFocus) {
                        BrailleFocusState.pendingFocus = true;
                        kindleNavigator.pendingChange = isAdvanceButton;
                        kindleNavigator.focusMode = 2;
                        kindleNavigator.active = true;
                        if (targetNode == kindleCursor.currentControl) {
                            kindleNavigator.onNodeFocused(targetNode);
                        } else {
                            kindleCursor.moveToControl(targetNode);
                        }
                    }
                }
            }

            // Runs whether or not the page helper took part, since the navigator itself must still
            // move.
            BrailleNavigator cursor = this.brailleCursor;
            if (isAdvanceButton) {
                cursor.moveNext();
            } else {
                cursor.movePrevious();
            }

            AnalyticsCounter.countEvent(isAdvanceButton ? "BrailleAdvance" : "BrailleBackAdvance");
        }
    }

    @Override
    public synchronized void onPowerOff(BrailleDisplay brailleDisplay, int reason) {
        if (display == brailleDisplay) {
            requestDisconnect(null);
        }
    }

    @Override
    public void onPreferenceChanged(@NonNull String key, @Nullable String options) {
        if ("pref_toggle_braille_focus_indicator".equals(key)) {
            focusIndicatorEnabled = preferences.getBoolean("pref_toggle_braille_focus_indicator", true);
            if (brailleCursor != null) {
                brailleCursor.updateHighlight();
                brailleCursor.brailleManager.refresh();
            }
        } else if ("preferredBrailleTable".equals(key)) {
            String defaultTable = context.getString(R.string.default_braille_table);
            preferences.putString("currentBrailleTable", preferences.getStringOrDefault("preferredBrailleTable", defaultTable));
        } else if ("currentBrailleTable".equals(key)) {
            applyBrailleTable(this.preferences);
        } else if ("pref_toggle_full_mute".equals(key)) {
            showTextOnDisplay(context.getString(preferences.getBoolean("pref_toggle_full_mute", false) ? R.string.mute_on : R.string.mute_off));
        }
    }

    @Override
    public void onScreenCurtainToggled(boolean state) {
        int id = state ? R.string.screen_curtain_enabled : R.string.screen_curtain_disabled;
        showTextOnDisplay(context.getString(id));
    }

    @Override
    public void onScreenOff() {
        if (SystemUtils.isFireTablet()) {
            requestDisconnect(null);
        }
    }

    @Override
    public void onScreenOn() {
        if (!SystemUtils.isFireTablet()) {
            return;
        }

        synchronized (this) {
            int state = connectionState;
            if (state != 5 && state != 4) {
                pendingDevices = BluetoothDevices.getDevicesPreferringAddress(preferences.getString("lastConnectedBluetoothAddress"));
                handler.removeMessages(0);
                if (!pendingDevices.isEmpty()) {
                    connectionState = 4;
                    display = BluetoothDevices.createDriver((BluetoothDevice) pendingDevices.remove(0));
                    handler.sendEmptyMessage(0);
                } else {
                    disableMuteIfDisconnected();
                }
            }
        }
    }

    @Override
    public void onTextChanged(BrailleInput input) {
        if (focusedControl != null && inputSession != null) {
            Bundle args = new Bundle();
            args.putCharSequence("ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE", inputSession.getText());
            if (!focusedControl.performAction(2097152, args)) {
                Log.e("BrailleManager", "Unable to commit text");
            }
        }
    }

    @Override
    public void onTextChanged(AccessibilityControl control, CharSequence oldText, CharSequence newText, int start, int addCount, int removeCount) {
    }

    @Override
    public void onTextSelectionChanged(AccessibilityControl control, int selectionStart, int selectionEnd) {
    }

    @Override
    public void onTouchInteractionEnd() {
    }

    @Override
    public void onTouchInteractionStart() {
    }

    @Override
    public void onWindowContentChanged(@NonNull AccessibilityControl windowRoot, @NonNull AccessibilityEvent event) {
        BrailleFocusState kindleNavigator = this.kindleNavigator;
        if (kindleNavigator != null) {
            kindleNavigator.onNodeChildChanged(windowRoot);
        }
    }

    /**
     * firstAttempt selects state 2, otherwise state 3. If the bond cannot be started, the state
     * becomes 7.
     */
    public final void pairDevice(@NonNull final BluetoothDevice device, boolean firstAttempt) {
        connectionState = firstAttempt ? 2 : 3;

        // createBond returns false when pairing cannot even start, and the state then moves to 7
        // so later bond broadcasts are ignored.
        if (!device.createBond()) {
            Log.e("BrailleManager", "Unable to initiate pairing with Bluetooth device: " + device);
            connectionState = 7;
        }
    }

    /**
     * Copies the field's text and selection into the session; focusedControl and inputSession must
     * both be set. When the field reports no selection at all (-1 and -1), the session gets empty
     * text with caret 0, and a non-empty field's text is translated into pendingText instead.
     */
    public final void syncInputSessionText() {
        CharSequence text = focusedControl.getText();
        int selectionStart = focusedControl.getTextSelectionStart();
        int selectionEnd = focusedControl.getTextSelectionEnd();
        if (selectionStart == -1 && selectionEnd == -1) {
            BrailleInput inputSession = this.inputSession;
            synchronized (inputSession) {
                if (!TextUtils.isEmpty(text) && inputSession.manager != null) {
                    String table = inputSession.getTableName();
                    if (table != null) {
                        IBrailleTranslator translator = inputSession.manager.getBrailleTranslator();
                        if (translator != null) {
                            // pendingText is cleared before translating, so a failed or empty
                            // translation leaves it empty rather than holding the previous field's
                            // dots.
                            inputSession.pendingText.setLength(0);
                            try {
                                BrailleTranslationResult result = translator.translate(table, text.toString(), 0);
                                if (result != null) {
                                    String dots = translator.charToDots(table, result.outputText);
                                    if (dots != null) {
                                        inputSession.pendingText.append(dots);
                                    }
                                }
                            } catch (RemoteException e) {
                                // Leave the pending text empty when translation fails.
                            }
                        }
                    }
                }

                text = "";
                selectionStart = 0;
                selectionEnd = 0;
            }
        }

        this.inputSession.updateText(text, selectionStart, selectionEnd);
    }

    /**
     * null is stored as an empty string so the preference always holds a string.
     */
    public final synchronized void storeLastTriedName(@Nullable String candidateName) {
        String name = candidateName == null ? "" : candidateName;
        this.preferences.putString("pref_connected_braille_display_name", name);
    }

    public void refresh() {
        this.refresh(true);
    }

    /**
     * Rebuilds the current surface's dots, segment starts and highlights, then writes the segment
     * at the cursor into cellBuffer and sends it when toBrailleDisplay is true. The surface and
     * display are captured under the lock, but layout happens outside it. Nothing happens while
     * disconnected or with no current surface.
     */
    public void refresh(boolean toBrailleDisplay) {
        BrailleBuffer surface;
        BrailleDisplay display;
        synchronized (BrailleManager.this) {
            if (!isConnected() || currentSurface == null) {
                return;
            }
            surface = currentSurface;
            display = this.display;
        }

        int cellCount = display.protocol.cellCount;
        surface.text.setLength(0);
        surface.objectStarts.clear();

        int pos = 0;

        for (BrailleObject object : (ArrayList<BrailleObject>) surface.objects) {
            // A start is recorded even for objects with no dots, so objectStarts keeps one entry
            // per object, and an empty object shares its start with the next one.
            surface.objectStarts.add(Integer.valueOf(pos));
            String dots = object.getDots();
            if (dots == null) {
                continue;
            }
            surface.text.append(dots);
            pos += dots.length();
        }

        int bufferLength = surface.text.length();
        surface.segmentStarts.clear();
        pos = 0;

        // Example with 10 cells, 25 cells of text and the only early blank at 7: the scan from 10
        // stops at 7 and the next segment starts at 8. With no blank from 9 to 18 it cuts hard at
        // 18, and 28 is past the end, giving starts [0, 8, 18]. A blank exactly at pos plus the
        // cell count also counts, and the cell after it starts the next segment.
        while (pos < bufferLength) {
            surface.segmentStarts.add(Integer.valueOf(pos));
            int breakIndex = pos + cellCount;

            if (breakIndex >= bufferLength) {
                break;
            }

            int breakPoint = breakIndex;

            // Break the line at the last blank braille cell (U+2800) that fits.
            while (surface.text.codePointAt(breakPoint) != 10240 && breakPoint > pos) {
                --breakPoint;
            }

            if (breakPoint > pos) {
                pos = breakPoint + 1;
            } else {
                pos = breakIndex;
            }
        }

        // The text may have shrunk, so a cursor pointing past the last segment goes back to the
        // first one before the selection is recomputed from the new segmentStarts.
        if (surface.cursorIndex >= surface.segmentStarts.size()) {
            surface.cursorIndex = 0;
        }

        surface.updateSelection();

        for (BrailleBuffer.BufferUpdate update : (ArrayList<BrailleBuffer.BufferUpdate>) surface.updates) {
            // An update whose range was reset to -1 is placed again from its objects' offsets,
            // where an index of -1 means the end of that object. The original cells are saved and
            // a copy with dots 7 and 8 is built, for example U+2801 becomes U+28C1. A range that
            // falls outside the text stays at -1 and is retried on the next refresh.
            if (update.replaceStart == -1 && update.replaceEnd == -1) {
                boolean updateIsResolved = false;
                if (update.startObject != null && update.endObject != null) {
                    BrailleBuffer owner = update.owner;
                    if (update.startIndex == -1) {
                        update.replaceStart = BrailleBuffer.getObjectEnd(owner, update.startObject);
                    } else {
                        int startObjectOffset = owner.getOffset(update.startObject);
                        update.replaceStart = update.startObject.getBrailleOffset(update.startIndex) + startObjectOffset;
                    }

                    if (update.endIndex == -1) {
                        update.replaceEnd = BrailleBuffer.getObjectEnd(owner, update.endObject);
                    } else {
                        int endObjectOffset = owner.getOffset(update.endObject);
                        update.replaceEnd = update.endObject.getBrailleOffset(update.endIndex) + endObjectOffset;
                    }

                    int replaceStart = update.replaceStart;
                    int replaceEnd = update.replaceEnd;
                    if (replaceStart >= 0 && replaceEnd >= 0) {
                        StringBuilder ownerText = owner.text;
                        CharSequence before;
                        if (replaceStart < ownerText.length() && replaceEnd <= ownerText.length()) {
                            before = ownerText.subSequence(replaceStart, replaceEnd);
                        } else {
                            before = null;
                        }

                        if (before != null) {
                            update.pendingStartText.setLength(0);
                            update.pendingText.setLength(0);
                            update.pendingStartText.append(before);
                            // Add dots 7 and 8 to every cell of the copy.
                            for (int readIndex = 0; readIndex < update.pendingStartText.length(); ++readIndex) {
                                update.pendingText.appendCodePoint(update.pendingStartText.codePointAt(readIndex) | 192);
                            }

                            updateIsResolved = true;
                        } else {
                            update.replaceEnd = -1;
                            update.replaceStart = -1;
                        }
                    } else {
                        update.replaceEnd = -1;
                        update.replaceStart = -1;
                    }
                }

                if (!updateIsResolved) {
                    continue;
                }
            }

            // Dirty updates commit their pending text; clean ones put the saved original cells
            // back in place.
            if (update.dirty) {
                update.commit();
                continue;
            }

            update.dirty = false;

            if (update.replaceStart >= 0) {
                if (update.replaceEnd < 0) {
                    continue;
                }

                String originalText = update.pendingStartText.toString();
                update.owner.text.replace(update.replaceStart, update.replaceEnd, originalText);
            }
        }

        if (toBrailleDisplay) {
            String cellText;
            // A selection outside the text yields an empty chunk and nothing is written, so the
            // display keeps what it last showed.
            if (surface.selectionStart < 0 || surface.selectionEnd < 0 || surface.text.length() <= surface.selectionStart || surface.text.length() < surface.selectionEnd) {
                if (BrailleBuffer.debugEnabled) {
                    Log.w("BrailleSurface", "Bad chunk mDots.length=" + surface.text.length() + " start:" + surface.selectionStart + " end:" + surface.selectionEnd, new Throwable("stack crawl"));
                }

                cellText = "";
            } else {
                cellText = surface.text.substring(surface.selectionStart, surface.selectionEnd);
            }

            if (cellText.isEmpty()) {
                return;
            }

            synchronized (BrailleManager.this) {
                int length = cellText.length();

                for (int index = 0; index < this.cellBuffer.length; ++index) {
                    if (index < length) {
                        // Braille patterns occupy U+2800 to U+28FF, so the low byte of each code
                        // point is its dot mask; cells beyond the chunk are blanked.
                        this.cellBuffer[index] = (byte) (cellText.codePointAt(index) & 255);
                    } else {
                        this.cellBuffer[index] = 0;
                    }
                }

                // Without locale support the layout is still computed but nothing is sent to the
                // hardware.
                if (this.brailleSupported) {
                    display.writeDots(this.cellBuffer);
                }
            }
        }
    }

    /**
     * Mute is only turned off, never on, and only when no display is connected.
     */
    public final synchronized void disableMuteIfDisconnected() {
        if (preferences.getBoolean("pref_toggle_full_mute", false) && !isConnected()) {
            preferences.putBoolean("pref_toggle_full_mute", false);
        }
    }

    /**
     * An old display is torn down first, which also runs any pending action, and the new one is
     * stored before initDisplay reads display.protocol. Both steps run while holding the manager's
     * lock.
     */
    public synchronized void setDisplay(@Nullable BrailleDisplay newDisplay) {
        BrailleDisplay oldDisplay = display;
        if (oldDisplay != null) {
            onDisplayDisconnected(oldDisplay);
        }
        display = newDisplay;
        if (newDisplay != null) {
            initDisplay();
        }
    }

    /**
     * Reverses init: the listeners are removed and the receiver is unregistered once, which drops
     * both of its filter registrations, before the display is asked to disconnect.
     */
    public void shutdown() {
        screenStateWatcher.listeners.remove(this);
        inputService.removeEventCallback(this);
        configChangeReceiver.listeners.remove(this);
        context.unregisterReceiver(receiver);
        requestDisconnect(null);
    }

    /**
     * Parallel lists where the same index describes one match: the control whose label matched,
     * the match's offset in the label and the query length. searchControlLabels fills a single
     * entry and later reads it back with getFirst.
     */
    public static final class SearchMatch {
        public String searchText;
        public final LinkedList<AccessibilityControl> controls = new LinkedList<>();
        public final LinkedList<Integer> offsets = new LinkedList<>();
        public final LinkedList<Integer> lengths = new LinkedList<>();
    }
}
