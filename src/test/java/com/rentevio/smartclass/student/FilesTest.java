package com.rentevio.smartclass.student;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.VideoView;

import com.download.core.Downloader;
import com.msg.core.message.Message2;
import com.rentevio.ik.ClientContext;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.msg.MsgFiles;
import com.rentevio.smartclass.student.discovery.DownloadTask;
import com.rentevio.smartclass.student.discovery.FileOpener;
import com.rentevio.smartclass.student.discovery.ServerConfig;
import com.rentevio.smartclass.student.player.PlayerActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests for the teacher-driven file flow and for DownloadTask and FileOpener. setUp
 * starts an HttpServer as the teacher's file server and a ServerSocket as its console, and points
 * ClientContext at both. It then binds the app's remote service and keeps the accepted
 * connection's streams for exchanging length-prefixed MsgFiles. send writes a command followed by
 * a progress request for no file, and reads replies until the empty answer, so it returns once the
 * command was handled. In these tests action 1 downloads, 3 queries progress, 4 opens and 0
 * cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * The body served for every path.
     */
    private static final byte[] TEXT = "notes".getBytes();
    /**
     * started is counted down once slow.bin's first bytes are out. release lets that handler
     * finish, and tearDown counts it down.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private App app;
    private HttpServer server;
    private String base;
    private ServerSocket console;
    private DataInputStream fromApp;
    private DataOutputStream toApp;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                boolean slow = path.equals("/slow.bin");
                // /missing.txt answers 404. /slow.bin declares 100000 bytes but sends only 5 and
                // then waits, which keeps its download running. Every other path answers 200 with
                // exactly the 5 bytes.
                ex.sendResponseHeaders(path.equals("/missing.txt") ? 404 : 200, slow ? 100000 : TEXT.length);
                ex.getResponseBody().write(TEXT);
                ex.getResponseBody().flush();
                if (slow) {
                    started.countDown();
                    try {
                        // Waits at most 5 s, so the handler thread ends even if release is never
                        // counted down.
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                ex.close();
            }
        });
        // A cached pool lets other requests be served while the slow handler waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // the teacher: its console on a free port, its file server the test's
        console = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept fails after 10 s instead of hanging if the app never connects.
        console.setSoTimeout(10000);
        ClientContext.port = console.getLocalPort();
        ClientContext.filePort = server.getAddress().getPort();
        ServerConfig.getInstance().setServerIp("127.0.0.1").save();
        new Host();
        App.bindRemoteService();
        // Runs the main looper so the app's connection attempt happens before accept.
        shadowOf(getMainLooper()).idle();
        Socket teacher = console.accept();
        fromApp = new DataInputStream(teacher.getInputStream());
        toApp = new DataOutputStream(teacher.getOutputStream());
    }

    @After
    public void tearDown() throws IOException {
        release.countDown();
        server.stop(0);
        App.getRemoteService().disconnect();
        console.close();
    }

    /** Sends the teacher's MsgFiles and returns the app's replies once it has handled it. */
    private List<MsgFiles> send(int action, String subDir, String... names) throws Exception {
        MsgFiles msg = new MsgFiles();
        msg.action = action;
        msg.subDir = subDir;
        msg.urls = names;
        write(msg);
        // a progress request for no file: its answer comes after msg was handled
        write(new MsgFiles(new String[0], null));
        List<MsgFiles> replies = new ArrayList<>();
        // The reply with no urls answers the empty progress request and ends the loop; only the
        // replies before it are returned.
        for (MsgFiles reply = read(); reply.urls.length > 0; reply = read()) {
            replies.add(reply);
        }
        return replies;
    }

    private void write(MsgFiles msg) throws IOException {
        byte[] data = msg.toBytes();
        toApp.writeInt(data.length);
        toApp.write(data);
        toApp.flush();
    }

    private MsgFiles read() throws Exception {
        // Idles the main looper until the 4 length bytes are available, for up to 500 rounds;
        // after that, readInt blocks.
        for (int i = 0; i < 500 && fromApp.available() < 4; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        byte[] data = new byte[fromApp.readInt()];
        fromApp.readFully(data);
        return (MsgFiles) Message2.fromBytes(data, 0, data.length);
    }

    private void waitTasks() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idle();
            boolean busy = false;
            for (DownloadTask t : App.getRemoteService().getDownloadTasks()) {
                // A task still counts as busy unless it is complete, failed or cancelled.
                busy |= !t.isComplete() && !t.isFailed() && !t.isCancelled();
            }
            if (!busy) {
                return;
            }
            Thread.sleep(20);
        }
        // Fails after 250 rounds, about 5 s of sleeping, if any task is still busy.
        fail("still running");
    }

    private DownloadTask task() {
        // The first task in the service's collection; each test that uses this starts only one
        // download.
        return App.getRemoteService().getDownloadTasks().iterator().next();
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void downloadsIntoSubDirAndListsThem() throws Exception {
        // Downloads two files into the lesson subdirectory. The app must first start
        // FileDownloadActivity to list them.
        send(1, "lesson", "notes.txt", "photo.jpg");
        Intent list = nextStarted(FileDownloadActivity.class);
        waitTasks();
        assertArrayEquals(TEXT, Files.readAllBytes(new File(FileOpener.downloadDir, "lesson/notes.txt").toPath()));
        FileDownloadActivity activity = Robolectric.buildActivity(FileDownloadActivity.class, list).setup().get();
        ListView view = activity.findViewById(R.id.download_list);
        assertEquals(2, view.getAdapter().getCount());
        // Position 0 is photo.jpg because the list shows the newest first. Clicking the image must
        // open PhotoWallActivity with its path.
        shadowOf(view).performItemClick(0); // newest first
        assertTrue(nextStarted(PhotoWallActivity.class).getStringArrayExtra("urls")[0].endsWith("lesson/photo.jpg"));
    }

    @Test
    public void sendsProgressBack() throws Exception {
        send(1, null, "notes.txt");
        waitTasks();
        // Progress is reported per requested name: 100 for the downloaded notes.txt and 0 for
        // other.txt, which was never requested.
        assertArrayEquals(new int[]{100, 0}, send(3, null, "notes.txt", "other.txt").get(0).progress);
    }

    @Test
    public void opensImageOnPhotoWallAndVideoInPlayer() throws Exception {
        send(1, "open", "photo.jpg", "clip.mp4");
        waitTasks();
        // Clears the activities started by the download, so nextStarted sees only the one that
        // open starts.
        shadowOf(app).clearNextStartedActivities();
        send(4, null, "photo.jpg");
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, nextStarted(PhotoWallActivity.class)).setup().get();
        assertEquals(1, ((ViewPager) wall.findViewById(R.id.photo_pager)).getAdapter().getCount());
        send(4, null, "clip.mp4");
        Intent play = nextStarted(PlayerActivity.class);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.player_video);
        assertEquals(play.getData().toString(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        send(1, null, "slow.bin");
        // Waits until slow.bin is actually being served, so the cancel hits a running download.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        send(0, null, "slow.bin");
        assertTrue(task().isCancelled());
        // Polls up to 100 times 20 ms for the partial file to be removed.
        for (int i = 0; i < 100 && task().getTargetFile().exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(task().getTargetFile().exists());
    }

    @Test
    public void missingFileFails() throws Exception {
        send(1, null, "missing.txt");
        waitTasks();
        assertTrue(task().isFailed());
        assertFalse(task().getTargetFile().exists());
    }

    @Test
    public void checksSizeBeforeOpening() throws Exception {
        send(1, "check", "photo.jpg");
        waitTasks();
        shadowOf(app).clearNextStartedActivities();
        // Appending bytes changes the file size, so open must refuse with the file_check_error
        // toast and start nothing.
        Files.write(task().getTargetFile().toPath(), TEXT, StandardOpenOption.APPEND);
        send(4, null, "photo.jpg");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.file_check_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taskFileNames() {
        Downloader d = new Downloader.Builder().build();
        // Expected names: %20 decodes to a space and only the last path segment is kept; a
        // malformed escape like %zz stays as written; encoded slashes still leave just evil.txt
        // under downloadDir/sub; a name of ".." or an empty name becomes digits only.
        assertEquals("a b.txt", new DownloadTask(d, base + "dir/a%20b.txt", null, null).getFileName());
        assertEquals("a%zz.txt", new DownloadTask(d, base + "a%zz.txt", null, null).getFileName());
        assertEquals(new File(FileOpener.downloadDir, "sub/evil.txt"),
                new DownloadTask(d, base + "..%2F..%2Fevil.txt", "sub", null).getTargetFile());
        assertTrue(new DownloadTask(d, base + "..", null, null).getFileName().matches("\\d+"));
        assertTrue(new DownloadTask(d, base, null, null).getFileName().matches("\\d+"));
    }

    @Test
    public void cancelBeforeStartHasNoEffect() {
        DownloadTask task = new DownloadTask(new Downloader.Builder().build(), base + "notes.txt", "cb", null);
        task.cancel(); // nothing started yet: no effect
        assertFalse(task.isCancelled());
    }

    @Test
    public void opensTypesAndFallsBackFromInstaller() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // A .txt file must open as text/plain through a content Uri.
        FileOpener.openFile(app, new File(dir, "a.txt"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        File apk = new File(dir, "b.apk");
        // With no other viewer available, an apk goes to PackageInstallerActivity.
        FileOpener.openFile(app, apk);
        assertEquals("com.rentevio.core.system.PackageInstallerActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ComponentName viewer = new ComponentName(app, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        android.content.pm.PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(viewer);
        shadowOf(pm).addIntentFilterForActivity(viewer, filter);
        // With activity checking on, starting the unregistered installer component fails. The next
        // open is then expected to fall back to a plain ACTION_VIEW intent with the apk type,
        // which the registered Viewer resolves.
        shadowOf(app).checkActivities(true);
        FileOpener.openFile(app, apk);
        Intent fallback = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals("application/vnd.android.package-archive", fallback.getType());
    }
}
