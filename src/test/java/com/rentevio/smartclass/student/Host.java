package com.rentevio.smartclass.student;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: hands RemoteControlService's binder to bindService and
 * turns each started activity's intent into a running activity.
 */
final class Host {

    final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    Host() {
        Application app = RuntimeEnvironment.getApplication();
        // The device's system services are not there: binding them fails.
        for (String c : new String[]{"com.example.edcationcloud/.ccs.remote.RemoteConnectServerService",
                "com.rentevio.core.system/.SystemControlService"}) {
            shadowOf(app).declareComponentUnbindable(ComponentName.unflattenFromString(c));
        }
        IBinder binder = Robolectric.buildService(RemoteControlService.class).create().get()
                .onBind(new Intent(app, RemoteControlService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteControlService.class), binder);
    }

    /** Pumps the main looper, then starts every activity the app asked for; returns the last one. */
    @SuppressWarnings("unchecked")
    Activity pump() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Activity last = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> same = find(type);
            if (same != null) {
                same.newIntent(intent);
                last = same.get();
            } else {
                ActivityController<? extends Activity> c =
                        Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
                running.add(c);
                last = c.get();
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
