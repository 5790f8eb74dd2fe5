/*
 * Drives the app's server client against a local PlatformServer holding its default data: login
 * and session, password change, timetable fetch with its stored fallback, cloud media listing and
 * opening, the web browser's cookies, login fill and JavaScript bridge, and parsing and guest
 * rules. Before each test the server starts on a free port, its base URL goes into the app
 * preferences, and ServerApi's singleton is cleared by reflection so getInstance builds a client
 * for that URL; the server stops after each test. Calls answer asynchronously into the shared
 * Reply, and run() pumps the main looper until Reply is done, then resets it.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.album.AlbumItem;
import com.rentevio.smartclass.student.discovery.ServerApi;
import com.rentevio.smartclass.student.discovery.ServerConfig;
import com.rentevio.smartclass.student.player.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchoolPlatformTest {

    /**
     * The class id the guest user gets, also named in the unknown-class toast.
     */
    private static final String ALL = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    private PlatformServer platform;
    private String base;
    private ServerApi api;
    private final Reply reply = new Reply();

    /**
     * One callback object for both interfaces; every callback but onStart stores its result and
     * sets done, and volatile makes that write visible to the polling loop.
     */
    static class Reply implements ServerApi.ApiCallback, ServerApi.TimetableCallback {
        volatile boolean done;
        String content, error;
        TimeRange[] ranges;
        String[][] table;

        @Override
        public void onStart(int what) {
        }

        @Override
        public void onResponse(int what, String c) {
            content = c;
            done = true;
        }

        @Override
        public void onError(int what, String e) {
            error = e;
            done = true;
        }

        @Override
        public void onTimetable(TimeRange[] r, String[][] t) {
            ranges = r;
            table = t;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        platform = new PlatformServer(new File(PlatformServer.DEFAULT_DATA));
        // start(0) binds a free port and returns it.
        base = "http://127.0.0.1:" + platform.start(0);
        App.getPreferences().edit().putString("smartclass_server_api", base).commit();
        // Without clearing the singleton, getInstance would return the previous test's client
        // bound to the old port.
        Field f = ServerApi.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        api = ServerApi.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so posted callbacks run;
     * the final assert fails the test if the condition never held.
     */
    private static void await(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(c.call());
    }

    private Reply run() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply.done;
            }
        });
        // The same Reply serves every call, so done is reset for the next wait; other fields keep
        // their old values until overwritten.
        reply.done = false;
        return reply;
    }

    /**
     * parseUserInfo gives null on success and the error text otherwise, as the assertions below
     * use.
     */
    private String login(String account, String password) throws Exception {
        api.login(1, account, password, reply);
        return api.parseUserInfo(run().content);
    }

    @Test
    public void loginSavesUserAndObtainUserInfoFillsController() throws Exception {
        assertEquals("Wrong account or password", login("alice", "nope"));
        // A changed account name is refused even with the right password.
        assertEquals("Wrong account or password", login("alice#", "alice123"));
        assertNull(login("alice", "alice123"));
        assertEquals("U1001", api.getUserId());
        assertEquals("Alice Chen", api.getAlias());
        assertEquals("C7-1", api.getClassId());
        assertEquals("Class 7-1", api.getClassName());
        assertTrue(api.isLogin() && api.hasClassInfo());
        // The session cookie is returned for the platform's URLs only; another host gets null.
        assertTrue(api.getCookieString(base + "/x").startsWith("SessionId="));
        assertNull(api.getCookieString("http://other.example/"));
        // No log line may contain the password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + item.msg, (item.tag + item.msg).contains("alice123"));
        }

        // With the user logged in, a new Host builds the controller, which is awaited until it
        // carries the student's name.
        ServerConfig.getInstance().setServerIp("127.0.0.1").save();
        new Host();
        App.loadDeviceId();
        App.persistDeviceId();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StudentController c = App.getRemoteService();
                return c != null && "Alice Chen".equals(c.getStudentName());
            }
        });
        // The avatar URL is the platform's photo path with a time query appended.
        assertTrue(App.getRemoteService().getAvatarUrl().startsWith(base + "/photos/alice.png?time="));
        assertEquals("Class 7-1", App.getRemoteService().getClassName());
    }

    @Test
    public void changePasswordOnPlatformAndApp() throws Exception {
        login("alice", "alice123");
        api.changePassword(2, "s3cret", reply);
        assertNull(run().error);
        assertEquals("s3cret", api.getPassword());
        // The platform now accepts the new password.
        assertNull(login("alice", "s3cret"));
        // With the platform on s3cret this login uses the old password, and the next change gets
        // the platform's old-password error.
        login("alice", "alice123");
        api.changePassword(2, "other", reply);
        assertEquals("The old password is wrong", run().error);
    }

    @Test
    public void timetableWithoutBlankWeekendAndStoredWhenDown() throws Exception {
        login("alice", "alice123");
        api.fetchTimetable(reply);
        // Three lesson periods and five day rows, with no weekend row for this user.
        assertEquals(3, run().ranges.length);
        assertEquals(5, reply.table.length);
        platform.stop();
        // Clearing table proves the next answer fills it anew while the platform is down, from the
        // stored copy.
        reply.table = null;
        api.fetchTimetable(reply);
        assertEquals(5, run().table.length);
        assertEquals("Math", reply.table[0][0]);
        // ranges[1] is the second period.
        assertEquals("08:55-09:40", reply.ranges[1].toString());
    }

    @Test
    public void weekendKeptWhileItHasLessons() throws Exception {
        // This user has a Saturday lesson, so a sixth row is kept, with the club at index 5.
        login("bob", "bob123");
        api.fetchTimetable(reply);
        assertEquals(6, run().table.length);
        assertEquals("Chess club", reply.table[5][0]);
    }

    /**
     * Builds the activity straight from the intent, without Host.
     */
    private Activity open(Intent intent, Class<? extends Activity> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void cloudMediaListsFilesOfTypeAndOpensThem() throws Exception {
        login("alice", "alice123");
        // A bare activity acts as the starter so the intents it starts can be read from its
        // shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Files per type: micro video 2, class video 1, note 3; videos open PlayerActivity with
        // the file URL as data, notes open PhotoWallActivity with the URLs in an extra.
        int[] counts = {2, 1, 3};
        Class<?>[] opens = {PlayerActivity.class, PlayerActivity.class, PhotoWallActivity.class};
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                CloudMediaActivity.startMicroVideo(from);
            } else if (i == 1) {
                CloudMediaActivity.startClassVideo(from);
            } else {
                CloudMediaActivity.startNote(from);
            }
            final Activity a = open(shadowOf(from).getNextStartedActivity(), CloudMediaActivity.class);
            // The grid appears only once the listing arrives and a fragment is added.
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((CloudMediaActivity) a).getSupportFragmentManager().getFragments().size() > 0;
                }
            });
            GridView grid = (GridView) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
            assertEquals(counts[i], grid.getAdapter().getCount());
            // Opens the first file.
            grid.performItemClick(null, 0, 0);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            String opened = i < 2 ? next.getData().toString() : next.getStringArrayExtra("urls")[0];
            assertTrue(opened.startsWith(base + "/files/"));
        }
        // The guest's class id is ALL, so listing notes fails with a toast naming it.
        api.switchUser("guest");
        CloudMediaActivity.startNote(from);
        open(shadowOf(from).getNextStartedActivity(), CloudMediaActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Unknown class: " + ALL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webBrowserCookiesLoginFillRefreshAndBridge() throws Exception {
        login("alice", "alice123");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String url = base + "/Views/Api/MyWorkList.aspx";
        WebBrowser.start(from, url, "Homework");
        Activity a = open(shadowOf(from).getNextStartedActivity(), WebBrowser.class);
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The session cookie is put into CookieManager for the page URL.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("SessionId="));

        // A plain-http login page leaves the loaded URL unchanged; the https one triggers a load
        // that carries the stored password as a value attribute.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.learning-portal.example/login.aspx");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.learning-portal.example/login.aspx");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("value=\"alice123\""));
        // The refresh menu item reloads once.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The bridge is registered under "android"; its method is invoked by reflection after
        // setAccessible.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method call = bridge.getClass().getMethod("callAndroid", String.class);
        call.setAccessible(true);
        // Message 1001 finishes this browser and starts a new one for the same URL; 1002, sent to
        // the new one, only finishes it.
        call.invoke(bridge, "{\"what\":1001}");
        final Activity first = a;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.isFinishing();
            }
        });
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(url, again.getData().toString());
        a = open(again, WebBrowser.class);
        web = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("android");
        call.invoke(bridge, "{\"what\":1002}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void rules() {
        // A failed login nested under Data yields its ErrorMsg; a non-JSON body yields the
        // parsing-error string.
        assertEquals("E2", api.parseUserInfo("{\"success\":\"10000\",\"Data\":{\"Success\":false,\"ErrorMsg\":\"E2\"}}"));
        String parsing = App.getInstance().getString(R.string.toast_parsing_error);
        assertEquals(parsing, api.parseUserInfo("<html>"));
        ArrayList<AlbumItem> items = new ArrayList<>();
        // A non-success code yields ErrorMsg; success without file data yields the parsing error
        // and leaves items empty.
        assertEquals("E3", api.parseFileList("{\"success\":\"10002\",\"ErrorMsg\":\"E3\"}", items));
        assertEquals(parsing, api.parseFileList("{\"success\":\"10000\"}", items));
        assertTrue(items.isEmpty());

        // The start is included and the end excluded: 8:00 and 11:59 are inside, 7:59 and 12:00
        // are not.
        TimeRange range = new TimeRange("08:00", "12:00");
        assertTrue(range.contains(8, 0) && range.contains(11, 59));
        assertFalse(range.contains(7, 59) || range.contains(12, 0));

        api.switchUser("guest");
        assertEquals(ALL, api.getClassId());
        assertFalse(api.hasClassInfo());
        // The guest's alias is the name's hash code as eight hex digits.
        assertEquals(String.format("%08x", "guest".hashCode()), api.getAlias());
        // Binding to ALL leaves the class name null; binding a real class gives class info.
        api.bindClass(ALL, "All");
        assertNull(api.getClassName());
        api.bindClass("C7-2", "Class 7-2");
        assertTrue(api.hasClassInfo());
        api.clearSession();
        assertFalse(api.isLogin());
    }
}
