package fr.melsanix.app.brightness;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * This is the main activity. It will request the permission to draw over others app
 * and the permission to change the system settings. It also displays the setup layout.
 */
public class BrightnessMainActivity extends AppCompatActivity {

    /**
     * Request code for the overlay settings screen. onActivityResult ignores the code and
     * refreshes the switches for every result.
     */
    public static int overlayRequestCode = 1234;
    private boolean serviceBound;
    private SharedPreferences prefs;

    /**
     * Refresh the switches according to the current permissions
     * If all switches are on, then it starts the service
     */
    private void refreshSwitches() {
         // Switches are only ever turned on here, never off. A switch unchecked by the user stays
         // unchecked until its permission is granted.
         Switch swch;
        if (canWriteSettings()) {
            swch=  findViewById(R.id.sysSwch);
            swch.setChecked(true);
            swch.setTextColor(Color.BLACK);
        }
        if (canDrawOverlays()) {
            swch = findViewById(R.id.onTopSwch);
            swch.setChecked(true);
            swch.setTextColor(Color.BLACK);
        }
        // The service starts only once both permissions are granted, whichever switch was granted
        // last.
        if (canWriteSettings() && canDrawOverlays()) startBrightnessService();
    }

    public int getIntPref(String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt(key, def);
    }

    public void putIntPref(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Gets the progression for the seekbar that controls the overlay size
     */
    public int getSizeProgress() {
        float density = getResources().getDisplayMetrics().density;
        Log.e("SIZE", "Density " + density);
        // Inverse of BrightnessService.setOverlaySize, which stores SIZE in pixels as (progress +
        // 20) * density. At density 2.0, SIZE 100 gives progress 30. The default of 50 gives a
        // negative progress once density is above 2.5.
        return (int) (getIntPref("SIZE", 50) / density - 20);
    }

    /**
     * This will stop the service and finish the activity
     */
    public void stopAndFinish() {
        // A fresh instance opened from the notification has no mIntent yet, so the service is
        // named here.
        stopService(new Intent(getApplication(), BrightnessService.class));
        finish();
    }


    /**
     * Check if the system setting can be changed
     * True if it can, false otherwise
     */
    public boolean canWriteSettings() {
        // Below API 23 the permission is granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.System.canWrite(this)) {
                Log.e("Main", "can't write");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the system setting can be changed
     * If it can, returns true
     * If it cant, the method opens the screen to request the permission
     * @return false is the permission has not been granted
     */
    public boolean requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Log.e("Main", "can't write");
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                // The result comes back through onActivityResult with request code 2, which
                // refreshes the switches.
                startActivityForResult(intent, 2);
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the service if all permission have been granted and if it's not already started
     * It will also bind to the service to be able to communicate with it (method, variables ...)
     */
    public void startBrightnessService() {
        if (!canWriteSettings() || !canDrawOverlays()) {Log.e("MAIN", "Not permitted"); return;}
        mIntent = new Intent(getApplication(), BrightnessService.class);
        if (!serviceBound) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("Main", "SDK >= Build.VERSION_CODES.M");
                AppOpsManager manager = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
                Log.d("MAIN", "android:system_alert_window: mode=" + manager.checkOpNoThrow("android:system_alert_window", Process.myUid(), this.getPackageName()));

                if (!Settings.canDrawOverlays(this)) {
                    Log.e("Main", "not allowed");
                    return;
                } else {
                    Log.e("Main", "canDrawOverlays");
                }
            }

            // The service is both started and bound. Started, it keeps running after the activity
            // unbinds in onDestroy.
            startService(mIntent);
            // serviceBound becomes true only in onServiceConnected, which runs later. Until then
            // mService is null and the seekbar and calibration callbacks skip the service.
            bindService(mIntent, mConnection, Context.BIND_ABOVE_CLIENT);

        } else Log.e("Main", "Service already started");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("MAIN", "onActivityResult");
        // Runs for both the overlay and write-settings screens, whatever the result code. The
        // permissions are re-checked directly.
        refreshSwitches();
    }

    /**
     * Checks the switches, set the progression of the seekbars, shows the Xiaomi notice if needed
     */
    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        // Opened from the service notification with CLOSE set: the activity finishes before any
        // layout is inflated.
        if (intent != null)
            if (intent.getBooleanExtra("CLOSE", false)) {
                stopAndFinish();
                return;
            }

        setContentView(R.layout.activity_setup);

        Switch onTopSwch;
        onTopSwch = findViewById(R.id.onTopSwch);
        onTopSwch.setChecked(canDrawOverlays());

