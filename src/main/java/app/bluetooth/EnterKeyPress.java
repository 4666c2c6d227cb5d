/*
 * Injects one Enter key press, down then up, and blocks until it is handled.
 */
package app.bluetooth;

import android.app.Instrumentation;
import android.view.KeyEvent;

public final class EnterKeyPress implements Runnable {
    @Override
    public void run() {
        Instrumentation instr = new Instrumentation();
        instr.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
    }
}
