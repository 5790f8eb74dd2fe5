/*
 * Base activity that wakes the device: on creation it turns the screen on, asks to dismiss the
 * keyguard and binds App's remote service. A resumed flag follows the lifecycle, and
 * runWhenResumed queues tasks until onPostResume, where each runs once. Starting any subclass with
 * a "finish" extra closes it, whether the intent arrives in onCreate or in onNewIntent. A back-key
 * release is swallowed while a top-level ResumableFragment needsWait, and window focus changes are
 * passed down to those fragments.
 */
package com.rentevio.smartclass.student;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.msg.core.message.Message2;

import java.util.ArrayList;
import java.util.List;

public abstract class WakeableActivity extends AppCompatActivity {

    /**
     * Guarded by this activity's monitor; tasks are deduplicated and cleared after running.
     */
    private List<Runnable> pendingTasks;
    /**
     * Set true in onCreate, onResumeFragments and onPostResume; set false in onPause and
     * onUserLeaveHint.
     */
    private boolean resumed;
    /**
     * Looked up lazily from App on the first reportError.
     */
    private StudentController controller;

    /**
     * A running instance gets the extra in onNewIntent; a new one finishes at the end of onCreate.
     * Outside an activity, NEW_TASK is required, and SINGLE_TOP reuses a top instance instead of
     * making another.
     */
    public static void requestFinish(Context context, Class<? extends WakeableActivity> activityClass) {
        Intent startIntent = new Intent(context, activityClass);
        startIntent.putExtra("finish", true);
        if (!(context instanceof WakeableActivity)) {
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(startIntent);
    }

    protected void hideSystemUi() {
        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // Hides the navigation bar; IMMERSIVE keeps it hidden through touches until the user
        // swipes from the edge.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(params);
    }

    protected void reportError(Message2 msg) {
        if (controller == null) {
            controller = App.getRemoteService();
        }
        // The message is dropped without notice while the controller is still unavailable.
        if (controller != null)
            controller.sendMessage(null, msg);
    }

    // synchronized: a page script's thread may queue a task while onPostResume runs the queue
    protected synchronized void runWhenResumed(Runnable r) {
        if (isActive()) {
            // While resumed, a call from a background thread is moved onto the UI thread; on the
            // main thread it runs inline.
            if (Looper.myLooper() != Looper.getMainLooper())
                runOnUiThread(r);
            else
                r.run();
        } else {
            if (pendingTasks == null)
                pendingTasks = new ArrayList<>();
            if (!pendingTasks.contains(r))
                pendingTasks.add(r);
        }
    }

    protected void runDelayed(Runnable r, long delay) {
        App.getHandler().postDelayed(r, delay);
    }

    protected boolean isActive() {
        return resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so runWhenResumed called during creation runs at once instead
        // of queuing.
        resumed = true;
        super.onCreate(savedInstanceState);
        App.bindRemoteService();
        // setTurnScreenOn exists from API 27; older releases use the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setTurnScreenOn(true);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // requestDismissKeyguard exists from API 26; the null callback means its outcome is not
        // observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager != null)
            keyguardManager.requestDismissKeyguard(this, null);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (getIntent().getBooleanExtra("finish", false))
            finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the release stops back navigation. Only the activity's direct fragments are
        // checked; nested ones are not.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f instanceof ResumableFragment) {
                        if (((ResumableFragment) f).needsWait()) {
                            return true;
                        }
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("finish", false))
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set before the queue drains, so a task that calls runWhenResumed runs inline rather than
        // adding to the list being iterated.
        resumed = true;
        // Same monitor as runWhenResumed, so a task queued from another thread cannot be added
        // while the list is iterated or cleared.
        synchronized (this) {
            if (pendingTasks != null && pendingTasks.size() > 0) {
                for (Runnable r : pendingTasks) {
                    r.run();
                }
                pendingTasks.clear();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        resumed = true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through a user action counts as not resumed even before onPause arrives.
        resumed = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only direct fragments are visited here; each ResumableFragment forwards focus to its own
        // children.
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof ResumableFragment) {
                    ((ResumableFragment) f).propagateWindowFocus(hasFocus);
                }
            }
        }
    }

}
