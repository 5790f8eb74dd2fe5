/*
 * Shows a short message as a centred system overlay window for five seconds. The constructor
 * builds the window parameters and inflates a positive or negative layout once. show adds that
 * view to the WindowManager and schedules hide on the main looper. The shown flag stops the view
 * from being added twice or removed when it is absent.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.rentevio.jqkjnet.student.R;

import java.lang.ref.SoftReference;

public class FloatingMessage {

    private boolean shown;
    private Handler handler;
    /**
     * Held softly so the message does not keep the context alive; both show and hide read it back
     * and skip their work when it is gone.
     */
    private SoftReference<Context> contextRef;
    private final LayoutParams layoutParams;
    private final View view;

    public FloatingMessage(Context context, String message, boolean positive) {
        contextRef = new SoftReference<>(context);
        // Bound to the main looper so the delayed hide runs on the UI thread no matter which
        // thread called show.
        handler = new Handler(Looper.getMainLooper());
        final LayoutInflater inflater = LayoutInflater.from(context);
        layoutParams = new LayoutParams();
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; older releases use
        // TYPE_SYSTEM_ALERT.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;

        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        view = inflater.inflate(positive ? R.layout.student_show_positive : R.layout.student_show_negative, null);
        // A null message leaves whatever text the layout already has.
        if (message != null) {
            ((TextView) view.findViewById(com.stfalcon.chatkit.R.id.info)).setText(message);
        }
    }

    private void hide() {
        Context context = contextRef.get();
        if (context != null && shown) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(view);
            shown = false;
        }
    }

    public void show() {
        Context context = contextRef.get();
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (!shown) {
                try {
                    // addView throws when the app may not draw overlays; the exception is printed,
                    // shown stays false and no hide is scheduled.
                    wm.addView(view, layoutParams);
                    shown = true;
                    // Removes the window after 5000 ms; calling show again while it is shown
                    // neither re-adds it nor extends this delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 5000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
