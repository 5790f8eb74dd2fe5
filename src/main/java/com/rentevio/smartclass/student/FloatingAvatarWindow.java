/*
 * Shows the student's avatar in a system overlay window that stays above other apps, and a tap on
 * it reopens MainActivity with a "show_main" extra. Drags reported by the FloatFrameLayout come
 * through onUpdateViewPosition into layoutParams, which persist across hide and show. show() adds
 * the view and registers this object with the controller, either at once or when App reports the
 * controller ready. hide() removes the view and unregisters. The shown flag gates every avatar
 * reload, so callbacks arriving while hidden do nothing; detach reloads the same avatar in grey.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.transform.MaskTransformation;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.jqkjnet.student.R;

final class FloatingAvatarWindow implements FloatFrameLayout.OnUpdateViewPositionListener, AvatarListener {

    private final Context context;
    private final WindowManager.LayoutParams layoutParams;
    private final View view;
    private final ImageView avatarView;

    /**
     * True from show() until hide(); every window-manager update and avatar reload checks it
     * first.
     */
    private boolean shown;

    FloatingAvatarWindow(Context context) {
        this.context = context;

        // Pixels per dp, used for the 25dp top offset: at density 2.0, y starts at 50 pixels.
        final float scale = context.getResources().getDisplayMetrics().density;

        layoutParams = new WindowManager.LayoutParams();
        // From Android 8.0, app overlays must use TYPE_APPLICATION_OVERLAY; older releases take
        // TYPE_SYSTEM_ALERT.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = Math.round(25 * scale);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Not focusable, so keys and the soft keyboard stay with the app underneath; x and y are
        // measured from the screen's top-left corner.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // No parent here; the window manager becomes the view's parent when show() adds it.
        view = LayoutInflater.from(context).inflate(R.layout.view_main_window, null);
        avatarView = view.findViewById(R.id.imageView);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("show_main", true);
                // NEW_TASK lets the start work from a context that need not be an activity;
                // CLEAR_TOP reuses an existing MainActivity instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        final View floatingView = view.findViewById(R.id.floatingView);
        // Only a FloatFrameLayout reports drags; with any other view type the window stays at its
        // initial position.
        if (floatingView != null && floatingView instanceof FloatFrameLayout) {
            ((FloatFrameLayout) floatingView).setOnUpdateViewPositionListener(this);
        }
    }

    @Override
    public void onControllerAttached(StudentController controller) {
        // Attach shows the controller's avatar in its online form.
        if (shown) {
            updateAvatar(controller.getAvatarUrl(), true);
        }
    }

    @Override
    public void onControllerDetached(StudentController controller) {
        // Detach reloads the same URL in the grey, offline form.
        if (shown) {
            updateAvatar(controller.getAvatarUrl(), false);
        }
    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onUserUpdated(String userId, String name, String roomId, String avatarUrl) {
        if (shown) {
            updateAvatar(avatarUrl, true);
        }
    }

    @Override
    public void onUpdateViewPosition(View floatingView, int x, int y) {
        // Stored even while hidden, so the next show() places the window where it was last
        // dragged.
        layoutParams.x = x;
        layoutParams.y = y;
        if (shown) {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.updateViewLayout(view, layoutParams);
            }
        }
    }

    /**
     * Picks the online or offline icon as the fallback, then either loads the URL through Glide
     * with the circle mask or shows the icon alone when the path is null.
     */
    private void updateAvatar(String path, boolean online) {
        @DrawableRes int defaultAvatarRes = online ? R.mipmap.ic_user_circle_photo_online : R.mipmap.ic_user_circle_photo_offline;
        if (path != null) {
            if (!online) {
                // Keeps any existing query: "a.png" becomes "a.png?gray=true", and "a.png?s=1"
                // becomes "a.png?s=1&gray=true".
                path += path.contains("?") ? "&gray=true" : "?gray=true";
            }
            // The placeholder and the error image are the same state icon, so a failed load still
            // shows online or offline; the mask transformation gets the offline flag as well.
            RequestOptions options = new RequestOptions().dontAnimate()
                    .placeholder(defaultAvatarRes)
                    .error(defaultAvatarRes)
                    .transform(new MaskTransformation(avatarView.getContext(), R.mipmap.ic_user_circle_photo_mask, !online));
            Glide.with(avatarView.getContext())
                    .load(path)
                    .apply(options)
                    .into(avatarView);
        } else {
            avatarView.setImageResource(defaultAvatarRes);
        }
    }

    void show() {
        if (!shown) {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.addView(view, layoutParams);
            }
            shown = true;
            // If the controller does not exist yet, registration waits for App's ready callback,
            // which checks shown again so that a hide() in between does not register a hidden
            // window.
            StudentController controller = App.getRemoteService();
            if (controller != null) {
                controller.addAvatarListener(this);
            } else {
                App.attachListener(new App.RemoteServiceListener() {
                    @Override
                    public void onRemoteServiceReady(StudentController controller) {
                        if (shown) controller.addAvatarListener(FloatingAvatarWindow.this);
                    }
                });
            }
        }
    }

    void hide() {
        if (shown) {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            shown = false;
            // Unregisters only if the controller is available now; shown=false already makes later
            // avatar callbacks no-ops.
            StudentController controller = App.getRemoteService();
            if (controller != null) {
                controller.removeAvatarListener(this);
            }
        }
    }

}
