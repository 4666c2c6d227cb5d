/*
 * Base for display protocols: it holds the transport that delivers packets and carries writes, the
 * listener for key and routing events, and the cell count each subclass learns. setConnected
 * passes a connection to the subclass's onConnected and a loss to the display.
 */
package braille;

import androidx.annotation.NonNull;

import app.bluetooth.BrailleTransport;
import app.braille.device.BrailleDisplay;

public abstract class BrailleProtocol implements BrailleTransport.PacketListener {
    public BrailleTransport transport;
    /**
     * Cast to BrailleDisplay wherever it is used in this class, so any other implementation fails
     * at those casts.
     */
    public ButtonListener listener;

    public int cellCount;

    public abstract void onConnected();

    public boolean isConnected() {
        // Transport state 3 means it is running
        return transport != null && transport.state == 3;
    }

    public void setConnected(@NonNull Boolean connected) {
        if (connected) {
            onConnected();
        } else if (listener != null) {
            ((BrailleDisplay) listener).notifyDisplayInitialized(false);
        }
    }

    public void stop() {
        if (isConnected()) {
            transport.stop();
        } else if (listener != null && ((BrailleDisplay) listener).listener != null) {
            // No reader thread runs yet to report the disconnection, so it is reported here.
            BrailleDisplay display = (BrailleDisplay) listener;
            display.listener.onDisplayDisconnected(display);
        }
    }

    public abstract void write(byte[] data);

    public interface ButtonListener {
        void onButton(int key, boolean isPressed);
        void onRouting(int location, boolean isPressed);
    }
}
