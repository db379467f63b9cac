/*
 * Runs as a foreground service that keeps a small draggable button window above other apps and
 * turns vertical drags of it into writes of the system screen-brightness setting. onCreate builds
 * the shared window parameters, a full-screen veil overlay, one-time help overlays and the button
 * view, then attaches the button. The bound activity changes size, opacity and the maximum through
 * LocalBinder, while MyReceiver reaches the instance through ServiceHolder to toggle or stop it.
 * overlayShown records whether buttonView is attached, and the remove paths check it first. Side,
 * size, opacity, maximum and the last ad time persist in default shared preferences.
 */
package fr.melsanix.app.brightness;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Calendar;

import fr.melsanix.app.brightness.pro.VeilOverlay;

public class BrightnessService extends Service {

    /**
     * Window parameters shared by the button view and the touch handler; x and y are offsets from
     * the edge chosen by gravity, and gravity switches between left and right as the user drags.
     */
    WindowManager.LayoutParams layoutParams ;

    private WindowManager  windowManager;
    private View buttonView ;

    private VeilOverlay helpOverlay;
    private VeilOverlay veilOverlay;

    private View veilView ;
    /**
     * True while the button is anchored to the left edge; mirrored into the LEFTSIDE preference so
     * the side is restored in onCreate.
     */
    private boolean leftSide;

    /**
     * True only while buttonView is attached to windowManager.
     */
    private boolean overlayShown = false;
    private NotificationHelper notificationHelper;


    /**
     * Brightness read when each touch starts; a drag moves up or down from this value rather than
     * from an absolute position.
     */
    private int originalBrightness;
    /**
     * Upper bound for every brightness write and the scale of the drag mapping; loaded from
     * MAXVAL, or 255 when no calibration was stored.
     */
    private int maxBrightness;
    private int opacity;
    int screenWidth;
    int screenHeight;
    float density;
    /**
     * Resting position re-applied by updateLayout; setOverlaySize sets hotPixelX to minus half the
     * sun width, and hotPixelY stays 0, which is the vertical centre under CENTER_VERTICAL
     * gravity.
     */
    private int hotPixelX = 0;
    private int hotPixelY = 0;



    private final IBinder mBinder = new LocalBinder();

    /**
     * In-process binder: the activity casts the IBinder it receives to this type and calls
     * getService to get this object and call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public BrightnessService getService() {
            // Return this instance of BrightnessService so clients can call public methods
            return BrightnessService.this;
        }
    }
    /**
     * Posts notification 1337 and promotes the service to the foreground; tapping it opens the
     * main activity with the CLOSE extra, which stops the service and finishes the activity.
     */
    private void startForegroundNotification() {

        notificationHelper = new NotificationHelper(this, 1337);
        notificationHelper.init();


        notificationHelper.setContent(getString(R.string.app_name), getString(R.string.service_running));
        Intent notificationIntent = new Intent(getApplicationContext(), BrightnessMainActivity.class);
        notificationIntent.putExtra("CLOSE", true);

        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        notificationHelper.setContentIntent(mPendingIntent);
        startForeground(1337, notificationHelper.getBuilder().build());

        // density is cached here; setOverlaySize and the layout listener convert between dp and
        // pixels with it, so onCreate must call this method before them.
        density = getResources().getDisplayMetrics().density;

    }

    /**
     * Update the layout with new layout parameters
     * We also remove the overlay and add it again
     */
    private void updateLayout() {
        // Null until onCreate builds the parameters.
        if (layoutParams == null) return;
        layoutParams.x = hotPixelX;
        layoutParams.y = hotPixelY;
        if ((windowManager != null) && (buttonView != null) && overlayShown) {
            // updateViewLayout needs buttonView to be attached, so a hidden overlay is left alone.
            windowManager.updateViewLayout(buttonView, layoutParams);
            // REMOVE AND ADD THE VIEW AGAIN
            windowManager.removeView(buttonView);
            windowManager.addView(buttonView, layoutParams);
        }

    }

