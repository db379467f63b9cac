/*
 * Settings screen that checks and requests the overlay and write-settings permissions. Once both
 * are held, it starts and binds BrightnessService. It stores vibrate, calibration and opacity
 * preferences, and forwards size and opacity changes to the bound service. Permission state flows
 * through refreshSwitches, called from onCreate, onActivityResult and the write switch. The
 * service field is set only by the connection callback, so slider handlers skip the service until
 * binding completes. A CLOSE extra in the launching intent stops the service and finishes before
 * any UI is built.
 */
package fr.melsanix.app.brightness.pro;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import fr.melsanix.app.brightness.R;

/**
 * Main setup Activity.
 * 
 * It allow to configure application and to start / stop service
 * See {@link BrightnessService}
 * 
 *
 */
public class BrightnessMainActivity extends AppCompatActivity {

	/**
	 * Request code for the overlay settings screen; onActivityResult refreshes for any code.
	 */
	public static int OVERLAY_REQUEST_CODE = 1234;

	private BrightnessApplication app;

	private Intent serviceIntent;

	/**
	 * Set true on connection, after which startBrightnessService returns early; onCreate resets it
	 * to false at its end.
	 */
	private boolean serviceBound;

	boolean serviceStarted = false;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast requires the binder to be a BrightnessService.LocalBinder.
			service = ((BrightnessService.LocalBinder) binder).getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.e("MAIN", "Service disconnected");

		}
	};
	private BrightnessService service = null;

	private void refreshSwitches() {

		//Refresh SYS SWITCH
		if (hasWritePermission()) {
			Switch sysSwch = findViewById(R.id.sysSwch);
			sysSwch.setChecked(true);
			sysSwch.setTextColor(Color.BLACK);
		}

		if (hasOverlayPermission()) {
			Switch onTopSwch = findViewById(R.id.onTopSwch);
			onTopSwch.setChecked(true);
			onTopSwch.setTextColor(Color.BLACK);
		}

		// Both permissions are needed to start the service, and startBrightnessService checks them
		// again.
		if (hasOverlayPermission() && hasWritePermission()) {
			this.startBrightnessService();
		}
	}

	public boolean hasOverlayPermission() {
		// Before API level M there is no runtime check, so the permission counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				return false;
			}
		}
		return true;
	}

	public boolean hasWritePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				Log.e("Main", "can't write");
				return false;
			}
		}
		return true;
	}

	public void requestOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// When not granted, the system overlay settings page opens for this package and its
			// result returns through onActivityResult. Below M, nothing happens.
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, OVERLAY_REQUEST_CODE);
			} else {
				refreshSwitches();
			}
		}
	}

	/**
	 * Inverse of BrightnessService.setSunSize: the stored size in dp, less 20. For example, SIZE 150
	 * at density 3.0 gives 30. The default here is 50, while getSize uses 100.
	 */
	public int getSizeDp() {
		final float scale = getResources().getDisplayMetrics().density;
		int size = app.readInt("SIZE", 50);
		// The cast truncates: the default 50 at density 3.0 gives 16.67 - 20 = -3.33, so -3.
		return (int) (size / scale - 20);
	}

	public boolean requestWritePermission() {
		// Returns false only after opening the write-settings page with request code 2; otherwise
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!android.provider.Settings.System.canWrite(this)) {
				Log.e("Main", "can't write");
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 2);
				return false;
			}
		} else {
			return true;
		}
		return true;

	}

	public void stopAndFinish() {
		stopService(new Intent(getApplication(), BrightnessService.class));
		finish();
	}

	public void startBrightnessService() {

		if (hasWritePermission() && hasOverlayPermission()) {

			serviceIntent = new Intent(getApplication(), BrightnessService.class);
			// An existing binding means the service was already started and bound, so neither is
			// repeated.
			if (serviceBound) {
				Log.e("Main", "Service already started");
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Log.e("Main", "SDK >= Build.VERSION_CODES.M");
				// Logs the overlay app-op mode as diagnostics only; the result does not affect the
				// flow.
				Log.d("MAIN", "android:system_alert_window: mode=" + ((AppOpsManager)getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow("android:system_alert_window", Process.myUid(), getPackageName()));
				if (!Settings.canDrawOverlays(this)) {
					Log.e("Main", "not allowed");
					return;
				} else {
					//permission granted...start service
					Log.e("Main", "canDrawOverlays");
					// Starting lets the service outlive this activity, and binding gives the
					// activity a direct reference. BIND_ABOVE_CLIENT ranks the service above this
					// client.
					startService(serviceIntent);

					bindService(serviceIntent, serviceConnection, Context.BIND_ABOVE_CLIENT);
				}
			} else {
				startService(serviceIntent);
				bindService(serviceIntent, serviceConnection, Context.BIND_ABOVE_CLIENT);

			}
		} else {
			Log.e("MAIN", "Not permitted");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("MAIN", "onActivityResult");

		// Both settings pages return here, so one refresh covers either permission.
		refreshSwitches();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (BrightnessApplication) getApplication();
		Intent intent = getIntent();
		// A CLOSE request stops the service and finishes before any layout or listener is set up.
		if (intent != null && intent.getBooleanExtra("CLOSE", false)) {
			stopAndFinish();
			return;
		}

		setContentView(R.layout.activity_setup);
		Switch onTopSwch = findViewById(R.id.onTopSwch);
		boolean overlayPermission = hasOverlayPermission();
		onTopSwch.setChecked(overlayPermission);

		onTopSwch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						// Toggling the switch either way opens the overlay flow; turning it off
						// does not revoke anything.
						requestOverlayPermission();
					}
				});

		final Switch sysSwch = findViewById(R.id.sysSwch);
		boolean writePermission = hasWritePermission();
		sysSwch.setChecked(writePermission);
		if (writePermission)
			sysSwch.setTextColor(Color.BLACK);

		sysSwch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						if(hasWritePermission()) {
							refreshSwitches();
						}else {
							// The switch is unchecked until the permission is actually held;
							// refreshSwitches checks it after the user returns.
							sysSwch.setChecked(false);
							requestWritePermission();
						}
					}
				});

		final Switch vibSwch = findViewById(R.id.vibSwch);
		vibSwch.setChecked(app.readBoolean("VIBRATE",false));

		vibSwch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						app.setVibrate(b);
					}
				});


		Button calibrateBtn = findViewById(R.id.bt_calibrate);
		calibrateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int maxVal = 0;
				try {
					// Calibration stores the current system brightness as MAXVAL.
					maxVal = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				} catch (Settings.SettingNotFoundException e) {
					// A missing brightness setting is rethrown unchecked and ends the click with
					// an exception.
					throw new RuntimeException(e);
				}
				Log.e("Setup", "current is " + maxVal);
				app.setMaxVal(maxVal);
			}
		});

		// The size bar starts from stored preferences, not from the service.
		final int sizeLevel = getSizeDp();
		final SeekBar bar = findViewById(R.id.sizeBar);
		bar.setProgress(sizeLevel);
		Log.e("SIZE", "Progress " + sizeLevel);

		bar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						if (service != null) {
							// Size changes are only forwarded while bound; nothing is saved here.
							service.setSunSize(i);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

		final SeekBar opacBar = findViewById(R.id.opacityBar);
		opacBar.setProgress(app.readInt("OPACITY",100));

		opacBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						// Opacity is saved on every change, even before the service is bound.
						app.writeInt("OPACITY",i);
						if (service != null) {
							service.setSunAlpha(i);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

		Button closeBtn = findViewById(R.id.bt_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (service != null) {
					// The final size is pushed before closing. finish ends only the activity, so a
					// started service keeps running.
					service.setSunSize(bar.getProgress());
				}
				finish();

			}
		});

		refreshSwitches();
		serviceBound = false;

	}

	@Override
	public void onDestroy() {
		Log.e("Main", "Destroy");
		super.onDestroy();
		if (serviceConnection != null) {
			try {
				// Unbinding runs on every destroy; if no binding exists the framework throws
				// IllegalArgumentException, which is logged.
				unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				Log.e("Main", "Not binded ");

			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 2 is handled; other codes are ignored.
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					refreshSwitches();
				} else {

					Log.e("Main", "You have to enable it");
				}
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
		// The saved flag is always true, whatever the actual service state.
		savedInstanceState.putBoolean("ServiceStarted", true);
		super.onSaveInstanceState(savedInstanceState);
	}

}
