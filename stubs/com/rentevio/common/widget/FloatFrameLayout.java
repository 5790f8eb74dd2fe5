/*
 * Stand-in for com.rentevio.common.widget.FloatFrameLayout (vendor common library, not served):
 * a FrameLayout that follows a drag and reports the window position it should move to.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class FloatFrameLayout extends FrameLayout {

    public interface OnUpdateViewPositionListener {
        void onUpdateViewPosition(View floatingView, int x, int y);
    }

    private OnUpdateViewPositionListener listener;
    private float downX, downY, downRawX, downRawY;
    private boolean dragging;

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true once the touch has moved past the touch slop; from then on the frame follows it.
     */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && (Math.abs(ev.getRawX() - downRawX) > slop || Math.abs(ev.getRawY() - downRawY) > slop)) {
                    dragging = true;
                }
                if (dragging && listener != null) {
                    listener.onUpdateViewPosition(this, Math.round(ev.getRawX() - downX), Math.round(ev.getRawY() - downY));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                return wasDragging;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }
}
