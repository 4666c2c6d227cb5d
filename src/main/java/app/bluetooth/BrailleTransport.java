/*
 * Moves bytes between a braille display and its protocol through a fixed pool of 128 packets of
 * 1024 bytes. A writer thread opens the connection, runs its own looper to drain writeQueue onto
 * the output stream, and starts a reader thread that fills packets from the input stream into
 * readQueue. The handler bound to the constructing thread's looper drains readQueue into
 * packetListener and tracks connection state from the messages both threads post. Every packet
 * comes from readPool and goes back to it after use, for reads and writes alike.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import braille.BrailleProtocol;

import app.braille.device.BrailleDisplay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class BrailleTransport implements Handler.Callback {

    private static final String TAG = "BrailleTransport";

    /* These are the states for the transport. */
    public static final int STATE_STOPPED = 0;
    /**
     * In this code state becomes RUNNING on CMD_CONNECTED and STOPPED on CMD_FAILED or
     * CMD_DISCONNECTED; the subclass's stop() passes through STOPPING.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_STOPPING = 2;
    public static final int STATE_RUNNING = 3;

    // Command constants
    public static final int CMD_WRITE = 0;
    /**
     * Shares the value 1 with CMD_CONNECTED without clashing, because CMD_STOP is only sent to
     * workerHandler and CMD_CONNECTED only to handler; CMD_WRITE likewise means outbound data to
     * the worker but inbound data to handler.
     */
    public static final int CMD_STOP = 1;
    public static final int CMD_CONNECTED = 1;
    public static final int CMD_FAILED = 2;
    public static final int CMD_DISCONNECTED = 3;

    /**
     * Fixed 1024-byte buffer; length counts the valid bytes from index 0 and is overwritten by
     * each read or write that reuses the packet.
     */
    public static final class Packet {
        public final byte[] data;
        public int length;

        public Packet() {
            data = new byte[1024];
            length = 0;
        }
    }

    @NonNull
    public final Handler handler;

    // Listeners for incoming packets (typically the protocol).
    public interface PacketListener {
        void onPacket(Packet packet);
    }

    // Listener used to respond to incoming packets.
    public PacketListener packetListener;

    // Threads for reading and writing data
    public static final class ReadThread extends Thread {

        public final BrailleTransport transport;
        public final Handler handler;

        public ReadThread(BrailleTransport transport, Handler handler) {
            this.transport = transport;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Loops until inputStream is nulled or a read throws; each read blocks and fills at
            // most 1024 bytes.
            while (transport.inputStream != null) {
                // Read bytes from input and enqueue them for processing.
                Packet packet = transport.readPool.poll();
                // An empty pool means all 128 packets are queued or in use, so this waits for
                // returns instead of dropping input.
                while (packet == null) {
                    Log.w(TAG, "No packets left in packet pool, retrying in 500 ms");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    packet = transport.readPool.poll();
                }
                try {
                    packet.length = transport.inputStream.read(packet.data);
                } catch (IOException e) {
                    // A failed read ends this thread and reports the loss to the transport's
                    // handler.
                    handler.sendEmptyMessage(CMD_DISCONNECTED);
                    return;
                }
                transport.readQueue.add(packet);
                // Drops any pending notice before posting one, so a burst of reads yields one
                // drain pass rather than a message per packet.
                handler.removeMessages(CMD_WRITE);
                handler.sendEmptyMessage(CMD_WRITE);
            }
        }
    }

    public static final class WriteThread extends Thread implements Handler.Callback {

        public final BrailleTransport transport;
        public final Handler handler;

        public WriteThread(BrailleTransport transport, Handler handler) {
            this.transport = transport;
            this.handler = handler;
        }

        @Override
        public void run() {
            // The looper must exist before the worker Handler is created below on this thread.
            Looper.prepare();

            // Open the port.
            BluetoothTransport bluetoothTransport = (BluetoothTransport) transport;
            boolean connected;
            try {
                // Serial Port Profile UUID.
                bluetoothTransport.socket = bluetoothTransport.device.createRfcommSocketToServiceRecord(
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                bluetoothTransport.socket.connect();
                bluetoothTransport.inputStream = bluetoothTransport.socket.getInputStream();
                bluetoothTransport.outputStream = bluetoothTransport.socket.getOutputStream();
                connected = true;
            } catch (Exception e) {
                Log.e("BT", "Error connecting to Bluetooth socket: " + e);
                connected = false;
                if (bluetoothTransport.socket != null) {
                    try {
                        bluetoothTransport.socket.close();
                    } catch (IOException closeError) {
                        /* Ignore */
                    }
                }
            }
            // On failure the thread ends without a looper or worker handler, and the transport's
            // handler resets state and thread references.
            if (!connected) {
                handler.sendEmptyMessage(CMD_FAILED);
                return;
            }
            // workerHandler is set before CMD_CONNECTED is posted, so writes made once the
            // transport is running reach this looper; earlier writes only queue until the next
            // signal.
            transport.workerHandler = new Handler(this);
            handler.sendEmptyMessage(CMD_CONNECTED);
            if (transport.inputStream != null) {
                transport.readerThread = new ReadThread(transport, handler);
                transport.readerThread.start();
            }
            Looper.loop();
        }

        // This happens on the worker thread.
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Write everything from the queue. Any time we call this, we're processing all
            // of the queued bytes, so don't bother checking msg.what.
            while (!transport.writeQueue.isEmpty()) {
                // Each written packet returns to the shared pool; on a write error the loop stops
                // and reports the disconnect.
                Packet packet = transport.writeQueue.remove();
                try {
                    if (transport.outputStream != null) transport.outputStream.write(packet.data, 0, packet.length);
                } catch (IOException e) {
                    handler.sendEmptyMessage(CMD_DISCONNECTED);
                    break;
                }
                transport.readPool.add(packet);
            }
            // In order to explicitly stop this code, check the incoming message
            // and close everything up.
            if (msg.what == CMD_STOP) {
                // quitSafely lets messages already due finish, and closing the streams makes the
                // reader's blocked read fail so stop() can join it.
                Looper.myLooper().quitSafely();
                try {
                    transport.outputStream.close();
                } catch (IOException e) {
                    /* Ignore */
                }
                try {
                    if (transport.inputStream != null) {
                        transport.inputStream.close();
                    }
                } catch (IOException e) {
                    /* Ignore */
                }
            }
            return true;
        }
    }

    @Nullable
    public ReadThread readerThread;

    @Nullable
    public WriteThread writerThread;

    public InputStream inputStream;
    public OutputStream outputStream;
    public int state = STATE_STOPPED;

    // Readers, reader pool, and writer queue that manage the streaming I/O of the transport.
    @NonNull
    public final ArrayBlockingQueue<Packet> readPool, readQueue;
    @NonNull
    public final ArrayBlockingQueue<Packet> writeQueue;

    public BrailleTransport() {
        // Queue capacities equal the pool size, so add() never throws for lack of room while only
        // these 128 packets circulate.
        readPool = new ArrayBlockingQueue<>(128);
        readQueue = new ArrayBlockingQueue<>(128);
        writeQueue = new ArrayBlockingQueue<>(128);

        for (int i = 0; i < 128; i++) {
            readPool.add(new Packet());
        }

        // The no-argument Handler binds to the constructing thread's looper, so packets and state
        // messages are handled on that thread.
        handler = new Handler(this);
    }

    public Handler workerHandler;

    public abstract void stop();

    /**
     * Splits data into chunks of at most 1024 bytes, e.g. count 2500 queues 1024, 1024 and 452,
     * then wakes the worker once.
     */
    public final void write(@NonNull byte[] data, int count) {
        int offset = 0;
        while (count > 0) {
            // Get a packet from the pool of packets.
            Packet packet = readPool.poll();
            // Returning here skips the wake-up below, so chunks already queued go out only when
            // the worker next handles a message.
            if (packet == null) {
                Log.e(TAG, "Cannot write to braille display, no packets left in pool!");
                return;
            }
            // Copy data into the packet.
            int length = count <= 1024 ? count : 1024;
            packet.length = length;
            System.arraycopy(data, offset, packet.data, 0, length);
            writeQueue.add(packet);
            // Update the counters.
            offset += packet.length;
            count -= packet.length;
        }
        if (workerHandler != null) {
            workerHandler.removeMessages(CMD_WRITE);
            workerHandler.sendEmptyMessage(CMD_WRITE);
        }
    }

    // Handle commands posted to the transport's handler.
    @Override
    public final boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {

        // Inbound data - handle packets while the queue has them.
        case CMD_WRITE:
            // Each packet goes back to the pool once the listener returns, so a listener must copy
            // any bytes it keeps.
            while (!readQueue.isEmpty()) {
                Packet packet = readQueue.remove();
                // Process the packet - this is typically the protocol handler.
                if (packetListener != null) packetListener.onPacket(packet);
                // Recycle the packet to the pool.
                readPool.add(packet);
            }
            return true;

        case CMD_CONNECTED:
            state = STATE_RUNNING;
            // packetListener is cast to BrailleProtocol here and below, so any listener set must
            // be one.
            if (packetListener != null) {
                ((BrailleProtocol)packetListener).setConnected(true);
            }
            return true;

        case CMD_FAILED:
            state = STATE_STOPPED;
            readerThread = null;
            writerThread = null;
            if (packetListener != null) {
                ((BrailleProtocol)packetListener).setConnected(false);
            }
            return true;

        case CMD_DISCONNECTED:
            // Only a running transport needs stop() to end the writer and close the socket; in
            // every case state and thread references are reset and the display's listener is told.
            if (state == STATE_RUNNING) stop();
            // Close the connection.
            state = STATE_STOPPED;
            readerThread = null;
            writerThread = null;
            if (packetListener != null) {
                BrailleDisplay display = (BrailleDisplay) ((BrailleProtocol)packetListener).listener;
                if (display != null && display.listener != null) {
                    display.listener.onDisplayDisconnected(display);
                }
            }
            return true;

        default:
            Log.e(TAG, "Unknown command on input handler " + msg.what);
        }

        return true;
    }
}
