/*
 * Shuts down a Bluetooth braille transport: stop() asks the writer thread to quit, waits for both
 * I/O threads, then closes the socket the writer opened.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;

public final class BluetoothTransport extends BrailleTransport {

    @Nullable
    public BluetoothSocket socket;
    public final BluetoothDevice device;

    public BluetoothTransport(BluetoothDevice device) {
        this.device = device;
        this.socket = null;
    }

    @Override
    public void stop() {
        // Stopping is only valid while connecting or running.
        if (state != STATE_RUNNING && state != STATE_CONNECTING) {
            throw new RuntimeException("Can't stop a transport that is not running: state is " + state);
        }

        // Tell the writer to stop.
        state = STATE_STOPPING;
        // On CMD_STOP the writer's handler ends its looper and closes both streams, which also
        // ends the reader's read loop so the joins below can return.
        writerThread.transport.workerHandler.sendEmptyMessage(CMD_STOP);
        try {
            writerThread.join(); // Join causes it to wait.
            if (readerThread != null) {
                readerThread.join();
                readerThread = null;
            }
        } catch (InterruptedException e) {
        }

        // An interrupted join is swallowed, so the state still reaches STOPPED and the socket is
        // still closed.
        state = STATE_STOPPED;
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("BT", "Error closing socket: " + e);
        }
    }


}
