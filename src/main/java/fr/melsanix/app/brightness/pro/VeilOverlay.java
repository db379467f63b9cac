/*
 * Wraps one inflated layout in its own overlay window, placed by gravity plus an x and y offset.
 * The attached flag records whether the view is in the window manager. show and hide return at
 * once when the state already matches, so repeated calls do nothing. setPosition and setSize push
 * changes immediately only while attached; otherwise the new values apply at the next show.
 */
package fr.melsanix.app.brightness.pro;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class VeilOverlay {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final View view;
    /**
     * True between show and hide; the view starts detached.
     */
    private boolean attached;

    public void show() {
        if (attached)
            return;
        attached = true;
        windowManager.addView(view, params);
    }

    public View getView() {
        return view;
    }

    public void setPosition(int x, int y) {
        params.x = x;
        params.y = y;
        if (attached)
            windowManager.updateViewLayout(view, params);
    }

    public void hide() {
        if (!attached)
            return;
        attached = false;
        windowManager.removeView(view);
    }

    public void setSize(int width, int height) {
        params.height = height;
        params.width = width;
        if (attached)
            windowManager.updateViewLayout(view, params);
    }

    public VeilOverlay(Context context, int gravity, int layoutId, boolean isFocusable) {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            type = WindowManager.LayoutParams.TYPE_PHONE;
        int flags;
        // Without isFocusable the window is also not touchable, so touches pass through the veil
        // to whatever lies below. With isFocusable only that flag is dropped, so a help layout's
        // buttons get taps while the window still takes no key focus.
        if (! isFocusable)
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type, flags, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;

        params.x = 0;
        params.y = 0;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        attached = false;
        // The view is inflated without a parent, so the window size comes from params:
        // WRAP_CONTENT until setSize changes it.
        view = LayoutInflater.from(context).inflate(layoutId, null);
    }
}
