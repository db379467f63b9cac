/*
 * Runs as a foreground service that floats a draggable sun icon over other apps and turns vertical
 * drags of it into writes of the system screen brightness. onCreate must run first. It starts the
 * notification, which also sets density, then reads the screen size and calibrates the brightness
 * scale. It then builds the full-screen black veil and the one-time help overlays, and only then
 * attaches the sun. The touch listener reads the brightness on touch down, rewrites it on every
 * move and recentres the icon on release. visible records whether sunView is attached, and every
 * method that adds or removes it checks that flag first.
 */
package fr.melsanix.app.brightness.pro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.melsanix.app.brightness.R;

import registry.ServiceRegistry;

public class BrightnessService extends Service {
    private NotificationHelper notificationHelper;
    private WindowManager windowManager;
    private View sunView;
    /**
     * Window parameters of the sun. The touch listener moves y and flips gravity in them, and
     * every method that updates or re-adds sunView reuses them.
     */
    WindowManager.LayoutParams layoutParams;
    private final IBinder binder = new LocalBinder();
    private BrightnessApplication app;
    /**
     * Brightness read at touch down. Each move maps the drag around this value rather than setting
     * an absolute level.
     */
    private int savedBrightness;
    /**
     * Negative half of the sun's pixel size, set by setSunSize, so x shifts the window by half its
     * width.
     */
    private int touchOffsetX = 0;
    private boolean sideLeft;
    private final int zero = 0;
    /**
     * True while sunView is added to windowManager; it guards each addView and removeView of the
     * sun.
     */
    private boolean visible;
    /**
     * Sun opacity in percent, restored two seconds after a drag ends.
     */
    private int currentLevel;
    /**
     * Screen-covering black layer whose alpha darkens the screen past the lowest brightness.
     */
    private VeilOverlay veilOverlay;
    /**
     * Current help window. It is reassigned when the second help page replaces the first, so
     * onDestroy hides whichever one is showing.
     */
    private VeilOverlay helpOverlay;
    private View blackVeilView;
    /**
     * Filled in startForegroundNotification and used to turn dp sizes into pixels.
     */
    float density;
    /**
     * Re-read on each configuration change. The width sets the left/right switch point and the
     * height sets the drag range.
     */
    int screenWidth;
    int screenHeight;

    /**
     * After a rotation the display metrics are read again, so the side test and the brightness
     * mapping use the new width and height; the sun is then put back at the vertical centre.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        super.onConfigurationChanged(newConfig);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        updateWindowPosition();
    }

    /**
     * Returned by onBind so that a bound client in the same process can call this service's
     * methods directly through getService.
     */
    public class LocalBinder extends Binder {