    private boolean adLoaded = false;
    /**
     * Check if the ad must be shown
     */
    private void checkAd() {
        // LASTAD holds a millisecond timestamp; 0 means none has been stored yet, so the first
        // touch starts the one-day period from now.
        long adTime = getLongPref("LASTAD", Long.valueOf(0));
        if (adTime == 0) { // FIRST LAUNCH
            adTime = Calendar.getInstance().getTimeInMillis();
            putLongPref("LASTAD", adTime);
        }
        // Nothing shows until a day has passed since LASTAD; while adLoaded is false the method
        // returns after loadAd without touching LASTAD, so each later release checks again.
        if (Calendar.getInstance().getTimeInMillis() - adTime > 86400000 /* ONE DAY */) {
            if (!adLoaded) {
                loadAd();
                Log.e("Add", "Not loaded");
                return;
            } else {
                Log.e("Add", "Show !!");
                // Restarts the one-day period from the moment the view is shown.
                putLongPref("LASTAD", Calendar.getInstance().getTimeInMillis());
                adView.setVisibility(View.VISIBLE);
            }
        } else Log.e("Add", "Already displayed "+ ( Calendar.getInstance().getTimeInMillis() - adTime));
    }

    private View adView;

    private void loadAd() {

    }

    public int getIntPref(String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt(key, def);
    }

    public long getLongPref(String key, Long def) {
        return PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getLong(key, def);
    }

    /**
     * Show or hide the overlay
     */
    public void toggleOverlay() {
        // The flag flips even when buttonView or windowManager is null, in which case nothing is
        // attached or removed.
        if (overlayShown) {
            overlayShown = false;
            if (buttonView != null)
                if (windowManager != null)
                    windowManager.removeView(buttonView);
        } else {
            overlayShown = true;
            if (buttonView != null)
                if (windowManager != null)
                    windowManager.addView(buttonView, layoutParams);
        }

    }

    /**
     * Change the overlay size
     * @param size size of the sun in dp, minus 20
     */
    public void setOverlaySize(int size) {
        // buttonView is used without a null check, so this needs onCreate to have inflated it.
        ImageView sun = buttonView.findViewById(R.id.sun);
        // Example: size 30 at density 2.0 gives (30 + 20) * 2 = 100 pixels, stored as SIZE; the
        // activity's getSizeProgress turns it back into 100 / 2.0 - 20 = 30.
        int pixels = (int) ((size+20)*density);

        if (sun != null) {
            LinearLayout.LayoutParams fl = (LinearLayout.LayoutParams) sun.getLayoutParams();
            fl.width = pixels;
            fl.height = pixels;
            // A negative x pushes the window past whichever edge gravity anchors it to, by half
            // the sun width, e.g. -50 for a 100-pixel sun.
            hotPixelX = - pixels/2;
            sun.setLayoutParams(fl);
            Log.e("Size", "Size set to " + pixels);
            Log.e("SIZE", "Density "+ density);
            putIntPref("SIZE", pixels);
            if (layoutParams != null) {
                layoutParams.x = hotPixelX;
                layoutParams.y = hotPixelY;
                if ((windowManager != null) && (buttonView != null))
                    try {
                        windowManager.updateViewLayout(buttonView, layoutParams);
                    } catch (Exception e) { Log.e("ERROR", "Failed to update Layout"); }
            }
        }
    }


    /**
     * Set the touch listener for the overlay
     * the sun is the "center" of the view where user has to touch to
     * control the brightness
     */
    public void setTouchListener(View contentView) {
        contentView.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture state captured on ACTION_DOWN and read by every ACTION_MOVE of the same
            // gesture.
            private int initialY;
            private float initialTouchY;


            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialY = layoutParams.y;
                        initialTouchY = event.getRawY();
                        try {
                            originalBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
                        }  catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                            // When the setting is missing the drag starts from 0.
                            originalBrightness = 0;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Re-applies the resting position, so after release the button returns to
                        // the vertical centre, half hidden past its edge.
                        updateLayout();
                        checkAd();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // While dragging, x is 0 so the whole button sits flush with its edge
                        // instead of at the negative resting offset.
                        layoutParams.x = 0;
                        // The window follows the finger by the raw vertical distance moved since
                        // ACTION_DOWN.
                        layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY );

                        // Crossing the horizontal midpoint swaps the anchoring edge; the
                        // preference is written only when the side actually changes.
                        if (event.getRawX() < (screenWidth /2)) {
                            if (!leftSide) {
                                putBoolPref("LEFTSIDE", true);
                                leftSide = true;
                                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                            }
                        } else {
                            if (leftSide) {
                                putBoolPref("LEFTSIDE", false);
                                leftSide = false;
                                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                            }
                        }


