/*
 * Integration tests of the student side against a fake teacher console on loopback. Before each
 * test a ServerSocket on a free port accepts the student's connections on a background thread,
 * ClientContext.port points the client at it, the remote service is bound, and a listener records
 * every state change until the controller reports connected. Each test writes length-prefixed
 * messages to every accepted socket, or UDP announcements, then polls with the await helpers,
 * which idle the main looper between checks, for an activity, an intent, a state or the process
 * being killed. After each test the controller disconnects and the console closes, which also ends
 * the accept thread.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.msg.core.message.Message2;
import com.rentevio.ik.ClientContext;
import com.rentevio.ik.RemoteDisplay;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.msg.MsgCommon;
import com.rentevio.smartclass.msg.MsgHDDemon;
import com.rentevio.smartclass.msg.MsgHDLock;
import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.student.discovery.ServerApi;
import com.rentevio.smartclass.student.discovery.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeacherSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The accept thread adds sockets while the test thread iterates and removes them, hence a
     * copy-on-write list.
     */
    private final List<Socket> students = new CopyOnWriteArrayList<>();
    /**
     * Appended by the state listener while awaitState polls it.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private ServerSocket console;
    private Host host;
    private StudentController controller;

    @Before
    public void connect() throws Exception {
        // Port 0 picks any free port; the backlog is 5 and the socket is bound to loopback only.
        console = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs until close() makes accept() throw, which ends the thread.
                    while (true) {
                        students.add(console.accept());
                    }
                } catch (Exception e) {
                    // console closed
                }
            }
        }).start();
        // Set before the service is bound so that the client dials this console.
        ClientContext.port = console.getLocalPort();
        ServerConfig.getInstance().setServerIp("localhost").save();
        host = new Host();
        App.bindRemoteService();
        // Idling runs what the bind posted to the main looper, so getRemoteService on the next
        // line is read after it.
        shadowOf(Looper.getMainLooper()).idle();
        controller = App.getRemoteService();
        // Only state changes are recorded; the other callbacks do nothing.
        controller.addAvatarListener(new AvatarListener() {
            @Override
            public void onControllerAttached(StudentController c) {
            }

            @Override
            public void onControllerDetached(StudentController c) {
            }

            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onUserUpdated(String userId, String name, String roomId, String avatarUrl) {
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.isConnected();
            }
        });
    }

    @After
    public void close() throws Exception {
        // The controller disconnects before the console closes.
        controller.disconnect();
        console.close();
    }

    @Test
    public void lockShowsLockScreenAndUnlockClosesIt() throws Exception {
        send(lock(true));
        Activity lock = await(LockScreenActivity.class);
        send(lock(false));
        awaitFinishing(lock);
    }

    @Test
    public void demoCastsToTheHostAndStopEndsIt() throws Exception {
        // Plays the screen receiver on DISPLAY_PORT; the 10 s timeout makes accept() fail instead
        // of hanging if the cast never connects.
        ServerSocket screen = new ServerSocket(ClientContext.DISPLAY_PORT, 1, InetAddress.getByName("127.0.0.1"));
        screen.setSoTimeout(10000);
        send(demo(1, "127.0.0.1", ClientContext.DISPLAY_PORT));
        Activity display = await(RemoteDisplay.class);
        assertEquals("127.0.0.1", display.getIntent().getStringExtra("host"));
        // Accepting proves the display connected to that port; the socket is closed at once.
        screen.accept().close();
        screen.close();
        // A stop carries no host and port 0.
        send(demo(0, null, 0));
        awaitFinishing(display);
    }

    @Test
    public void wrongPortChangesNothing() throws Exception {
        send(demo(1, "127.0.0.1", 1234));
        send(lock(true)); // still read after it
        await(LockScreenActivity.class);
        // A cast to a port other than DISPLAY_PORT opens no display and keeps the session
        // connected.
        assertNull(host.find(RemoteDisplay.class));
        assertTrue(controller.isConnected());
    }

    @Test
    public void loggedOutShowsMainActivityAndToast() throws Exception {
        send(common(-1));
        // The logged-out case is read from the started intents, not through host.
        Intent intent = awaitIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.toast_repeat_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseEndsTheSession() throws Exception {
        send(common(0));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowProcess.wasKilled(Process.myPid());
            }
        });
        // After the kill the controller is disconnected with no address, and at least one service
        // connection has been unbound.
        assertEquals(StudentSession.STATE_DISCONNECTED, controller.getState());
        assertNull(controller.getAddress());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void reconnectsAfterADrop() throws Exception {
        // Clearing first lets the waits see only changes after the drop; states.contains does not
        // check order, so the test only needs both states to appear.
        states.clear();
        // Closing every accepted socket from the console's side drops the connection.
        for (Socket s : students) {
            s.close();
        }
        awaitState(StudentSession.STATE_DISCONNECTED);
        awaitState(StudentSession.STATE_CONNECTED);
    }

    @Test
    public void announcementOfThisClassOrTheBroadcastIdBecomesTheServer() throws Exception {
        // Binds this student to class C1.
        ServerApi.getInstance().bindClass("C1", "Class 1");
        // An announcement for another class must be ignored: half a second later the server
        // address is still the configured localhost.
        announce("C2");
        Thread.sleep(500);
        assertEquals("localhost", controller.getServerAddress());
        announce("C1");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "127.0.0.1".equals(controller.getServerAddress());
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "127.0.0.1".equals(controller.getAddress());
            }
        });
        // Puts the address back without save(), so the next wait passes only if the all-F
        // announcement sets it again.
        ServerConfig.getInstance().setServerIp("localhost");
        announce("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "127.0.0.1".equals(controller.getServerAddress());
            }
        });
        ServerApi.getInstance().clearSession();
    }

    // ---------------------------------------------------------------- the teacher's side

    private static MsgHDLock lock(boolean on) {
        // lock(true) brings up the lock screen and lock(false) closes it, as the first test
        // checks.
        MsgHDLock m = new MsgHDLock();
        m.lock = on;
        return m;
    }

    /**
     * In these tests action 1 starts a cast to host:port and action 0 stops it.
     */
    private static MsgHDDemon demo(int action, String host, int port) {
        MsgHDDemon m = new MsgHDDemon();
        m.action = action;
        m.host = host;
        m.port = port;
        return m;
    }

    /**
     * In these tests action -1 leads to the logged-out handling and 0 to the release that ends the
     * process.
     */
    private static MsgCommon common(int action) {
        MsgCommon m = new MsgCommon();
        m.action = action;
        return m;
    }

    /**
     * Each frame is a 4-byte big-endian length from writeInt followed by the body, so a 20-byte
     * body goes out as 24 bytes, sent to every accepted socket.
     */
    private void send(Message2 msg) throws Exception {
        byte[] body = msg.toBytes();
        for (Socket s : students) {
            try {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // Removing while iterating is allowed because the loop walks the list's snapshot.
                students.remove(s); // a dropped connection
            }
        }
    }

    private void announce(String classId) throws Exception {
        MsgHDServerInfo info = new MsgHDServerInfo();
        info.classId = classId;
        info.className = "Class";
        byte[] data = info.toBytes();
        DatagramSocket udp = new DatagramSocket();
        for (int i = 0; i < 5; i++) { // the finder opens its socket once connected
            // Port 39127 on loopback, five times 100 ms apart.
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 39127));
            Thread.sleep(100);
        }
        udp.close();
    }

    /**
     * Checks the condition before idling, so one already true returns at once; otherwise it idles
     * the main looper and sleeps 20 ms per round, failing with "timed out" after 10 s.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void awaitState(final int state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states.contains(state);
            }
        });
    }

    /**
     * Each pump() gives one activity or null; activities of other types are skipped and the first
     * match is kept in a one-slot array, since the anonymous class cannot assign a local.
     */
    private Activity await(final Class<? extends Activity> type) throws Exception {
        final Activity[] shown = new Activity[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Activity a = host.pump();
                if (a != null && type.isInstance(a)) {
                    shown[0] = a;
                }
                return shown[0] != null;
            }
        });
        return shown[0];
    }

    private void awaitFinishing(final Activity activity) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Pumping lets host handle the finish before isFinishing is read.
                host.pump();
                return activity.isFinishing();
            }
        });
    }

    private Intent awaitIntent() throws Exception {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the oldest started intent not yet read, so an
                // earlier intent would be returned before the expected one.
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }
}
