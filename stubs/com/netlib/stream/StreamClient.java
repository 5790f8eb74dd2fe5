/*
 * Stand-in for the stream library's client (not served by any registry). It connects over TCP to
 * a stream server; each message either way is a 4-byte big-endian length followed by that many
 * bytes (Message.toBytes()). The server's first message opens the stream; from then on the client
 * is ready. Every received message goes to the frame listener; messages that arrive before one is
 * set are kept and handed over, in order, when it is set.
 */
package com.netlib.stream;

import com.netlib.stream.msg.Message;
import com.netlib.stream.msg.MsgKeyFrameRequest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class StreamClient {

    /** The connection could not be made. */
    public static final int ERROR_CONNECT = 1;

    private static final int CONNECT_TIMEOUT = 5000;

    private final String host;
    private final int port;
    private final String address;
    private final List<byte[]> held = new ArrayList<>();
    private volatile StreamListener statusListener;
    private DataCallback frameListener;
    private Socket socket;
    private DataOutputStream out;
    private volatile boolean ready;
    private volatile boolean closed;

    public StreamClient(String host, int port) {
        this.host = host;
        this.port = port;
        this.address = host + ":" + port;
    }

    public void setStatusListener(StreamListener listener) {
        statusListener = listener;
    }

    public synchronized void setFrameListener(DataCallback callback) {
        frameListener = callback;
        if (callback != null) {
            for (byte[] data : held) {
                callback.onData(address, data, 0, data.length);
            }
            held.clear();
        }
    }

    /**
     * Connects, blocking until the connection is open or has failed, then reads on a daemon thread.
     */
    public void connect() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            synchronized (this) {
                socket = s;
                out = new DataOutputStream(s.getOutputStream());
            }
        } catch (SocketTimeoutException e) {
            closeQuietly(s);
            StreamListener listener = statusListener;
            if (listener != null) {
                listener.onTimeout(address);
            }
            return;
        } catch (IOException e) {
            closeQuietly(s);
            StreamListener listener = statusListener;
            if (listener != null) {
                listener.onError(address, ERROR_CONNECT);
            }
            return;
        }
        StreamListener listener = statusListener;
        if (listener != null) {
            listener.onStatus(address);
        }
        Thread reader = new Thread("StreamClient " + address) {
            @Override
            public void run() {
                readLoop(s);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public void requestKeyFrame() {
        send(new MsgKeyFrameRequest());
    }

    public boolean isReady() {
        return ready && !closed;
    }

    public void close() {
        closed = true;
        ready = false;
        synchronized (this) {
            if (socket != null) {
                closeQuietly(socket);
            }
            held.clear();
        }
    }

    private synchronized void send(Message message) {
        if (out == null || closed) {
            return;
        }
        byte[] bytes = message.toBytes();
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the reader reports the broken connection
        }
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (!closed) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                deliver(data);
                ready = true;
            }
        } catch (IOException e) {
            // end of the stream or a broken connection
        }
        if (!closed) {
            ready = false;
            closeQuietly(s);
            StreamListener listener = statusListener;
            if (listener != null) {
                listener.onConnectionLost();
            }
        }
    }

    private synchronized void deliver(byte[] data) {
        if (closed) {
            return;
        }
        if (frameListener != null) {
            frameListener.onData(address, data, 0, data.length);
        } else {
            held.add(data);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