                        // CALCULATE BRIGHTNESS
                        int limitSize = (2*screenHeight /3);
                        // Maps y over a band two-thirds of the screen high centred on the middle:
                        // the band top gives maxBrightness, its bottom 0, and below it the value
                        // goes negative. Example: screenHeight 1800, band 1200, max 255, y 300
                        // gives 900 * 255 / 1200 = 191, so value = 255 - 191 = 64.
                        int value = ( (layoutParams.y + limitSize/2 ) *maxBrightness) / limitSize;
                        value = maxBrightness - value;
                        int clamped = value;
                        if (clamped < 0) clamped = 0;
                        if (clamped > maxBrightness) clamped = maxBrightness;
                        // Rescales the clamped position to -1..1 with 0 at the band centre;
                        // continuing the example, 64 / 255 = 0.251 becomes -0.498.
                        float percentage = ((float) clamped / (float) maxBrightness);
                        percentage = (2* percentage) - 1;
                        // Below the centre the swing is originalBrightness toward 0, above it the
                        // headroom up to the maximum, so the centre keeps the original level.
                        // Example: original 100, percentage -0.498 gives round(100 - 49.8) = 50.
                        int maxDev = originalBrightness;
                        if (percentage > 0 ) maxDev = maxBrightness - originalBrightness;
                        int newBrightness = Math.round(originalBrightness + percentage * maxDev);
                        if (newBrightness < 0) {
                            newBrightness = 0;
                        } else if (newBrightness > maxBrightness){
                            newBrightness = maxBrightness;
                        }

                        // Writing SCREEN_BRIGHTNESS needs the write-settings permission the
                        // activity requests; a false result is only logged.
                        boolean result = android.provider.Settings.System.putInt(getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS,
                                newBrightness );
                        Log.w("Value", "New value " + originalBrightness + " > " +newBrightness +
                            " ("+maxBrightness +")");

