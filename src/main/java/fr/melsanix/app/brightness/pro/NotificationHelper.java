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
    private String channelId = "fr.melsanix.app.brightness";
    private CharSequence channelName = "Brightness service";
    private NotificationCompat.Builder builder;

    /**
     * Registers notification channels, which can be used later by individual notifications.
     */
    private void createChannel() {
        // Channels exist only from Android O. IMPORTANCE_MIN keeps the persistent notification
        // silent and collapsed, and channelId must match the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel nChannel = new NotificationChannel(channelId, channelName, importance);
            nChannel.enableLights(false);
            nChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nChannel.enableVibration(false);
            notificationManager.createNotificationChannel(nChannel);
        }
    }
    /**
     * id is used by both notify and cancel, so the caller must pass the same id to
     * startForeground.
     */
    NotificationHelper(Context c, int id) {
        context = c;
        notificationId = id;
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    void cancel() {
        notificationManager.cancel(notificationId);
    }

    NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * Must run before show, setContentIntent or getBuilder, which all use the builder created
     * here.
     */
    void initBuilder() {
        createChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.m(null);
        }
        builder.l(R.drawable.sunicon);
        builder.e(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.f(channelId);
        else {
            builder.k(Notification.PRIORITY_MIN);
            builder.o(0);
            builder.m(null);
            builder.n(null);
        }
    }

    /**
     * Posts the notification with a hide/show button and a close button.
     */
    void show(String title, String content) {
        builder.h(content);
        builder.i(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.w("NOTIF", "Low channel");
            builder.f(channelId);
        } else {
            builder.k(Notification.PRIORITY_MIN);
            builder.o(0);
            builder.m(null);
            builder.n(null);
        }
        builder.e(true);
        builder.b.clear();
        Intent 	i = new Intent("fr.melsanix.app.brightness.SHOW_HIDE");
        // The explicit class makes the broadcast reach MyReceiver directly.
        i.setClass(context, MyReceiver.class);
        // Request codes 123 and 124 keep the two broadcast PendingIntents distinct. FLAG_IMMUTABLE
        // is required from Android 12.
        PendingIntent pi = PendingIntent.getBroadcast(context, 123, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.swap, context.getString(R.string.hide_show), pi);
        builder.a(action);

        i = new Intent("fr.melsanix.app.brightness.CLOSE");
        i.setClass(context, MyReceiver.class);
        pi = PendingIntent.getBroadcast(context, 124, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        action = new NotificationCompat.Action(R.drawable.close, context.getString(R.string.close), pi);
        builder.a(action);
        Notification notification = builder.b();
        notificationManager.notify(notificationId,notification);
    }

    public void setContentIntent(PendingIntent pi) {
        builder.g(pi);
    }
}
