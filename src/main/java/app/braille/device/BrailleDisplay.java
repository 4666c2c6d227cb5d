/*
 * Base for the Bluetooth braille displays. It owns a protocol object, receives routing and button
 * events from it as its ButtonListener, and forwards them to one optional BrailleDisplayListener.
 * Routing keys are told apart as short or long presses with a Handler: a key-down schedules a
 * delayed message keyed by the cell index, a release before it fires is a short press, and a fired
 * message is a long press. Output goes the other way, through writeDots to the protocol.
 */
package app.braille.device;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.AnalyticsCounter;
import app.dialogs.BuildUtils;
import braille.BrailleProtocol;

public abstract class BrailleDisplay implements BrailleProtocol.ButtonListener, Handler.Callback {

  public static final boolean DEBUG = BuildUtils.isDevBuild;

  public BluetoothDevice device;

  public final @Nullable BrailleProtocol protocol;

  public @Nullable BrailleDisplayListener listener;

  /**
   * Handler(Callback) binds to the looper of the thread that constructs the display, so long-press
   * messages reach handleMessage on that thread.
   */
  public final @NonNull Handler handler = new Handler(this);

  public BrailleDisplay(@Nullable BrailleProtocol protocol) {
    this.protocol = protocol;
    // Registers this display as the protocol's button listener before the subclass constructors
    // shown here wire up the transport.
    protocol.listener = this;
  }

  public @Nullable String getPin() {
    return null;
  }

  public interface BrailleDisplayListener {

    void onPowerOff(BrailleDisplay display, int reason);

    void onBrailleKeysPressed(int dotBits);

    void onDisplayInitialized(BrailleDisplay display, boolean done);

    void onPanDisplay(BrailleDisplay display, boolean forward);

    void onCursorButtonPressed(BrailleDisplay display, int index);

    void onCursorButtonLongPressed(BrailleDisplay display, int index);

    void onDisplayDisconnected(BrailleDisplay display);
  }

  public final void notifyBrailleKeysPressed(int dotBits) {
    final BrailleDisplayListener listener = this.listener;
    if (listener != null) {
      listener.onBrailleKeysPressed(dotBits);
    }
  }

  /** Notify whether display has initiatlized. */
  public final void notifyDisplayInitialized(boolean done) {
    final BrailleDisplayListener listener = this.listener;
    if (listener != null) {
      listener.onDisplayInitialized(this, done);
    }
  }

  @Override
  public void onRouting(int index, boolean down) {
    final Handler handler = this.handler;
    // A pending message means the key went down less than 500 ms ago, so a release counts as a
    // short press. Example: down at 0 ms and up at 200 ms gives onCursorButtonPressed. Up at 700
    // ms gives only the long press that fired at 500 ms.
    if (handler.hasMessages(index)) {
      if (!down) {
        final BrailleDisplayListener listener = this.listener;
        if (listener != null) {
          listener.onCursorButtonPressed(this, index);
        }
      }
    }
    // Cancels any pending long press for this index. A release or a repeated key-down therefore
    // restarts the timer instead of stacking messages.
    handler.removeMessages(index);
    if (down) {
      handler.sendEmptyMessageDelayed(index, 500);
    }
  }

  public final void writeDots(@NonNull byte[] output) {
    if (DEBUG) {
      StringBuilder sb = new StringBuilder();
      for (byte b : output) {
        sb.appendCodePoint(0x2800 | (int) b & 0xff);
      }
    }
    protocol.write(output);
    // Adds the number of cells written to a running analytics total.
    AnalyticsCounter.count += output.length;
  }

  @Override
  public final boolean handleMessage(final @NonNull Message msg) {
    // msg.what carries the routing index set in onRouting. Returning true marks the message as
    // handled.
    final int index = msg.what;
    final BrailleDisplayListener listener = this.listener;
    if (listener != null) {
      listener.onCursorButtonLongPressed(this, index);
    }
    return true;
  }
}
