/*
 * Injects one down-then-up press of the stored key code when run, blocking the running thread
 * until the event is handled.
 */
package accessibility.tasks;

import android.app.Instrumentation;

public final class KeyPressTask implements Runnable {

    public final int keyCode;

    public KeyPressTask(int keyCode) {
        this.keyCode = keyCode;
    }

    @Override
    public void run() {
        Instrumentation instr = new Instrumentation();
        instr.sendKeyDownUpSync(keyCode);
    }
}
