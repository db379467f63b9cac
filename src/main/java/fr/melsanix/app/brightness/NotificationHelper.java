package fr.melsanix.app.brightness;

import android.content.Context;

/**
 * The newer version's notification, with its Hide/Show and Close buttons sent to this package's
 * MyReceiver.
 */
public class NotificationHelper extends fr.melsanix.app.brightness.pro.NotificationHelper {

    NotificationHelper(Context c, int id) {
        super(c, id);
        receiver = MyReceiver.class;
    }

    void init() {
        initBuilder();
    }

    void setContent(String title, String content) {
        show(title, content);
    }
}
