/*
 * Reacts to three broadcast actions: after boot it starts BrightnessService, and for the app's
 * SHOW_HIDE and CLOSE actions it forwards to the running service found through ServiceHolder.
 */
package fr.melsanix.app.brightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Looked up from ServiceHolder only while null; with no registered service, SHOW_HIDE and
     * CLOSE do nothing.
     */
    private BrightnessService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service == null) service = ServiceHolder.getService();

        String action = intent.getAction();
        // RC is only logged; 0 when absent.
        int rq = intent.getIntExtra("RC", 0);
        Calendar cal = Calendar.getInstance();
        Log.e("RECEIVER " + rq, action + " > " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));

        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            Intent pushIntent = new Intent(context, BrightnessService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a start from the background must use startForegroundService; the
                // service's onCreate then calls startForeground.
                context.startForegroundService(pushIntent);
            } else {
                context.startService(pushIntent);
            }
        } else {
            if (action.equals("fr.melsanix.app.brightness.SHOW_HIDE")) {
                if (service != null) service.toggleOverlay();
            } else if (action.equals("fr.melsanix.app.brightness.CLOSE")) {
                if (service != null) service.stopOverlay();
            }
        }
    }

}
