package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.netlib.stream.msg.Message;
import com.rentevio.ik.ClientContext;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.msg.MsgHDDesktopLive;
import com.rentevio.smartclass.student.discovery.PortScanner;
import com.rentevio.smartclass.student.discovery.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import teacher.LiveStreamServer;

/**
 * Robolectric tests for DesktopLiveActivity's live-stream playback and for PortScanner, run over
 * loopback sockets. setUpDevice registers a fake AVC decoder. It records the first byte of every
 * input buffer in decoded and every configured format in formats, or throws when decoderFails is
 * set. play starts a server thread that sends framed messages to each connection and records it in
 * accepted, then builds a player activity and gives it a surface. Tests poll these lists with
 * waitFor, and stopPlayers pauses every collected activity afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopLiveTest {
    // SPS, IDR slice
    private static final byte[] H264 = {0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 5, 7, (byte) 0xe4,
            0, 0, 1, 0x65, (byte) 0x88};
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These lists are filled on codec and server threads while the test thread polls them, hence
     * CopyOnWriteArrayList.
     */
    private final List<Byte> decoded = new CopyOnWriteArrayList<>();
    private final List<MediaFormat> formats = new CopyOnWriteArrayList<>();
    private final List<Socket> accepted = new CopyOnWriteArrayList<>();
    private final List<ActivityController<DesktopLiveActivity>> players = new ArrayList<>();
    /**
     * Written by the test thread and read on the codec's thread, hence volatile.
     */
    private volatile boolean decoderFails;

    @Before
    public void setUpDevice() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Each frame built by frame() carries one byte, so every decoded frame shows up in decoded
        // as its mark value.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(9999, 9999,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (decoderFails) {
                            // Simulates a decoder failure for decoderErrorShowsToastAndReconnects.
                            throw new IllegalStateException();
                        }
                        decoded.add(in.get());
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                    }
                }));
    }

    @After
    public void stopPlayers() {
        for (ActivityController<?> player : players) {
            player.pause();
        }
    }

    @Test
    public void liveCommandPlaysTheStreamAndStopFinishes() throws Exception {
        // Writes the H264 bytes to a temp file. The free port is found by binding port 0 and
        // closing it, so that LiveStreamServer can bind it and serve the file at 320x240.
        File file = File.createTempFile("screen", ".h264");
        Files.write(file.toPath(), H264);
        ServerSocket probe = new ServerSocket(0);
        probe.close();
        new LiveStreamServer(probe.getLocalPort(), file, 320, 240).start();
        // Plays the teacher's console. ClientContext.port points the app at it, and the 10 s
        // timeout makes accept throw instead of hanging if the app never connects.
        ServerSocket console = new ServerSocket(0, 1, LOOPBACK);
        console.setSoTimeout(10000);
        ClientContext.port = console.getLocalPort();
        ServerConfig.getInstance().setServerIp("127.0.0.1").save();
        // Creating the Host and binding the remote service makes the app connect to the console,
        // which accept below picks up.
        Host host = new Host();
        App.bindRemoteService();
        Socket teacher = console.accept();
        MsgHDDesktopLive live = new MsgHDDesktopLive();
        // Action 1 with host and port asks the app to start watching the LiveStreamServer.
        live.action = 1;
        live.host = "127.0.0.1";
        live.port = probe.getLocalPort();
        send(teacher, live);
        // Idles up to 300 rounds until host.pump() returns non-null, then takes the
        // DesktopLiveActivity it started.
        for (int i = 0; host.pump() == null; i++) {
            assertTrue(i < 300);
            idle();
        }
        players.add((ActivityController) host.find(DesktopLiveActivity.class));
        DesktopLiveActivity activity = players.get(0).get();
        // At least three input buffers must reach the decoder before its format is checked.
        waitFor(decoded, 3);
        MediaFormat format = formats.get(0);
        // The configured size must be the 320x240 that LiveStreamServer was started with.
        assertEquals("320x240", format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
        // The same message with action 0 must make the activity finish.
        live.action = 0;
        send(teacher, live);
        for (int i = 0; !activity.isFinishing(); i++) {
            assertTrue(i < 300);
            idle();
        }
        // Closes the console and drops the service connection so that later tests start unbound.
        console.close();
        App.getRemoteService().disconnect();
        App.unbindRemoteService();
    }

    @Test
    public void droppedStreamReconnects() throws Exception {
        // With drop set, the server closes each connection after sending the open message. A
        // second accepted connection shows that the player reconnected.
        play(true, open(30));
        waitFor(accepted, 2);
    }

    @Test
    public void decoderErrorShowsToastAndReconnects() throws Exception {
        decoderFails = true;
        // The key frame reaches the failing decoder. The test expects a second connection and the
        // decoder-error toast.
        play(false, open(30), frame(true, 7));
        waitFor(accepted, 2);
        assertEquals(app.getString(R.string.media_decoder_occur_errors), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void framesBeforeTheFirstKeyFrameAreDropped() throws Exception {
        // Marks 1, 2 and 3, where only 2 is a key frame. The result [2, 3] means the frame before
        // the first key frame was skipped and the later non-key frame was decoded.
        play(false, open(30), frame(false, 1), frame(true, 2), frame(false, 3));
        waitFor(decoded, 2);
        assertEquals("[2, 3]", decoded.toString());
    }

    @Test
    public void inputSizeIsFrameSizeAboveTenFpsElseOneMiB() throws Exception {
        // The second player starts only after the first format arrives, so formats.get(0) belongs
        // to 30 fps and formats.get(1) to 10 fps. The expected maximum input sizes are 1920*1080 =
        // 2073600 and 1024*1024 = 1048576.
        play(false, open(30));
        waitFor(formats, 1);
        play(false, open(10));
        waitFor(formats, 2);
        assertEquals(1920 * 1080 + "/" + 1024 * 1024, formats.get(0).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                + "/" + formats.get(1).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
    }

    @Test
    public void portScannerReportsOnlyHostsThatAnswer() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
        PortScanner scanner = new PortScanner(new String[]{"127.0.0.2", "127.0.0.1"}, server.getLocalPort());
        final List<String> found = new CopyOnWriteArrayList<>();
        scanner.setListener(new PortScanner.ScanListener() {
            @Override
            public void onResult(PortScanner.HostPort hp) {
                found.add(hp.host);
            }
        });
        scanner.start();
        // Joining waits for the scan to end, so found is complete when it is checked.
        scanner.join();
        assertEquals("[127.0.0.1]", found.toString());
    }

    private void play(final boolean drop, final Message... messages) throws IOException {
        // A backlog of 5 lets reconnect attempts queue while an earlier connection is handled.
        final ServerSocket server = new ServerSocket(0, 5, LOOPBACK);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The accept loop ends only when accept or send throws an IOException.
                    while (true) {
                        Socket client = server.accept();
                        accepted.add(client);
                        // Every connection receives the same messages, so a reconnect replays the
                        // open message and the frames.
                        send(client, messages);
                        if (drop) {
                            client.close();
                        }
                    }
                } catch (IOException e) {
                    // test over
                }
            }
        }.start();
        // The host and port extras point the activity at this server.
        surface(Robolectric.buildActivity(DesktopLiveActivity.class, new Intent(app, DesktopLiveActivity.class)
                .putExtra("host", "127.0.0.1").putExtra("port", server.getLocalPort())).setup());
    }

    private DesktopLiveActivity surface(ActivityController<DesktopLiveActivity> controller) {
        players.add(controller);
        // the device's part
        controller.get().surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        });
        return controller.get();
    }

    /**
     * Frames each message as a 4-byte big-endian length followed by its bytes.
     */
    private static void send(Socket socket, Message... messages) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        for (Message message : messages) {
            byte[] bytes = message.toBytes();
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /**
     * Every stream opened here is 1920x1080; only the frame rate varies.
     */
    private static MsgLiveOpen open(int frameRate) {
        MsgLiveOpen msg = new MsgLiveOpen();
        msg.width = 1920;
        msg.height = 1080;
        msg.frameRate = frameRate;
        return msg;
    }

    /**
     * The single payload byte is the mark that the fake decoder records.
     */
    private static MsgLiveData frame(boolean key, int mark) {
        MsgLiveData msg = new MsgLiveData();
        msg.data = new byte[]{(byte) mark};
        msg.dataLength = 1;
        msg.keyFrame = key;
        return msg;
    }

    /**
     * Fails after 300 rounds of idle() if the list has not reached size.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; list.size() < size; i++) {
            assertTrue(i < 300);
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        // Advances the main looper's clock by 100 ms and runs the tasks that are due. The 20 ms
        // real sleep lets socket and codec threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }
}
