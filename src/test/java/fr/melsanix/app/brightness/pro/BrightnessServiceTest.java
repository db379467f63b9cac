/*
 * Exercises the newer BrightnessService and MyReceiver under Robolectric, whose shadow window
 * manager keeps the added views that the static helpers here search and touch; the older package's
 * test reuses these helpers. Each test writes a starting brightness and creates the service. It
 * then drives the sun with synthetic touch events, or the receiver with notification intents. It
 * checks the system brightness, the sun's layout params, the veil window, the posted notification
 * and the values kept in BrightnessApplication.
 */
package fr.melsanix.app.brightness.pro;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import fr.melsanix.app.brightness.R;

/**
 * The newer service and its receiver (screen 320x470 px).
 */
@RunWith(RobolectricTestRunner.class)
public class BrightnessServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Brightness is written before creation because the service reads it at startup, which the
     * MAXVAL test relies on. Unlike the older test's start, this does not idle the main looper.
     */
    static BrightnessService start(Application app, int brightness) {
        Settings.System.putInt(app.getContentResolver(), SCREEN_BRIGHTNESS, brightness);
        return Robolectric.buildService(BrightnessService.class).create().get();
    }

    /**
     * Reads the views that were added through the window manager from Robolectric's shadow of it.
     */
    public static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first added root whose tree holds the id, or null when none does; tests use null
     * to confirm that a window was removed.
     */
    public static View window(Context context, int id) {
        for (View v : windows(context)) {
            if (v.findViewById(id) != null) return v;
        }
        return null;
    }

    /**
     * Builds an event with down time 0, the current uptime as event time and no meta state, and
     * dispatches it straight to the view.
     */
    public static void touch(View sun, int action, int x, int y) {
        sun.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private int brightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app.getContentResolver(), SCREEN_BRIGHTNESS);
    }

    /** Touches down at mid-height, moves by dy, releases and returns the brightness written. */
    private int drag(View sun, int x, int dy) throws Settings.SettingNotFoundException {
        touch(sun, MotionEvent.ACTION_DOWN, 300, 235);
        touch(sun, MotionEvent.ACTION_MOVE, x, 235 + dy);
        touch(sun, MotionEvent.ACTION_UP, x, 235 + dy);
        return brightness();
    }

    /**
     * Throws when no veil window is present, so it is called only after drags that leave the veil
     * shown.
     */
    private int veilColor() {
        return ((ColorDrawable) window(app, R.id.black_veil).getBackground()).getColor();
    }

    /**
     * A start posts one foreground notification with two actions, Hide/Show and Close. Each action
     * is an explicit intent to MyReceiver with its own action string, and the tap reopens the
     * screen with CLOSE set. The start also switches brightness to manual mode and adds the sun on
     * the right.
     */
    @Test
    public void startPostsNotificationSetsManualModeAndAddsSun() throws Exception {
        BrightnessService service = start(app, 100);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Brightness", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.service_running), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.actions.length);
        assertEquals("Hide/Show", n.actions[0].title);
        assertEquals("Close", n.actions[1].title);
        Intent hide = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("fr.melsanix.app.brightness.SHOW_HIDE", hide.getAction());
        assertEquals(MyReceiver.class.getName(), hide.getComponent().getClassName());
        assertEquals("fr.melsanix.app.brightness.CLOSE", shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BrightnessMainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("CLOSE", false));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertNotNull(window(app, R.id.sun));
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, service.layoutParams.gravity);
    }

    /**
     * On first run MAXVAL is taken from the current brightness: 255 is stored as 255, while 256
     * stores 4096. Once a calibration of 180 is saved, a later start at 256 keeps 180.
     */
    @Test
    public void firstRunStoresMaxValFromCurrentBrightnessAndKeepsACalibration() {
        BrightnessApplication application = (BrightnessApplication) app;
        start(app, 255);
        assertEquals(255, application.readInt("MAXVAL", 0));
        application.writeInt("MAXVAL", 0);
        start(app, 256);
        assertEquals(4096, application.readInt("MAXVAL", 0));
        application.setMaxVal(180);
        start(app, 256);
        assertEquals(180, application.readInt("MAXVAL", 0));
    }

    /**
     * Two help panels appear one after the other, each removed by its own close button. After both
     * are closed a new start shows none, so their closing is remembered.
     */
    @Test
    public void helpPanelsShowOnceEach() {
        start(app, 100);
        View help1 = window(app, R.id.bt_help_close);
        assertNotNull(help1);
        help1.findViewById(R.id.bt_help_close).performClick();
        View help2 = window(app, R.id.bt_help_close);
        assertNotNull(help2);
        assertNotSame(help1, help2);
        help2.findViewById(R.id.bt_help_close).performClick();
        assertNull(window(app, R.id.bt_help_close));
        start(app, 100);
        assertNull(window(app, R.id.bt_help_close));
    }

    /**
     * A move of 78 px up, from y 235 to 157, raises 100 to 178 and moves the sun by the same -78.
     * The sun is fully opaque while dragged and is back at the stored opacity 0.4 after two
     * seconds. Release recentres it, and a 40 px downward drag from 178 then writes 134.
     */
    @Test
    public void dragWritesBrightnessRelativeToTouchDownAndReleaseRecentres() throws Exception {
        ((BrightnessApplication) app).writeInt("OPACITY", 40);
        BrightnessService service = start(app, 100);
        View sun = window(app, R.id.sun);
        touch(sun, MotionEvent.ACTION_DOWN, 300, 235);
        touch(sun, MotionEvent.ACTION_MOVE, 300, 157);
        assertEquals(178, brightness());
        assertEquals(-78, service.layoutParams.y);
        assertEquals(1f, sun.findViewById(R.id.sun).getAlpha(), 0);
        touch(sun, MotionEvent.ACTION_UP, 300, 157);
        assertEquals(0, service.layoutParams.y);
        assertEquals(134, drag(sun, 300, 40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0.4f, sun.findViewById(R.id.sun).getAlpha(), 0.001);
    }

    /**
     * With MAXVAL 255, a 400 px upward drag stops at 255 and a 157 px downward drag reaches 0
     * without a veil. Downward drags of 160 and 200 px keep brightness at 0 and show a veil
     * colored 0x08000000 and 0x8C000000. A zero drag removes the veil. With MAXVAL 4096, drags
     * clamp at 4096 and 0 in the same way.
     */
    @Test
    public void dragClampsToZeroAndMaxValAndDarkensBelowTheRange() throws Exception {
        start(app, 100);
        View sun = window(app, R.id.sun);
        assertEquals(255, drag(sun, 300, -400));
        assertNull(window(app, R.id.black_veil));
        assertEquals(0, drag(sun, 300, 157));
        assertNull(window(app, R.id.black_veil));
        assertEquals(0, drag(sun, 300, 160));
        assertEquals(0x08000000, veilColor());
        assertEquals(0, drag(sun, 300, 200));
        assertEquals(0x8C000000, veilColor());
        drag(sun, 300, 0);
        assertNull(window(app, R.id.black_veil));

        ((BrightnessApplication) app).setMaxVal(4096);
        Settings.System.putInt(app.getContentResolver(), SCREEN_BRIGHTNESS, 2000);
        assertEquals(4096, drag(sun, 300, -200));
        assertEquals(0, drag(sun, 300, 200));
        assertEquals(0x8C000000, veilColor());
    }

    /**
     * The screen is 320 px wide, so releasing at x 159 lands left of the 160 middle and x 160 does
     * not. The side is stored under LEFTSIDE, and a newly created service starts on that side.
     */
    @Test
    public void crossingTheMiddleMovesTheSunAndStoresTheSide() throws Exception {
        BrightnessService service = start(app, 100);
        View sun = window(app, R.id.sun);
        drag(sun, 159, 0);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, service.layoutParams.gravity);
        assertTrue(((BrightnessApplication) app).readBoolean("LEFTSIDE", false));
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, start(app, 100).layoutParams.gravity);
        drag(sun, 160, 0);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, service.layoutParams.gravity);
        assertFalse(((BrightnessApplication) app).readBoolean("LEFTSIDE", true));
    }

    /**
     * With vibrate off, a touch-down leaves the vibrator unused; after setVibrate(true) the next
     * touch-down vibrates for 50 ms.
     */
    @Test
    public void vibratesAtTouchDownOnlyWhenSet() {
        start(app, 100);
        View sun = window(app, R.id.sun);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        touch(sun, MotionEvent.ACTION_DOWN, 300, 235);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        ((BrightnessApplication) app).setVibrate(true);
        touch(sun, MotionEvent.ACTION_DOWN, 300, 235);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    /**
     * In portrait, x 200 is past the 160 px middle, so the sun stays on the right. Hiding,
     * applying landscape and showing again recentres the sun to y 0 and uses the wider screen, so
     * x 200 then falls on the left.
     */
    @Test
    public void rotationTakesTheNewScreenSizeAndRecentres() throws Exception {
        BrightnessService service = start(app, 100);
        View sun = window(app, R.id.sun);
        drag(sun, 200, -50);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, service.layoutParams.gravity);
        RuntimeEnvironment.setQualifiers("+land");
        service.toggleVisibility();
        service.onConfigurationChanged(app.getResources().getConfiguration());
        service.toggleVisibility();
        assertEquals(0, service.layoutParams.y);
        drag(sun, 200, 0);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, service.layoutParams.gravity);
    }

    /**
     * The Hide/Show intent comes from the notification actually posted; two deliveries remove and
     * then re-add the same sun view.
     */
    @Test
    public void notificationHideShowTogglesTheSun() {
        start(app, 100);
        View sun = window(app, R.id.sun);
        Intent hide = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).actions[0].actionIntent).getSavedIntent();
        new MyReceiver().onReceive(app, hide);
        assertFalse(windows(app).contains(sun));
        new MyReceiver().onReceive(app, hide);
        assertTrue(windows(app).contains(sun));
    }

    /**
     * A bare intent carrying only the CLOSE action gets the same handling as the notification
     * button. After a drag has shown the veil, it removes the sun and the veil, cancels the
     * notification, and ends both the foreground state and the service.
     */
    @Test
    public void notificationCloseRemovesEverythingAndStops() throws Exception {
        BrightnessService service = start(app, 100);
        drag(window(app, R.id.sun), 300, 200);
        new MyReceiver().onReceive(app, new Intent("fr.melsanix.app.brightness.CLOSE"));
        assertNull(window(app, R.id.sun));
        assertNull(window(app, R.id.black_veil));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * The package manager resolves BOOT_COMPLETED to exactly one receiver, MyReceiver, and
     * delivering that broadcast to it starts the service.
     */
    @Test
    public void bootStartsTheService() {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(1, receivers.size());
        assertEquals(MyReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
