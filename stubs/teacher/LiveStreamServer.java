/*
 * Stand-in for the teacher console's live-stream server (a program, not a library): broadcasts a
 * recorded H.264 screen stream to the students. Plain Java, no Android.
 *
 * The file is a raw H.264 Annex-B stream (what `ffmpeg ... -c:v libx264 -f h264 out.h264` writes).
 * It is split at its start codes; each VCL NAL unit (types 1-5) together with the non-VCL units
 * just before it (SPS 7, PPS 8, SEI 6, AUD 9) is one frame, start codes included. A frame holding
 * an IDR slice (5) or an SPS (7) is a key frame. The picture size is given (the console's
 * command line); frames are sent at FRAME_RATE per second, the bit rate is the file's average at
 * that rate, and the file plays in a loop.
 *
 * For each client (framing: 4-byte big-endian length + Message.toBytes()) it sends MsgLiveOpen,
 * then MsgLiveData frames starting with a key frame. On a MsgKeyFrameRequest the next frame sent
 * is the latest key frame at or before the current position.
 */
package teacher;

import com.netlib.stream.msg.Message;
import com.netlib.stream.msg.MsgKeyFrameRequest;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveStreamServer {

    public static final int FRAME_RATE = 25;

    private final int port;
    private final File file;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Boolean> keyFrames = new ArrayList<>();
    private final int width;
    private final int height;
    private int bitrate;

    public LiveStreamServer(int port, File file, int width, int height) {
        this.port = port;
        this.file = file;
        this.width = width;
        this.height = height;
    }

    /** Reads the file, listens on the port, and returns at once; clients are served on daemon threads. */
    public void start() throws IOException {
        load(Files.readAllBytes(file.toPath()));
        final ServerSocket server = new ServerSocket(port);
        Thread acceptor = new Thread("live-accept") {
            @Override
            public void run() {
                while (true) {
                    try {
                        serve(server.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("live: " + file + " " + width + "x" + height + ", " + frames.size()
                + " frames, port " + port);
    }

    private void serve(final Socket socket) {
        final AtomicBoolean keyFrameRequested = new AtomicBoolean(false);
        Thread reader = new Thread("live-requests") {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        if (Message.fromBytes(data, 0, data.length) instanceof MsgKeyFrameRequest) {
                            keyFrameRequested.set(true);
                        }
                    }
                } catch (IOException e) {
                    // client gone
                }
            }
        };
        Thread sender = new Thread("live-frames") {
            @Override
            public void run() {
                try {
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    MsgLiveOpen open = new MsgLiveOpen();
                    open.width = width;
                    open.height = height;
                    open.frameRate = FRAME_RATE;
                    open.bitrate = bitrate;
                    send(out, open);
                    int i = keyFrames.indexOf(true);
                    while (true) {
                        if (keyFrameRequested.getAndSet(false)) {
                            while (!keyFrames.get(i)) {
                                i--;
                            }
                        }
                        MsgLiveData data = new MsgLiveData();
                        data.data = frames.get(i);
                        data.dataLength = data.data.length;
                        data.keyFrame = keyFrames.get(i);
                        send(out, data);
                        i = i + 1 < frames.size() ? i + 1 : keyFrames.indexOf(true);
                        Thread.sleep(1000 / FRAME_RATE);
                    }
                } catch (IOException | InterruptedException e) {
                    // client gone
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
        reader.setDaemon(true);
        sender.setDaemon(true);
        reader.start();
        sender.start();
    }

    private static void send(DataOutputStream out, Message message) throws IOException {
        byte[] bytes = message.toBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private void load(byte[] stream) throws IOException {
        // Start offsets of the NAL units (after their start codes) and of their start codes.
        List<int[]> units = new ArrayList<>();
        for (int i = 0; i + 3 <= stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                int codeStart = i > 0 && stream[i - 1] == 0 ? i - 1 : i;
                units.add(new int[]{codeStart, i + 3});
                i += 2;
            }
        }
        int frameStart = -1;
        boolean key = false;
        for (int u = 0; u < units.size(); u++) {
            int start = units.get(u)[1];
            int end = u + 1 < units.size() ? units.get(u + 1)[0] : stream.length;
            if (start >= end) {
                continue;
            }
            int type = stream[start] & 0x1f;
            if (frameStart < 0) {
                frameStart = units.get(u)[0];
            }
            if (type == 7 || type == 5) {
                key = true;
            }
            if (type >= 1 && type <= 5) {
                frames.add(Arrays.copyOfRange(stream, frameStart, end));
                keyFrames.add(key);
                frameStart = -1;
                key = false;
            }
        }
        if (!keyFrames.contains(true)) {
            throw new IOException(file + ": no key frame in the H.264 stream");
        }
        bitrate = (int) ((long) stream.length * 8 * FRAME_RATE / frames.size());
    }
}
