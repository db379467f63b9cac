/*
 * Builds and posts the ongoing, silent notification that keeps the brightness service in the
 * foreground. initBuilder must be called first. It registers a minimum-importance channel on
 * Android O and later and creates the builder that show, setContentIntent and getBuilder all use.
 * show sets the title and text and attaches two buttons that broadcast SHOW_HIDE and CLOSE to the
 * receiver class. It then posts under the id given to the constructor, and cancel uses that same
 * id.
 */
package fr.melsanix.app.brightness.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.melsanix.app.brightness.R;

/**
 * Helper class to manage notification channels, and create notifications.
 */
public class NotificationHelper {
    private NotificationManager notificationManager;
    private Context context;
    private int notificationId;
    /**
     * Channel id and name used on Android O and later; the same id is also set on the builder.
     */
    private String channelId = "fr.melsanix.app.brightness";
    private CharSequence channelName = "Brightness service";
    private NotificationCompat.Builder builder;
    /**
     * Receives the two buttons' broadcasts.
     */
    protected Class<?> receiver = MyReceiver.class;

    /**
     * Registers notification channels, which can be used later by individual notifications.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimum importance with lights and vibration off keeps the ongoing notification
            // quiet; it is still shown publicly on the lock screen.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel nChannel = new NotificationChannel(channelId, channelName, importance);
            nChannel.enableLights(false);
            nChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nChannel.enableVibration(false);
            notificationManager.createNotificationChannel(nChannel);
        }
    }
    protected NotificationHelper(Context c, int id) {
        context = c;
        notificationId = id;
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    public void cancel() {
        notificationManager.cancel(notificationId);
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    protected void initBuilder() {
        createChannel();
        // Before Android O the builder has no channel, so silence comes from minimum priority with
        // no defaults, sound or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSound(null);
        }
        builder.setSmallIcon(R.drawable.sunicon);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(channelId);
        else {
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setDefaults(0);
            builder.setSound(null);
            builder.setVibrate(null);
        }
    }

    protected void show(String title, String content) {
        builder.setContentText(content);
        builder.setContentTitle(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.w("NOTIF", "Low channel");
            builder.setChannelId(channelId);
        } else {
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setDefaults(0);
            builder.setSound(null);
            builder.setVibrate(null);
        }
        builder.setOngoing(true);
        // Clearing the actions first keeps repeated show calls from adding the two buttons again.
        builder.mActions.clear();
        Intent 	i = new Intent("fr.melsanix.app.brightness.SHOW_HIDE");
        // The explicit class makes the broadcast reach the receiver directly.
        i.setClass(context, receiver);
        // Each button gets its own request code, 123 here and 124 below. FLAG_IMMUTABLE stops the
        // intent from being filled in when the button fires it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 123, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.swap, context.getString(R.string.hide_show), pi);
        builder.addAction(action);

        i = new Intent("fr.melsanix.app.brightness.CLOSE");
        i.setClass(context, receiver);
        pi = PendingIntent.getBroadcast(context, 124, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        action = new NotificationCompat.Action(R.drawable.close, context.getString(R.string.close), pi);
        builder.addAction(action);
        Notification notification = builder.build();
        notificationManager.notify(notificationId,notification);
    }

    /**
     * Only changes the builder. It takes effect at the next build, such as the one
     * BrightnessService passes to startForeground.
     */
    public void setContentIntent(PendingIntent pi) {
        builder.setContentIntent(pi);
    }
}
