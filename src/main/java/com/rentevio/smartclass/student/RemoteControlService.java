package com.rentevio.smartclass.student;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the one StudentController of the process and hands it to every binder.
 */
public class RemoteControlService extends Service {

    private StudentSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new StudentSession(this);
        session.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return session;
    }

    @Override
    public void onDestroy() {
        session.disconnect();
        super.onDestroy();
    }
}