        public BrightnessService getService() {
            return BrightnessService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BrightnessService() {
        visible = false;
        currentLevel = 0;
    }

    /**
     * Starts the service in the foreground with an ongoing notification; tapping it opens
     * BrightnessMainActivity with the CLOSE extra set. The same id goes to NotificationHelper and
     * to startForeground, so both refer to one notification. It also sets density, so it must run
     * before setSunSize or the second help page read it.
     */
    private void startForegroundNotification() {
        notificationHelper = new NotificationHelper(this, 1337);
        notificationHelper.initBuilder();
        notificationHelper.show(getString(R.string.app_name),getString(R.string.service_running));
        Intent closeIntent = new Intent(getApplicationContext(), BrightnessMainActivity.class);
        closeIntent.putExtra("CLOSE", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationHelper.setContentIntent(pendingIntent);
        startForeground(1337,notificationHelper.getBuilder().build());
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Vibrates for the given milliseconds, but only when the application's vibrate setting is on.
     * Nothing happens when no vibrator service is returned.
     */
    private void vibrate(int duration) {
        if (app.isVibrate()) {
            Vibrator vibe = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibe != null) {
                vibe.vibrate(duration);
            }
        }
    }

    /**
     * Installs the drag handler on the sun. Touch down shows the sun fully opaque and records the
     * start positions and the current brightness. Each move follows the finger vertically, flips
     * the sun to the nearer screen edge and writes a new brightness. Release recentres the window
     * and restores the stored opacity two seconds later.
     */
    public void setupTouchListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            private int startY;
            private float startRawY;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        vibrate(50);
                        ImageView sun = sunView.findViewById(R.id.sun);
                        sun.setAlpha(1.0f);
                        // Remember the initial touch Y and the window Y
                        startY = layoutParams.y;
                        startRawY = event.getRawY();
                        try {
                            // If the setting is missing, the exception is caught and the drag maps
                            // around 0 instead.
                            savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                            savedBrightness = 0;
                        }
                        return true;
                    case  MotionEvent.ACTION_UP:
                        // Handler() binds to the looper of the thread that delivers touches, so
                        // setSunAlpha runs on that thread two seconds later.
                        Handler h = new Handler();
                        h.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        setSunAlpha(currentLevel);
                                    }
                                },2000);
                        // Recentring on release makes every drag start from y 0. There the mapping
                        // gives l close to 0, so the brightness stays near savedBrightness until
                        // the finger moves.
                        updateWindowPosition();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // x is set to 0 while moving; updateWindowPosition puts the half-size
                        // offset back on release.
                        layoutParams.x = 0;
                        layoutParams.y = startY + (int)(event.getRawY() - startRawY);
                        // The side changes only when the finger crosses the middle of the screen.
                        // The LEFTSIDE preference is written only on that change, not on every
                        // move.
                        if (event.getRawX() < screenWidth/2) {
                            if (!sideLeft) {
                                app.writeBoolean("LEFTSIDE", true);
                                sideLeft = true;
                                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                            }
                        } else {
                            if (sideLeft) {
                                app.writeBoolean("LEFTSIDE", false);
                                sideLeft = false;
                                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                            }
                        }
                        // Map the vertical position to a brightness relative to the one read at touch start
                        int twoThirdsOfTheScreenHeight = screenHeight * 2/3;
                        int yPosition = layoutParams.y + twoThirdsOfTheScreenHeight / 2;
                        int maxVal = app.getMaxVal();
                        // On a screen 1920 pixels high the range is 1280. With a scale of 255, y 0
                        // gives yPosition 640 and currentVal 255 - 127 = 128; y -640 gives 255 and
                        // y 640 gives 0.
                        int currentVal = maxVal - (yPosition*maxVal/twoThirdsOfTheScreenHeight);
                        int clampedVal = currentVal;
                        if (clampedVal < zero) {
                            clampedVal = 0;
                        }
                        if (clampedVal > maxVal) {
                            clampedVal = maxVal;
                        }
                        // l runs from -1 at the bottom to 1 at the top. Above 0 it scales the
                        // headroom up to maxVal; below 0 it scales the distance down to 0. So l 1
                        // gives maxVal, l -1 gives 0 and l 0 keeps savedBrightness; with saved 100
                        // and l 0.5 the result is 100 + 0.5*155, rounded to 178.
                        float l = ((float)clampedVal/(float)maxVal)*2 - 1;
                        int coef ;
                        if (l > 0) {
                            coef = maxVal - savedBrightness;
                        } else {
                            coef = savedBrightness;
                        }
                        int newRelBrightness = Math.round(savedBrightness + (l * coef));
                        if (newRelBrightness < zero) {
                            newRelBrightness = zero;
                        } else if (newRelBrightness > maxVal) {
                            newRelBrightness = maxVal;
                        }
                        // A failed write is only logged, and the drag goes on.
                        if (! Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newRelBrightness)) {
                            Log.e("ERROR", "Failed to change value");
                        }
                        // Only the unclamped negative value shows the veil. On the 0–255 scale the
                        // alpha byte grows 4 per unit, so -10 gives alpha 40, up to 252 from -63 on.
                        // Above 4000, the excess is divided by 16 first. Other scales keep the
                        // current colour.
                        if (currentVal < zero) {
                            // With the same 1920-pixel screen, y 800 gives yPosition 1440 and
                            // currentVal 255 - 286 = -31, so the veil alpha byte is 124.
                            int alphaVeil = -currentVal;
                            if (maxVal == 255) {
                                blackVeilView.setBackgroundColor(Math.min(alphaVeil, 63) * 0x04000000);
                            } else if (maxVal > 4000) {
                                blackVeilView.setBackgroundColor(Math.min(alphaVeil / 16, 63) * 0x04000000);
                            }
                            veilOverlay.show();
                        } else {
                            veilOverlay.hide();
                        }
                        // Applies the new y and any gravity change after each move event.
                        windowManager.updateViewLayout(sunView, layoutParams);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Order matters here. The touch handling needs app. startForegroundNotification sets density
     * before setSunSize and the second help page use it. Calibration of maxVal finishes before the
     * listener that reads it is installed.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        ServiceRegistry.setService(this);
        app = (BrightnessApplication) getApplication();
        currentLevel = app.getOpacity();
        startForegroundNotification();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Manual mode makes the system use the SCREEN_BRIGHTNESS values written during drags
        // instead of adaptive brightness.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        int layoutParamsType;
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);

        // The last side is restored from the LEFTSIDE preference; the default is the right edge.
        sideLeft = app.readBoolean("LEFTSIDE", false);
        if (sideLeft) {
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        } else {
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        }
        veilOverlay = new VeilOverlay(this,Gravity.TOP | Gravity.LEFT, R.layout.veil_layout, false);
        blackVeilView = veilOverlay.getView().findViewById(R.id.black_veil);
        // The veil is a square twice the larger screen side, anchored at the top left, so it
        // covers the screen in either orientation without resizing; 1080x1920 gives 3840x3840.
        int largerSide = screenWidth;
        if (largerSide < screenHeight) largerSide = screenHeight;
        veilOverlay.setPosition(0, 0);
        veilOverlay.setSize(2*largerSide,2*largerSide);
        // Each help page is shown once. Its flag is cleared before it is shown, and closing page
        // one opens page two only while HELP2_WIZARD is still set.
        if (app.readBoolean("HELP1_WIZARD", true)) {
            app.writeBoolean("HELP1_WIZARD", false);

            helpOverlay = new VeilOverlay(this, Gravity.CENTER_VERTICAL | Gravity.RIGHT, R.layout.help1_layout, true);
            helpOverlay.setPosition((int)(metrics.density*15), 0);
            Button help1Close = helpOverlay.getView().findViewById(R.id.bt_help_close);
            help1Close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helpOverlay.hide();
                    if (app.readBoolean("HELP2_WIZARD", true)) {
                        app.writeBoolean("HELP2_WIZARD", false);

                        helpOverlay = new VeilOverlay(getApplicationContext(), Gravity.CENTER_VERTICAL | Gravity.RIGHT, R.layout.help2_layout, true);
                        helpOverlay.setPosition((int)(density*15), 0);
                        Button help2Close = helpOverlay.getView().findViewById(R.id.bt_help_close);
                        help2Close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                helpOverlay.hide();
                            }
                        });
                        helpOverlay.show();
                    }
                }
            });
            helpOverlay.show();
        }
        // The sun starts at the vertical centre. x is still 0 here because setSunSize has not run
        // yet.
        layoutParams.x = touchOffsetX;
        layoutParams.y = 0;


        sunView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.button_layout, null);

        Log.e("Calibrate","Max is ### "+ app.getMaxVal());
        // A stored scale of 0 means no scale is known yet, so 255 is stored. It is replaced by
        // 4096 when the current brightness already exceeds 255, for example a reading of 1200. A
        // missing brightness setting aborts creation with a RuntimeException.
        if (app.getMaxVal() == 0) {
            app.writeInt("MAXVAL", 255);
            int relBrightness;
            try {
                relBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                Log.e("Setup", "current is " + relBrightness);
                if (relBrightness > 255) {
                    app.setMaxVal(4096);
                    app.writeInt("MAXVAL", 4096);
                }
            } catch (Settings.SettingNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        setupTouchListener(sunView);
        // visible is set only after the view is attached. setSunSize(-1) then applies the stored
        // size and the matching x offset.
        windowManager.addView(sunView,layoutParams);
        visible = true;
        setSunSize(-1);
    }

    @Override
    public void onDestroy() {
        // stopService ends the service without stopOverlay, so the windows go here as well.
        if (visible) windowManager.removeView(sunView);
        visible = false;
        veilOverlay.hide();
        if (helpOverlay != null) helpOverlay.hide();
        // Removes this instance from ServiceRegistry, where onCreate placed it.
        ServiceRegistry.setService(null);
        super.onDestroy();
    }

    /**
     * y 0 is the vertical centre under CENTER_VERTICAL, and x is offset by half the sun size.
     * sunView is updated, removed and added again only while it is attached.
     */
    public void updateWindowPosition() {
        if (layoutParams != null) {
            // Both coordinates are reset, so any offset left by a drag is discarded.
            layoutParams.x = touchOffsetX;
            layoutParams.y = 0;
            if (windowManager != null && sunView != null && visible) {
                windowManager.updateViewLayout(sunView, layoutParams);
                windowManager.removeView(sunView);
                windowManager.addView(sunView, layoutParams);
            }
        }
    }

    /**
     * Removes the sun, hides the veil, drops the foreground notification and stops the service.
     * visible is cleared first, so the onDestroy that follows does not remove sunView a second
     * time.
     */
    public void stopOverlay() {
        if (visible) {
            visible = false;
            windowManager.removeView(sunView);
        }
        veilOverlay.hide();
        stopForeground(true);
        notificationHelper.cancel();
        stopSelf();
    }

    /**
     * alpha is a percentage: 50 gives an opacity of 0.5f. It is stored in currentLevel even when
     * sunView is missing, so the restore after a drag uses it.
     */
    public void setSunAlpha(int alpha) {
        currentLevel = alpha;
        if (sunView != null) {
            float f = (float) (alpha * 0.01);
            ImageView imageView = sunView.findViewById(R.id.sun);
            imageView.setAlpha(f);
        }
    }

    /**
     * size is in dp and gets 20 added: 30 at density 2 gives (30+20)*2 = 100 pixels and
     * touchOffsetX -50. A negative size uses app.getSize() as the pixel size instead. The pixel
     * size is saved under SIZE, and the window layout is updated; a failed update, such as one on
     * a detached view, is only logged.
     */
    public void setSunSize(int size) {
        int newSize = (int)((size + 20) * density);
        if (size < 0) {
            newSize = app.getSize();
        }
        LinearLayout.LayoutParams params;
        ImageView imageView = sunView.findViewById(R.id.sun);
        if (imageView != null) {
            Log.e("INIT","Size "+newSize);
            params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            params.width  = newSize;
            params.height = newSize;
            touchOffsetX = -newSize / 2; // Identifier le Centre de la fenêtre au Centre du Soleil
            imageView.setLayoutParams(params);
            app.writeInt("SIZE", newSize);
            if (layoutParams != null) {
                layoutParams.x = touchOffsetX;
                layoutParams.y = 0;
                if (windowManager != null && sunView != null) {
                    try {
                        windowManager.updateViewLayout(sunView, layoutParams);
                    } catch (Exception e) {
                        Log.e("ERROR", "Failed to update Layout");
                    }
                }
            }
        }
    }

    /**
     * Toggle the overlay visibility by removing or adding
     * the drawable view to the WindowManager
     */
    public void toggleVisibility() {
        if (visible) {
            visible = false;
            if (sunView != null && windowManager != null) {
                windowManager.removeView(sunView);
            }
        } else {
            visible = true;
            if (sunView != null && windowManager != null) {
                // Re-adding uses the current layoutParams, so the sun comes back with its last
                // position and gravity.
                windowManager.addView(sunView, layoutParams);
            }
        }
    }
}
