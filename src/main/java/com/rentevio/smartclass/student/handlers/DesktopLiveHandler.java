/*
 * Opens and closes DesktopLiveActivity in response to desktop-live messages. handleMessage claims
 * each MsgHDDesktopLive and does the work later through session.post. Action 1 starts the activity
 * at the given host, or at a host and port found by PortScanner. Action 0 finishes it. The
 * liveActive flag is shared by startLive, stopLive and registerActivity: the activity must
 * register itself after launch, and it is finished at once if live mode has already ended. The
 * registered activity is held only weakly and is finished by stopLive.
 */
package com.rentevio.smartclass.student.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rentevio.smartclass.msg.MsgHDDesktopLive;
import com.rentevio.smartclass.student.DesktopLiveActivity;
import com.rentevio.smartclass.student.discovery.PortScanner;
import com.msg.core.MessageSession;
import com.msg.core.message.Message2;

import java.lang.ref.WeakReference;

/**
 * 处理桌面直播或者桌面同屏
 */
public class DesktopLiveHandler implements LifecycleHandler {
    /**
     * True from startLive until stopLive, and decides whether a registering activity may stay
     * open.
     */
    private boolean liveActive = false;
    private WeakReference<Activity> activityRef;

    @Override
    public void start(Context context) {

    }

    @Override
    public boolean handleMessage(final MessageSession session, String who, Message2 msg) {
        if (msg instanceof MsgHDDesktopLive) {
            final MsgHDDesktopLive live = (MsgHDDesktopLive) msg;
            session.post(new Runnable() {
                @Override
                public void run() {
                    // Action values other than 0 and 1 are ignored.
                    switch (live.action) {
                        case 0:
                            stopLive(session.getContext());
                            break;
                        case 1:
                            // 如果有hosts, 需要调用PortScanner探测服务器IP
                            if (live.hosts != null) {
                                Log.i("-------", "正在探测服务器IP");
                                final PortScanner scanner = new PortScanner(live.hosts, live.port);
                                scanner.setListener(new PortScanner.ScanListener() {
                                    @Override
                                    public void onResult(PortScanner.HostPort result) {
                                        // Inside the result callback the scanner is stopped and
                                        // its listener cleared, and only then does the activity
                                        // start at the found host and port.
                                        scanner.stop(false);
                                        scanner.setListener(null);
                                        startLive(session.getContext(), result.host, result.port);
                                    }
                                });
                                scanner.start();
                            } else {
                                startLive(session.getContext(), live.host, live.port);
                            }
                            break;
                    }
                }
            });
            // Returning true claims the message before the posted work has run.
            return true;
        }
        return false;
    }

    private void startLive(Context context, String host, int port) {
        Intent intent = new Intent(context, DesktopLiveActivity.class);
        // NEW_TASK allows the start from a non-activity context, and SINGLE_TOP lets a repeated
        // start reuse an instance already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("host", host);
        intent.putExtra("port", port);
        context.startActivity(intent);
        liveActive = true;
    }

    private void stopLive(Context context) {
        // Stopping twice, or before any start, does nothing.
        if (!liveActive) {
            return;
        }
        liveActive = false;
        finishActivity();
    }

    /**
     * 注册直播或同屏界面
     *
     * @param activity 直播或同屏界面
     */
    public void registerActivity(final Activity activity) {
        // An activity that is already finishing is not registered.
        if (activity.isFinishing()) {
            return;
        }
        if (liveActive) {
            activityRef = new WeakReference<>(activity);
        } else {
            // Live mode ended before the activity registered, so the activity is closed instead of
            // staying on screen.
            activity.finish();
        }
    }

    /**
     * 关闭注册的界面
     */
    private void finishActivity() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
            // Cleared whether or not the activity was still alive, so a later stop finds nothing
            // to finish.
            activityRef = null;
        }
    }

    @Override
    public void stop(Context context) {
        stopLive(context);
    }
}
