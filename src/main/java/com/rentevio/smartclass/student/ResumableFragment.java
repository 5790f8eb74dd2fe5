/*
 * Base fragment that holds work back until it is both resumed and added, then runs it. On each
 * resume it posts itself to App's handler and re-checks every 300 ms until App has the student
 * controller, then passes it to onControllerReady; pausing cancels that polling. Tasks queued
 * while not ready run in order during onResume, and window focus changes are forwarded to nested
 * ResumableFragments.
 */
package com.rentevio.smartclass.student;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class ResumableFragment extends Fragment implements Runnable {

    /**
     * Created on first use; tasks are deduplicated by equals and cleared once onResume has run
     * them.
     */
    private List<Runnable> pendingTasks;

    protected void onControllerReady(StudentController remoteService) {
    }

    protected void runWhenReady(Runnable r) {
        if (isReady()) {
            // From another thread the task goes through App's handler instead of running inline.
            if (Looper.myLooper() != Looper.getMainLooper())
                getHandler().post(r);
            else
                r.run();
        } else {
            if (pendingTasks == null)
                pendingTasks = new ArrayList<>();
            if (!pendingTasks.contains(r))
                pendingTasks.add(r);
        }
    }

    /**
     * Recurses through child fragments, so focus reaches ResumableFragments at any nesting depth.
     */
    protected void propagateWindowFocus(boolean hasFocus) {
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof ResumableFragment) {
                    ((ResumableFragment) f).propagateWindowFocus(hasFocus);
                }
            }
        }
    }

    protected boolean isReady() {
        return isResumed() && isAdded();
    }

    public Handler getHandler() {
        return App.getHandler();
    }

    /**
     * WakeableActivity swallows back-key releases while any of its direct ResumableFragments
     * returns true here.
     */
    public boolean needsWait() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the posted polling run so that onControllerReady is not reached while paused.
        getHandler().removeCallbacks(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than run, so the first controller check happens after onResume returns.
        getHandler().post(this);
        if (pendingTasks != null && pendingTasks.size() > 0) {
            for (Runnable r : pendingTasks) {
                r.run();
            }
            pendingTasks.clear();
        }
    }

    @Override
    public void run() {
        StudentController remoteService = App.getRemoteService();
        if (remoteService != null) {
            onControllerReady(remoteService);
        } else
            getHandler().postDelayed(this, 300);
    }
}
