/*
 * Tests the student app's main screen parts under Robolectric: menu items route to their screens,
 * the floating avatar overlay follows the controller's avatar URL, detachment, drags and clicks, a
 * floating message removes itself, AppInfo survives a parcel round trip, and chat history is
 * stored and queried through the controller. Tests that need the controller first save a loopback
 * server IP, build a Host and pump it so App binds RemoteControlService. Overlay windows are read
 * back from Robolectric's window manager shadow, not from an activity's view tree.
 */
package com.rentevio.smartclass.student;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.msg.MsgApplication.AppInfo;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.chat.model.ChatPeer;
import com.rentevio.smartclass.student.discovery.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every view added through WindowManager, in the order the shadow records them; floating
     * overlays are found only here.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /**
     * The avatar overlay is whichever window contains R.id.imageView; null when none is shown.
     */
    private View avatarWindow() {
        for (View v : windows()) {
            if (v.findViewById(R.id.imageView) != null) return v;
        }
        return null;
    }

    /**
     * A drawable built from a resource reports its id, so the avatar test reads a value of 0 or
     * below as the downloaded picture having replaced the resource image.
     */
    private static int resOf(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Idling runs posted main-thread work, and the 50 ms sleep gives the image download and the
     * server's thread time to answer; the loops below call this up to 200 times, about 10 s.
     */
    private static void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    /**
     * The server IP is saved before Host runs, so it is already stored when Host creates
     * RemoteControlService.
     */
    private Host startHost() {
        ServerConfig.getInstance().setServerIp("127.0.0.1").save();
        return new Host();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        Host host = startHost();
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Host.pump binds the service and returns the last activity it started, here MainActivity.
        MainActivity main = (MainActivity) host.pump();
        assertNotNull(App.getRemoteService());
        int[] items = {R.id.menuMicroVideo, R.id.menuClassVideo, R.id.menuNote, R.id.menuHomework,
                R.id.menuWrongQuestions, R.id.menuDrawingBoard};
        Class<?>[] screens = {CloudMediaActivity.class, CloudMediaActivity.class, CloudMediaActivity.class,
                WebBrowser.class, WebBrowser.class, DrawingActivity.class};
        // Each click queues one started intent and getNextStartedActivity consumes it, so click i
        // is matched against screens[i]; the first three items share CloudMediaActivity.
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(avatarWindow().isAttachedToWindow());
    }

    @Test
    public void avatarOverlayFollowsUserStateDragAndClick() throws Exception {
        final List<String> requests = new Vector<>();
        // Real PNG bytes are served so the downloaded image decodes.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_user_circle_photo_online.png"));
        // Port 0 lets the system pick a free port, read back on the next lines.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestURI().toString());
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
        Host host = startHost();
        FloatingAvatarWindow window = new FloatingAvatarWindow(app);
        window.show();
        View view = avatarWindow();
        ImageView avatar = view.findViewById(R.id.imageView);
        assertEquals(R.mipmap.ic_user_circle_photo_offline, resOf(avatar));
        // Pumping delivers the service connection, so App.getRemoteService is non-null from here
        // on.
        host.pump();

        App.getRemoteService().setAvatarUrl(url);
        for (int i = 0; i < 200 && resOf(avatar) > 0; i++) pump();
        // Exactly one request, for the plain URL.
        assertEquals("[/a.png]", requests.toString());
        assertTrue(resOf(avatar) <= 0);
        // After detachment the overlay fetches the same URL again with gray=true, the second
        // request checked below.
        window.onControllerDetached(App.getRemoteService());
        for (int i = 0; i < 200 && requests.size() < 2; i++) pump();
        server.stop(0);
        assertEquals("/a.png?gray=true", requests.get(1));

        // The finger goes down at (10,10) and ends at (110,210); the window moves by that offset,
        // (100,200), from its starting position, which gives the asserted "100,200".
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 210, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110, 210, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals("100,200", lp.x + "," + lp.y);
        // Clears earlier starts so the next read is the click's own intent.
        shadowOf(app).clearNextStartedActivities();
        avatar.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void floatingMessageGoesAfterFiveSeconds() {
        new FloatingMessage(app, "Well done", true).show();
        assertEquals("Well done", ((TextView) windows().get(0).findViewById(R.id.info)).getText().toString());
        // Advancing the looper clock five seconds runs the delayed removal, leaving no windows.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0, windows().size());
    }

    @Test
    public void appInfoParcelKeepsFieldOrder() {
        AppInfo info = new AppInfo();
        info.packageName = "p";
        info.name = "n";
        info.icon = "i";
        info.version = "v";
        info.deletable = true;
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written field.
        parcel.setDataPosition(0);
        AppInfo back = AppInfo.CREATOR.createFromParcel(parcel);
        // Concatenating the four distinct values shows each string came back in its own field.
        assertEquals("pniv", back.packageName + back.name + back.icon + back.version);
        assertTrue(back.deletable);
    }

    @Test
    public void chatHistoryThroughTheController() throws Exception {
        Host host = startHost();
        App.bindRemoteService();
        host.pump();
        StudentController controller = App.getRemoteService();
        ChatPeer peer = new ChatPeer("t1", "Teacher");
        List<ChatMessage> msgs = new ArrayList<>();
        // Three messages to t1 with createdAt 1000, 2000 and 3000 ms; m0 is read, m1 and m2
        // unread.
        for (int i = 0; i < 3; i++) {
            msgs.add(controller.createTextMessage(peer, "m" + i));
            msgs.get(i).createdAt = new Date(1000 * (i + 1));
            msgs.get(i).unread = i > 0;
        }
        controller.saveMessages(msgs.subList(0, 2));
        controller.saveMessage(msgs.get(2));
        // A message to a different peer checks that queries and clearing keep peers apart.
        controller.saveMessage(controller.createTextMessage(new ChatPeer("t2", "Other"), "x"));
        assertEquals("m0m1m2", texts(controller.loadMessages(peer)));
        // m0 and m1 are before 3000 ms; with a limit of 1 only m1, the later one, is returned.
        assertEquals("m1", texts(controller.loadMessagesBefore(peer, new Date(3000), 1)));
        // Two unread: m1 and m2.
        assertEquals(2, controller.getUnreadCount(peer));
        controller.clearHistory(peer);
        assertEquals("", texts(controller.loadMessages(peer)));
        // Clearing t1's history leaves t2's message in place.
        assertEquals("x", texts(controller.loadMessages(new ChatPeer("t2", "Other"))));
    }

    private static String texts(List<ChatMessage> msgs) {
        String s = "";
        for (ChatMessage m : msgs) s += m.text;
        return s;
    }
}