        onTopSwch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Any toggle, on or off, opens the overlay permission screen when the permission
                // is missing. Otherwise it only refreshes the switches.
                requestOverlayPermission();
            }
        });

        final Switch sysSwch;
        sysSwch = findViewById(R.id.sysSwch);
        boolean canWrite = canWriteSettings();
        sysSwch.setChecked(canWrite);
        if (canWrite) {
            sysSwch.setTextColor(Color.BLACK);
        }

        sysSwch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (canWriteSettings()) refreshSwitches();
                else {
                    // Keeps the switch off until the permission is really granted. It is
                    // re-checked after the settings screen returns.
                    sysSwch.setChecked(false);
                    requestWriteSettings();
                }
            }
        });

        final TextView calibrate = findViewById(R.id.calibrate);
        // -1 marks that no calibration has been stored. The service itself falls back to 255 in
        // that case.
        if (getIntPref("MAXVAL", -1) == -1) calibrate.setTextColor(Color.RED);
        else calibrate.setTextColor(Color.BLACK);

        Button calButt = findViewById(R.id.calButt);
        calButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Turned black before reading. If the setting is missing, MAXVAL stays
                    // unchanged.
                    calibrate.setTextColor(Color.BLACK);
                    // The brightness the user currently has becomes the ceiling used by the drag
                    // mapping.
                    int brightness = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                    putIntPref("MAXVAL", brightness);
                    Toast.makeText(BrightnessMainActivity.this, "Max " + brightness, Toast.LENGTH_SHORT).show();
                    if (mService != null) mService.setMaxBrightness(brightness);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });


        // Init seekbar size of the overlay
        int progress =getSizeProgress();
        SeekBar sizeBar = findViewById(R.id.sizeBar);
        sizeBar.setProgress(progress);
        Log.e("SIZE", "Progress "+progress);

        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The size is not stored here. The service stores it in pixels, so without a bound
                // service the change is lost.
                if (mService != null) mService.setOverlaySize(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView xiaomiTextView = findViewById(R.id.xiaomiDisc);
        if (isXiaomi()) xiaomiTextView.setVisibility(View.VISIBLE);
        else xiaomiTextView.setVisibility(View.GONE);

        // Init seekbar opacity
        progress = getIntPref("OPACITY", 100);
        SeekBar opacityBar = findViewById(R.id.opacityBar);
        opacityBar.setProgress(progress);
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Stored as a percentage, 0 to 100. The service maps it to alpha 0.0 to 1.0.
                putIntPref("OPACITY", i);
                if (mService != null) mService.setOpacity(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        refreshSwitches();
        // The binding callback is delivered later on the main thread, so this reset cannot clear a
        // connection started by refreshSwitches above.
        serviceBound = false;

    }
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the BrightnessService instance
            BrightnessService.LocalBinder binder = (BrightnessService.LocalBinder) service;
            mService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e("MAIN", "Service disconnected");
        }
    };

    /**
     * Checks if the device is Xiaomi
     */
    private static boolean isXiaomi() {
        // The comparison is exact and case-sensitive.
        if ((Build.MANUFACTURER.equals("Xiaomi"))) return true;
        return false;
    }


    /**
     * Unbinds the service in any cases
     */
    @Override
    public void onDestroy() {
        Log.e("Main", "Destroy");
        super.onDestroy();
        if (mConnection != null) try {
            // unbindService throws IllegalArgumentException when the connection was never bound.
            unbindService(mConnection);
        } catch (IllegalArgumentException i) {
            Log.e("Main", "Not binded ");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        Log.e("PERM", "<<<< "+ requestCode);
        // Only request code 2 with a grant refreshes the switches. Other codes are only logged.
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshSwitches();
            } else {
                Log.e("Main", "You have to enable it");
            }

        }
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serviceStarted = savedInstanceState.getBoolean("ServiceStarted");
        Log.e("Main", "Restore");
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("ServiceStarted", true);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Checks if the draw over other app permission has been granted
     * True if yes, false otherwise
     */
    public boolean canDrawOverlays() {
        // Below API 23 the permission is granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the screen to request the permission if it hasn't been granted,
     * otherwise refreshes the switches
     */
    public void requestOverlayPermission() {
        // Below API 23 nothing happens, not even a refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, overlayRequestCode);
            } else refreshSwitches();
        }
    }

    private BrightnessService mService = null;
    private Intent   mIntent;
    boolean serviceStarted = false;

}
