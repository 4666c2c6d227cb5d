/*
 * Stands in for a braille display at the far end of the Bluetooth serial link: a HumanWare
 * (Brailliant) display, which the app drives through braille.HumanwareProtocol. It is a device,
 * so it is not part of the app; tests connect it to the socket streams of Robolectric's Bluetooth
 * shadows. Frames both ways are ESC, command, payload length, payload. It answers the init
 * request (0x01) with its cell count and the keep-awake request (0x0F), keeps the cells written
 * (0x02), and sends key presses and releases (0x05, 0x06): braille keys 2 to 10, the thumb and
 * other keys below 80, routing keys from 80.
 */
package device.braille;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This thread is the display's only writer to the host, so the host's reads fail once it ends,
 * as they do when a real display goes away. It ends when the host closes the link or on
 * {@link #powerOff()}.
 */
public final class HumanwareDisplay extends Thread {
    private static final byte[] END = new byte[0];

    public final int cellCount;
    private final InputStream fromHost;
    private final OutputStream toHost;
    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private byte[] cells;
    private int writes;

    public HumanwareDisplay(int cellCount, InputStream fromHost, OutputStream toHost) {
        this.cellCount = cellCount;
        this.fromHost = fromHost;
        this.toHost = toHost;
        this.cells = new byte[cellCount];
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        super.start();
        Thread reader = new Thread(this::readHost);
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void run() {
        try {
            for (byte[] frame = outgoing.take(); frame != END; frame = outgoing.take()) {
                toHost.write(frame);
                toHost.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The host closed the link.
        }
    }

    private void readHost() {
        try {
            while (true) {
                if (readByte() != 0x1B) {
                    continue;
                }
                int command = readByte();
                byte[] payload = new byte[readByte()];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = (byte) readByte();
                }
                switch (command) {
                    case 0x00:
                        // Init: status 0 is success; the last byte is the cell count.
                        send(new byte[] { 0x1B, 0x01, 3, 0, 0, (byte) cellCount });
                        break;
                    case 0x02:
                        synchronized (this) {
                            cells = payload;
                            writes++;
                            notifyAll();
                        }
                        break;
                    case 0x0E:
                        // Keep awake
                        send(new byte[] { 0x1B, 0x0F, 0 });
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // The host closed the link.
        }
        powerOff();
    }

    private int readByte() throws IOException {
        int b = fromHost.read();
        if (b < 0) {
            throw new IOException("closed");
        }
        return b;
    }

    private void send(byte[] frame) {
        outgoing.add(frame);
    }

    /** Ends the link from the display's side. */
    public void powerOff() {
        outgoing.add(END);
    }

    /** Presses the given keys together and then releases them. */
    public void press(int... keys) {
        for (int key : keys) {
            send(new byte[] { 0x1B, 0x05, 1, (byte) key });
        }
        for (int key : keys) {
            send(new byte[] { 0x1B, 0x06, 1, (byte) key });
        }
    }

    /** Types a chord of braille dots (1 to 8; 9 is the space key). */
    public void chord(int... dots) {
        int[] keys = new int[dots.length];
        for (int i = 0; i < dots.length; i++) {
            keys[i] = dots[i] + 1;
        }
        press(keys);
    }

    /** Presses the routing key over the given cell. */
    public void route(int cell) {
        press(80 + cell);
    }
    /** The cells last written to the display. */
    public synchronized byte[] cells() {
        return cells.clone();
    }

    /** How many times the host has written the cells. */
    public synchronized int writes() {
        return writes;
    }

    /** Waits up to the given time for more than the given number of cell writes. */
    public synchronized boolean awaitWrites(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (writes <= count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return writes > count;
    }
}
