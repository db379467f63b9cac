/*
 * Handles boot completion and the notification's SHOW_HIDE and CLOSE broadcasts. On boot it starts
 * BrightnessService, as a foreground service from Android O on. The other two actions go to the
 * running service taken from ServiceRegistry and are ignored when there is none.
 */
package fr.melsanix.app.brightness.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import registry.ServiceRegistry;

import java.util.Calendar;

public class MyReceiver extends BroadcastReceiver {

    private BrightnessService service;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The result is kept in the field, so the lookup repeats only while no instance has been
        // found.
        if (service == null)
            service =  ServiceRegistry.getService();

        String action = intent.getAction();
        int requestCode = intent.getIntExtra("RC", 0);
        Calendar cal = Calendar.getInstance();
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            Intent pushIntent = new Intent(context, BrightnessService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(pushIntent);
            } else {
                context.startService(pushIntent);
            }
        } else if (action != null && action.equals("fr.melsanix.app.brightness.SHOW_HIDE")) {
            if (service != null) {
                service.toggleVisibility();
            }
        } else  if (action != null && action.equals("fr.melsanix.app.brightness.CLOSE")) {
            if (service != null) {
                service.stopOverlay();
            }
        }
    }
}
