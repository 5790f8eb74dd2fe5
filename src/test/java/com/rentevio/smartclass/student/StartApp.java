/*
 * Runs the student app inside Robolectric as a manual session, not as a test with assertions.
 * System properties first seed the teacher address, the platform URL and a stored log-in, and a
 * pass-through AVC decoder is registered so video decoding works on the host. MainActivity is then
 * started, and the loop pumps Host, reports new and finishing activities and toasts, and advances
 * the main looper's clock. Host.running is the list of activity controllers shared by pump() and
 * the loop: the loop reads what pump() appended and removes what it destroys.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;

import com.rentevio.smartclass.student.discovery.ServerApi;
import com.rentevio.smartclass.student.discovery.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, for -Dseconds (default 60):
 * mvn -q test -Dtest=StartApp -Dteacher=127.0.0.1 -Dplatform=http://127.0.0.1:8090 -Daccount=alice -Dpassword=alice123
 * Prints a line for each activity shown or finished and each toast; ends early when the app ends
 * its process (release).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Each property is applied only when given, so an omitted one leaves what is already
        // stored.
        String teacher = System.getProperty("teacher");
        String platform = System.getProperty("platform");
        if (teacher != null) {
            ServerConfig.getInstance().setServerIp(teacher).save();
        }
        if (platform != null) {
            App.getPreferences().edit().putString("smartclass_server_api", platform).apply();
        }
        String account = System.getProperty("account");
        if (account != null) {
            // Stored as a log-in stores it, so that ObtainUserInfo logs in at start.
            ServerApi.getInstance().login(0, account, System.getProperty("password"), null);
        }
        // The device's codec: an AVC decoder that passes frames through.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private int frames;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                        // ++frames % 100 == 1 prints frames 1, 101, 201 and so on, which keeps the
                        // log short.
                        if (++frames % 100 == 1) {
                            System.out.println("decoder: frame " + frames);
                        }
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        System.out.println("decoder: " + format.getInteger(MediaFormat.KEY_WIDTH) + "x"
                                + format.getInteger(MediaFormat.KEY_HEIGHT));
                    }
                }));
        Host host = new Host();
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, because
        // that context has no task of its own.
        RuntimeEnvironment.getApplication().startActivity(
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Integer.getInteger reads the seconds property; 1000L keeps the product a long, so the
        // default 60 puts the end 60000 ms away and large values cannot overflow an int.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        int toasts = 0;
        while (System.currentTimeMillis() < end) {
            int before = host.running.size();
            host.pump();
            // Only the entries from index before onward were added by pump() in this pass.
            for (int i = before; i < host.running.size(); i++) {
                System.out.println("shown: " + host.running.get(i).get().getClass().getSimpleName());
            }
            // Iterates an array copy so entries can be removed from running inside the loop.
            for (ActivityController<? extends Activity> c : host.running.toArray(new ActivityController[0])) {
                if (c.get().isFinishing()) {
                    System.out.println("finished: " + c.get().getClass().getSimpleName());
                    // Drives the finishing activity through the rest of its lifecycle before it is
                    // dropped from the list.
                    c.pause().stop().destroy();
                    host.running.remove(c);
                }
            }
            // Only the latest toast text is printed, so when several toasts appear in one pass
            // only the last one shows, though the counter still jumps to the full count.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // The real sleep gives background threads time to run between passes.
            Thread.sleep(100);
            // The clock goes on, so delayed work (reconnects, timeouts) runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checked after idling, so work that ends the process in this pass stops the loop at
            // once.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("process ended");
                break;
            }
        }
    }
}
