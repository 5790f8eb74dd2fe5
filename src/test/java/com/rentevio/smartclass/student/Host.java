package com.rentevio.smartclass.student;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: stands for the device's keyguard and services, hands
 * RemoteControlService's binder to bindService and turns each started activity's intent into a
 * running activity; an intent for no class of the app is the device's, and is printed.
 */
final class Host {

    final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** The controller the previous Host's service created (the test process outlives each app). */
    private static StudentController previous;

    Host() {
        Application app = RuntimeEnvironment.getApplication();
        // A new app process holds no controller: end the previous one and clear App's binding.
        if (previous != null) {
            previous.disconnect();
        }
        try {
            Field connection = App.class.getDeclaredField("connection");
            connection.setAccessible(true);
            ((ServiceConnection) connection.get(null)).onServiceDisconnected(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The device's keyguard is locked, so activities can ask to dismiss it.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The device's system services are not there: binding them fails.
        for (String c : new String[]{"com.example.edcationcloud/.ccs.remote.RemoteConnectServerService",
                "com.rentevio.core.system/.SystemControlService"}) {
            shadowOf(app).declareComponentUnbindable(ComponentName.unflattenFromString(c));
        }
        IBinder binder = Robolectric.buildService(RemoteControlService.class).create().get()
                .onBind(new Intent(app, RemoteControlService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteControlService.class), binder);
        previous = (StudentController) binder;
    }

    /** Pumps the main looper, then starts every activity the app asked for; returns the last one. */
    @SuppressWarnings("unchecked")
    Activity pump() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Activity last = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                // The device's part (a viewer, a picker, the system): not the app's activity.
                System.out.println("device: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> same = find(type);
            if (same != null) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    // Brought forward: the activities started after it finish.
                    for (ActivityController<? extends Activity> later
                            : running.subList(running.indexOf(same) + 1, running.size())) {
                        later.get().finish();
                    }
                }
                same.newIntent(intent);
                last = same.get();
            } else {
                ActivityController<? extends Activity> c =
                        Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
                running.add(c);
                last = c.get();
                if (last instanceof SurfaceHolder.Callback) {
                    // The display's part: the activity's surface comes up.
                    ((SurfaceHolder.Callback) last).surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
                        @Override
                        public Surface getSurface() {
                            return new Surface(new SurfaceTexture(0));
                        }
                    });
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last;
    }

    ActivityController<? extends Activity> find(Class<?> type) {
        for (ActivityController<? extends Activity> c : running) {
            if (c.get().getClass() == type && !c.get().isFinishing()) {
                return c;
            }
        }
        return null;
    }
}
