package com.rentevio.smartclass.student;

import android.os.Process;

final class App$1 implements Runnable {
    @Override
    public void run() {
        // Unbind before the process is killed.
        App.unbindRemoteService();
        Process.killProcess(Process.myPid());
    }
}
