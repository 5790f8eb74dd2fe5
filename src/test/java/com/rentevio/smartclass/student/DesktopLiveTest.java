package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import teacher.LiveStreamServer;

@RunWith(RobolectricTestRunner.class)
public class DesktopLiveTest {
    // A 320x240 baseline stream: SPS, PPS, an IDR slice and a P slice.
    private static final byte[] H264 = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 5, 7, (byte) 0xe4,
            0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0,
            0, 0, 0, 1, 0x41, (byte) 0x9a, 0};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private final List<MediaFormat> formats = new CopyOnWriteArrayList<>();
    private final List<ActivityController<DesktopLiveActivity>> players = new ArrayList<>();
    private final AtomicInteger accepts = new AtomicInteger();
    private volatile boolean decoderFails;

    @Before
    public void setUpDevice() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The device's part: an AVC decoder.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (decoderFails) {
                            throw new IllegalStateException("broken stream");
                        }
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        decoded.add(frame);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                    }
                }));
    }

    @After
    public void stopPlayers() {
        for (ActivityController<DesktopLiveActivity> player : players) {
            player.pause();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void liveCommandPlaysTheStreamAndStopFinishes() throws Exception {
        File file = File.createTempFile("screen", ".h264");
        Files.write(file.toPath(), H264);
        ServerSocket probe = new ServerSocket(0);
        int livePort = probe.getLocalPort();
        probe.close();
        new LiveStreamServer(livePort, file).start();
        ServerSocket console = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ClientContext.port = console.getLocalPort();
        console.setSoTimeout(10000);
        ServerConfig.getInstance().setServerIp("127.0.0.1").save();
        Host host = new Host();
        App.bindRemoteService();
        Socket teacher = console.accept();
        send(teacher, live(1, livePort));
        while (host.find(DesktopLiveActivity.class) == null) {
            idle();
            host.pump();
        }
        DesktopLiveActivity activity = surface((ActivityController<DesktopLiveActivity>) host.find(DesktopLiveActivity.class));
        waitFor(decoded, 3);
        assertEquals(320, formats.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, formats.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        send(teacher, live(0, 0));
        while (!activity.isFinishing()) {
            idle();
        }
        console.close();
        App.getRemoteService().disconnect();
        App.unbindRemoteService();
    }

    @Test
    public void droppedStreamReconnects() throws Exception {
        play(serve(true, open(30)));
        waitFor(accepts, 2);
    }

    @Test
    public void decoderErrorShowsToastAndReconnects() throws Exception {
        decoderFails = true;
        play(serve(false, open(30), frame(true, 7)));
        waitFor(accepts, 2);
        assertEquals(app.getString(R.string.media_decoder_occur_errors), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void framesBeforeTheFirstKeyFrameAreDropped() throws Exception {
        play(serve(false, open(30), frame(false, 1), frame(true, 2), frame(false, 3)));
        waitFor(decoded, 2);
        assertEquals(2, decoded.get(0)[0]);
        assertEquals(3, decoded.get(1)[0]);
    }

    @Test
    public void inputSizeIsFrameSizeAboveTenFpsElseOneMiB() throws Exception {
        play(serve(false, open(30)));
        waitFor(formats, 1);
        play(serve(false, open(10)));
        waitFor(formats, 2);
        assertEquals(1920 * 1080, formats.get(0).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        assertEquals(1024 * 1024, formats.get(1).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
    }

    @Test
    public void portScannerReportsOnlyHostsThatAnswer() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        PortScanner scanner = new PortScanner(new String[]{"127.0.0.2", "127.0.0.1"}, server.getLocalPort());
        final List<String> found = new CopyOnWriteArrayList<>();
        scanner.setListener(new PortScanner.ScanListener() {
            @Override
            public void onResult(PortScanner.HostPort hp) {
                found.add(hp.host);
            }
        });
        scanner.start();
        scanner.join();
        assertEquals(Arrays.asList("127.0.0.1"), found);
    }

    private DesktopLiveActivity play(Intent intent) {
        return surface(Robolectric.buildActivity(DesktopLiveActivity.class, intent).setup());
    }

    private DesktopLiveActivity surface(ActivityController<DesktopLiveActivity> controller) {
        players.add(controller);
        // The device's part: the surface comes up.
        controller.get().surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        });
        return controller.get();
    }

    private Intent serve(final boolean drop, final Message... messages) throws IOException {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = server.accept();
                        accepts.incrementAndGet();
                        send(client, messages);
                        if (drop) {
                            client.close();
                        }
                    }
                } catch (IOException e) {
                    // test over
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return new Intent(app, DesktopLiveActivity.class).putExtra("host", "127.0.0.1")
                .putExtra("port", server.getLocalPort());
    }

    private static void send(Socket socket, Message... messages) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        for (Message message : messages) {
            byte[] bytes = message.toBytes();
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        out.flush();
    }

    private static MsgHDDesktopLive live(int action, int port) {
        MsgHDDesktopLive msg = new MsgHDDesktopLive();
        msg.action = action;
        msg.host = "127.0.0.1";
        msg.port = port;
        return msg;
    }

    private static MsgLiveOpen open(int frameRate) {
        MsgLiveOpen msg = new MsgLiveOpen();
        msg.width = 1920;
        msg.height = 1080;
        msg.frameRate = frameRate;
        msg.bitrate = 4000000;
        return msg;
    }

    private static MsgLiveData frame(boolean key, int mark) {
        MsgLiveData msg = new MsgLiveData();
        msg.data = new byte[]{(byte) mark, 0, 0, 0};
        msg.dataLength = msg.data.length;
        msg.keyFrame = key;
        return msg;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    private static void waitFor(Object counted, int count) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if ((counted instanceof List ? ((List<?>) counted).size() : ((AtomicInteger) counted).get()) >= count) {
                return;
            }
            idle();
        }
        assertTrue("timed out", false);
    }
}
