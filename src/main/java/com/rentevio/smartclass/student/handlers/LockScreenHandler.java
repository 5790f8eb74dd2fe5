/*
 * Shows or removes LockScreenActivity as MsgHDLock messages arrive, with the work deferred through
 * session.post. The locked flag is set when the lock screen is launched and gates hideLockScreen,
 * so an unlock or stop without an earlier lock does nothing. stop unlocks.
 */
package com.rentevio.smartclass.student.handlers;

import android.content.Context;
import android.content.Intent;

import com.rentevio.smartclass.msg.MsgHDLock;
import com.rentevio.smartclass.student.LockScreenActivity;
import com.msg.core.MessageSession;
import com.msg.core.message.Message2;

/**
 * 处理屏幕锁定
 */
public class LockScreenHandler implements LifecycleHandler {
    /**
     * Set by showLockScreen, and cleared by hideLockScreen before the activity is asked to finish.
     */
    private boolean locked = false;

    public LockScreenHandler() {

    }

    @Override
    public void start(Context context) {

    }


    @Override
    public boolean handleMessage(final MessageSession session, String who, Message2 msg) {
        if (msg instanceof MsgHDLock) {
            final MsgHDLock lockMsg = (MsgHDLock) msg;
            session.post(new Runnable() {
                @Override
                public void run() {
                    if (lockMsg.lock) {
                        showLockScreen(session.getContext());
                    } else {
                        hideLockScreen(session.getContext());
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void showLockScreen(Context context) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        // Repeated lock messages relaunch with SINGLE_TOP, so a lock screen already on top is
        // reused instead of stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        locked = true;
    }

    private void hideLockScreen(Context context) {
        if (!locked) {
            return;
        }
        locked = false;
        // The flag is already cleared here, so a second unlock will not ask the activity to finish
        // again.
        LockScreenActivity.requestFinish(context, LockScreenActivity.class);
    }

    @Override
    public void stop(Context context) {
        hideLockScreen(context);
    }

}
