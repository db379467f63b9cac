/*
 * Keeps application settings in the default SharedPreferences through typed read and write
 * helpers. Named accessors cover the MAXVAL, OPACITY, SIZE and VIBRATE keys. prefs is null until
 * onCreate runs, so these helpers cannot be used before then. Only MAXVAL is cached in a field;
 * every other getter reads preferences on each call.
 */
package fr.melsanix.app.brightness.pro;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/***
 * Application holder
 *
 */
public class BrightnessApplication extends Application {

    private int maxVal = 0;
    SharedPreferences prefs;

    public int getMaxVal() {
        // 0 means not loaded. A stored 0 or a missing key therefore causes a fresh read on every
        // call.
        if (maxVal == 0) {
            maxVal = readInt("MAXVAL",0);
        }
        return maxVal;
    }

    public int getOpacity() {
        return readInt("OPACITY",100);
    }

	public int readInt(String key, int defaultValue) {
		return prefs.getInt(key,defaultValue);
	}

	public boolean readBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key,defaultValue);
	}

    public int getSize() {
		return readInt("SIZE",100);
    }

	public void writeInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	public void writeBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}


    public void setMaxVal(int maxVal) {
        // The cache is set first, so getMaxVal returns the new value without reading preferences.
        this.maxVal = maxVal;
        writeInt("MAXVAL", maxVal);
    }

    public void setVibrate(boolean vibrate) {
		writeBoolean("VIBRATE", vibrate);
    }

	public boolean isVibrate() {
		return readBoolean("VIBRATE",false);
	}

	@Override
    public void onCreate() {
        super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
}
