/*
 * Opens and closes the RemoteDisplay activity in response to MsgHDDemon messages. Action 1 starts
 * the display at the given host, or first runs PortScanner over the offered hosts and uses the
 * host and port it reports. Any other action stops the display. startDisplay goes ahead only when
 * the port equals ClientContext.DISPLAY_PORT, and displayActive records a successful launch so
 * that stopDisplay acts only after one.
 */
package com.rentevio.smartclass.student.handlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rentevio.ik.ClientContext;
import com.rentevio.ik.RemoteDisplay;
import com.rentevio.smartclass.msg.MsgHDDemon;
import com.rentevio.smartclass.student.discovery.PortScanner;
import com.msg.core.MessageSession;
import com.msg.core.message.Message2;

/**
 * 开启投屏功能
 */
public class RemoteDisplayHandler implements LifecycleHandler {
    /**
     * Set only when startDisplay actually launched the activity. A rejected port leaves it false.
     */
    private boolean displayActive = false;

    public RemoteDisplayHandler() {

    }

    @Override
    public void start(Context context) {

    }

    @Override
    public boolean handleMessage(final MessageSession session, String who, Message2 msg) {
        if (msg instanceof MsgHDDemon) {
            final MsgHDDemon demon = (MsgHDDemon) msg;

            session.post(new Runnable() {
                @Override
                public void run() {
                    // Only 1 starts; 0 and every other value take the stop path.
                    if (demon.action == 1) {
                        // 如果有hosts, 需要调用PortScanner探测服务器IP
                        if (demon.hosts != null) {
                            Log.i("-------", "正在探测服务器IP");
                            final PortScanner scanner = new PortScanner(demon.hosts, demon.port);
                            scanner.setListener(new PortScanner.ScanListener() {
                                @Override
                                public void onResult(PortScanner.HostPort result) {
                                    // Inside the callback the scanner is stopped and detached
                                    // before the display starts.
                                    scanner.stop(false);
                                    scanner.setListener(null);
                                    startDisplay(session.getContext(), result.host, result.port);
                                }
                            });
                            scanner.start();
                        } else {
                            startDisplay(session.getContext(), demon.host, demon.port);
                        }
                    } else {
                        stopDisplay(session.getContext());
                    }
                }
            });
            return true;
        }

        return false;
    }

    private void startDisplay(Context context, String host, int port) {
        // The port is only checked, not passed on, and the activity receives just the host. A
        // scanned result on any other port is logged and dropped.
        if (ClientContext.DISPLAY_PORT == port) {
            Intent intent = new Intent(context, RemoteDisplay.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("host", host);
            context.startActivity(intent);
            displayActive = true;
        } else {
            Log.e(getClass().getSimpleName(), "端口错误");
        }
    }

    private void stopDisplay(Context context) {
        if (displayActive) {
            displayActive = false;
            Intent intent = new Intent(context, RemoteDisplay.class);
            // Stopping sends RemoteDisplay a fresh intent with no host extra. With CLEAR_TOP and
            // SINGLE_TOP, an existing instance in the task receives it instead of a new one being
            // created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void stop(Context context) {
        stopDisplay(context);
    }
}