                        if (!result) Log.e("ERROR", "Failed to change value");
                        // Below the minimum: darken the screen with the veil
                        if (value < 0) {
                            // Each step below the limit adds 4 to the alpha byte. For example,
                            // value -10 gives 0x28000000, up to 0xFC000000 from -63 on. Above 4000
                            // the steps are divided by 16, and other maxima leave the colour as it was.
                            if (maxBrightness == 255) veilView.setBackgroundColor(0x04000000*Math.min(-value, 63));
                            else if (maxBrightness > 4000)  veilView.setBackgroundColor(0x04000000*Math.min(-value/16, 63));
                            // The test uses the unclamped value, so the veil appears only once the
                            // finger passes below the band, where the brightness written is
                            // already 0.
                            veilOverlay.show();
                        } else veilOverlay.hide();
                        // Applies the new position and any gravity change made during this move.
                        windowManager.updateViewLayout(buttonView, layoutParams);

                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }



    public boolean getBoolPref(String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean(key, def);
    }


    /**
     * Stops the overlay
     * We also delete the current overlay (if it is displayed)
     * Delete the veil overlay, force the ad (if needed)
     */
    public void stopOverlay() {
        if (overlayShown) {
            overlayShown = false;
            windowManager.removeView(buttonView);
        }

        // The veil is hidden whether or not the button was shown.
        veilOverlay.hide();

        checkAd();
        stopForeground(true);
        notificationHelper.cancel();
        // stopSelf leads to onDestroy, which finds overlayShown already false and leaves the
        // button alone.
        stopSelf();
    }

    /**
     * Set the max brightness
     */
    public void setMaxBrightness(int maxVal) {
        // Takes effect on the next drag; persisting MAXVAL is done by the caller.
        maxBrightness = maxVal;
    }


    public void putIntPref(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext()).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLongPref(String key, Long value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext()).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putBoolPref(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext()).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Set the opacity of the overlay
     */
    public void setOpacity(int opa) {
        opacity = opa;
        ImageView sun = buttonView.findViewById(R.id.sun);
        // opa is a percentage from the opacity seek bar, e.g. 40 gives alpha 0.4; only the sun
        // image fades, not the whole window.
        sun.setAlpha((float) (opa * 0.01 ));
    }

    /** Returns the binder for clients */
    @Override
    public IBinder onBind(Intent intent) {

        // Every client gets the same binder.
        return mBinder;
    }
    /**
     * Called when the viewPort has been rotated (or else)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-reads the display size after a rotation so the midpoint test and the brightness band
        // use the new dimensions.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }

        super.onConfigurationChanged(newConfig);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        updateLayout();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so MyReceiver can reach this instance; onDestroy clears it.
        ServiceHolder.setService(this);
        // Runs first because it also sets density, which the size code below relies on.
        startForegroundNotification();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) { wm.getDefaultDisplay().getMetrics(dm);
        }
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Forces manual mode so the SCREEN_BRIGHTNESS values written during drags are not
        // overridden by automatic brightness.
        Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // TYPE_APPLICATION_OVERLAY is required for app overlays from Android O on; older versions
        // use TYPE_PHONE.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable and not touch-modal, so keys and touches outside the button still reach
        // the apps underneath.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        boolean side = getBoolPref("LEFTSIDE", false);
        if (side) {
            leftSide = true;
            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        } else {
            leftSide = false;
            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }

        // VEIL
        veilOverlay = new VeilOverlay(this, Gravity.LEFT | Gravity.TOP,
                R.layout.veil_layout, false);
        veilView = veilOverlay.getView().findViewById(R.id.black_veil);
        // A square twice the longer side covers the screen in either orientation, e.g. 1080 x 2340
        // gives 4680 x 4680.
        int width = screenWidth < screenHeight ? screenHeight : screenWidth;
        veilOverlay.setPosition(0, 0);
        veilOverlay.setSize(2*width, 2*width);


        // HELPERS
        if (getBoolPref("HELP1_WIZARD", true)) {
            putBoolPref("HELP1_WIZARD", false);
            helpOverlay = new VeilOverlay(this, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                    R.layout.help1_layout, true);
            helpOverlay.setPosition((int)(15*dm.density), 0);
            Button help1Close = helpOverlay.getView().findViewById(R.id.bt_help_close);
            help1Close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    helpOverlay.hide();
                    if (getBoolPref("HELP2_WIZARD", true)) {
                        putBoolPref("HELP2_WIZARD", false);
                        helpOverlay = new VeilOverlay(getApplicationContext(), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                                R.layout.help2_layout, true);
                        helpOverlay.setPosition((int)(15*density), 0);
                        Button help2Close = helpOverlay.getView().findViewById(R.id.bt_help_close);
                        help2Close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                helpOverlay.hide();
                            }
                        });
                        helpOverlay.show();
                    }
                }
            });
            helpOverlay.show();
            }

        layoutParams.x = hotPixelX;
        layoutParams.y = hotPixelY;
        LayoutInflater layoutInflater = LayoutInflater.from(
                getApplicationContext());
        // Inflated without a parent, so the view has no size until the window lays it out.
        buttonView = layoutInflater.inflate(R.layout.button_layout, null);
        setOpacity(getIntPref("OPACITY", 100));
        // A freshly inflated view reports width 0, so normally the listener below runs after the
        // first layout: it turns the saved SIZE back into a seek-bar value, e.g. 100 pixels at
        // density 2.0 gives 30, applies it, unregisters itself and re-applies the position.
        if (buttonView.getWidth() != 0) {
            hotPixelX = - buttonView.getWidth()/2;
        } else {
            buttonView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int progress = getIntPref("SIZE", 50);
                            setOverlaySize( (int) (progress/density - 20) );
                            buttonView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            updateLayout();
                        }
                    });
        }
        // 255 is used until a calibration is stored.
        maxBrightness = getIntPref("MAXVAL", 255);
        setTouchListener(buttonView);
        // Attaching the view triggers the first layout, which fires the listener registered above.
        windowManager.addView(buttonView, layoutParams);
        overlayShown = true;
    }

    @Override
    public void onDestroy() {
        // stopService ends the service without stopOverlay, so the windows go here as well.
        if (overlayShown) windowManager.removeView(buttonView);
        overlayShown = false;
        veilOverlay.hide();
        // helpOverlay exists only if a help page was created in this run.
        if (helpOverlay != null) helpOverlay.hide();
        // Cleared so MyReceiver stops forwarding actions to a destroyed instance.
        ServiceHolder.setService(null);
        super.onDestroy();
    }

}
