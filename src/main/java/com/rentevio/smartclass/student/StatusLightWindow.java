/*
 * Keeps a small status indicator floating in the top-left corner of the screen, as an overlay
 * window that lets touches and focus pass through. The constructor fixes the window parameters and
 * inflates the view once. show and hide add and remove that view through the WindowManager,
 * guarded by the shown flag. The state setters recolour the indicator image whether or not the
 * window is showing.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.rentevio.jqkjnet.student.R;

final class StatusLightWindow {

    private final View view;
    private final LayoutParams layoutParams;
    private final ImageView indicator;
    private boolean shown;

    StatusLightWindow(Context context) {
        layoutParams = new LayoutParams();
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        // Not touchable and not focusable, so taps and key input go to whatever lies beneath the
        // light.
        layoutParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                LayoutParams.FLAG_NOT_TOUCHABLE |
                LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.view_status_light_window, null);
        indicator = view.findViewById(R.id.indicator);
    }

    /**
     * Wraps the drawable for DrawableCompat tinting and mutates it, so the colour applies to this
     * copy only and not to other users of the same resource's shared state.
     */
    private static Drawable tint(Context context, int drawableRes, int colorRes) {
        Resources res = context.getResources();
        Drawable drawable = DrawableCompat.wrap(res.getDrawable(drawableRes));
        drawable = drawable.mutate();
        DrawableCompat.setTintList(drawable, res.getColorStateList(colorRes));
        return drawable;
    }

    /**
     * Returns without doing anything if the layout has no indicator view; each call builds a
     * freshly tinted drawable from the same image.
     */
    private void setIndicatorColor(int colorRes) {
        if (indicator != null) {
            Drawable tinted = tint(indicator.getContext(), R.mipmap.ic_status_light_indicator, colorRes);
            if (tinted != null) {
                indicator.setImageDrawable(tinted);
            }
        }
    }

    void show() {
        if (!shown) {
            Context context = view.getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    // Throws when overlay permission is missing; the error is printed and shown
                    // stays false, so a later show tries again.
                    wm.addView(view, layoutParams);
                    shown = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    boolean isShowing() {
        return shown;
    }

    /**
     * Clears the flag even when no WindowManager is found, so the next show attempts a fresh add.
     */
    void hide() {
        if (shown) {
            Context context = view.getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            shown = false;
        }
    }


    /**
     * 等待连接
     */
    public void setWaiting() {
        setIndicatorColor(R.color.status_light_waiting);
    }

    /**
     * 已连接
     */
    public void setConnected() {
        setIndicatorColor(R.color.status_light_connected);
    }

    /**
     * 已断开
     */
    public void setDisconnected() {
        setIndicatorColor(R.color.status_light_disconnected);
    }

    /**
     * 初始化失败
     */
    public void setInitError() {
        setIndicatorColor(R.color.status_light_init_error);
    }

    /**
     * 连接失败
     */
    public void setConnectFail() {
        setIndicatorColor(R.color.status_light_connect_fail);
    }
}
