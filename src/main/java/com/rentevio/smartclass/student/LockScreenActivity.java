/*
 * A full-screen lock screen that shows over the keyguard, keeps the display on, hides the system
 * bars and ignores the back key.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.view.WindowManager;

import com.rentevio.jqkjnet.student.R;

/**
 * 锁屏界面: full screen, back does nothing; closed through requestFinish.
 */
public class LockScreenActivity extends WakeableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();
        setContentView(R.layout.activity_lock_screen);
    }

    /**
     * Overridden without calling super, so back cannot close this screen.
     */
    @Override
    public void onBackPressed() {
        // locked: back does nothing
    }
}
