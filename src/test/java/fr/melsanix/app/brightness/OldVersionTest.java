/*
 * Drives the older package's BrightnessMainActivity, BrightnessService and MyReceiver under
 * Robolectric. It reuses the newer service test's window lookup and touch helpers, so both
 * versions are checked against the same overlay behaviour. The helpers write a starting brightness
 * of 100, create the service and register its binder, so the screen's bind request reaches that
 * instance. Tests then act on the screen, the notification intents or the sun's touch events. They
 * read back the system brightness, the default preferences and the window list.
 */
package fr.melsanix.app.brightness;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static fr.melsanix.app.brightness.pro.BrightnessServiceTest.touch;
import static fr.melsanix.app.brightness.pro.BrightnessServiceTest.window;
import static fr.melsanix.app.brightness.pro.BrightnessServiceTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The older version's screen, service and receiver, started by class.
 */
@RunWith(RobolectricTestRunner.class)
public class OldVersionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Brightness is written before the service is created so that it reads 100 at startup; idling
     * the main looper runs whatever the service posted during creation before the test looks at
     * its windows.
     */
    private BrightnessService start() {
        Settings.System.putInt(app.getContentResolver(), SCREEN_BRIGHTNESS, 100);
        BrightnessService service = Robolectric.buildService(BrightnessService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private BrightnessMainActivity open() {
        return Robolectric.buildActivity(BrightnessMainActivity.class).setup().get();
    }

    /**
     * Overlay permission is granted before the screen opens, and the started service's binder is
     * registered first, so the activity's bind request connects to this running service.
     */
    private BrightnessMainActivity openBound() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BrightnessService.class), start().onBind(null));
        return open();
    }

    /**
     * Returns -1 for an absent key, so asserting a real value also proves that it was written.
     */
    private int pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1);
    }

    /**
     * Presses the sun at y 235 and moves it by dy without releasing, so the value read back is the
     * one written during the move and the sun is not recentred.
     */
    private int drag(int dy) throws Settings.SettingNotFoundException {
        View sun = window(app, R.id.sun);
        touch(sun, MotionEvent.ACTION_DOWN, 300, 235);
        touch(sun, MotionEvent.ACTION_MOVE, 300, 235 + dy);
        return Settings.System.getInt(app.getContentResolver(), SCREEN_BRIGHTNESS);
    }

    /**
     * The calibrate label is red until a calibration is stored. Calibrating at 180 saves MAXVAL
     * 180, shows a toast and turns the label black. After that, a 400 px upward drag stops at 180,
     * and a newly opened screen still shows the label black.
     */
    @Test
    public void screenStartsAndBindsItsServiceAndCalibrates() throws Exception {
        BrightnessMainActivity activity = openBound();
        assertTrue(((Switch) activity.findViewById(R.id.onTopSwch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.sysSwch)).isChecked());
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TextView label = activity.findViewById(R.id.calibrate);
        assertEquals(Color.RED, label.getCurrentTextColor());

        Settings.System.putInt(app.getContentResolver(), SCREEN_BRIGHTNESS, 180);
        activity.findViewById(R.id.calButt).performClick();
        assertEquals(180, pref("MAXVAL"));
        assertEquals("Max 180", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        assertEquals(180, drag(-400));
        assertEquals(Color.BLACK, ((TextView) open().findViewById(R.id.calibrate)).getCurrentTextColor());
    }

    /**
     * The manufacturer is read when a screen opens, so only the screen opened after setting it
     * shows the notice.
     */
    @Test
    public void xiaomiNoticeShowsOnXiaomiOnly() {
        assertEquals(View.GONE, open().findViewById(R.id.xiaomiDisc).getVisibility());
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(View.VISIBLE, open().findViewById(R.id.xiaomiDisc).getVisibility());
    }

    /**
     * At xhdpi a size progress of 30 gives a 100 px sun and stores 100 under SIZE. Opacity is
     * stored as the raw progress and applied as alpha 40/100 = 0.4. A new screen restores the size
     * bar from storage.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeAndOpacityBarsReachTheSunAndAreStored() {
        BrightnessMainActivity activity = openBound();
        ((SeekBar) activity.findViewById(R.id.sizeBar)).setProgress(30);
        // window returns the added root that holds the sun; looking the id up again reaches the
        // sun itself, whose layout params carry the width.
        View sun = window(app, R.id.sun).findViewById(R.id.sun);
        assertEquals(100, sun.getLayoutParams().width);
        assertEquals(100, pref("SIZE"));
        ((SeekBar) activity.findViewById(R.id.opacityBar)).setProgress(40);
        assertEquals(40, pref("OPACITY"));
        assertEquals(0.4f, sun.getAlpha(), 0.001);
        assertEquals(30, ((SeekBar) open().findViewById(R.id.sizeBar)).getProgress());
    }

    /**
     * The CLOSE extra makes the screen finish before any content is set, so no switch is found,
     * and it also stops the service.
     */
    @Test
    public void closeExtraFinishes() {
        Intent intent = new Intent(app, BrightnessMainActivity.class).putExtra("CLOSE", true);
        Activity activity = Robolectric.buildActivity(BrightnessMainActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.onTopSwch));
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The notification tap reopens the screen with CLOSE set. Both actions target this package's
     * MyReceiver: the first hides and shows the sun in turn, and the second removes the sun, stops
     * the service and records LASTAD.
     */
    @Test
    public void serviceNotificationButtonsReachThisReceiver() {
        BrightnessService service = start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Brightness", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BrightnessMainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("CLOSE", false));
        // The help panel is still up here because nothing has closed it yet.
        assertNotNull(window(app, R.id.bt_help_close));
        View sun = window(app, R.id.sun);

        Intent hide = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MyReceiver.class.getName(), hide.getComponent().getClassName());
        new MyReceiver().onReceive(app, hide);
        // Checking the same sun view against the window list shows that hiding removes the view
        // and showing adds that same instance back.
        assertFalse(windows(app).contains(sun));
        new MyReceiver().onReceive(app, hide);
        assertTrue(windows(app).contains(sun));

        Intent close = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(MyReceiver.class.getName(), close.getComponent().getClassName());
        new MyReceiver().onReceive(app, close);
        assertNull(window(app, R.id.sun));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotEquals(-1L, PreferenceManager.getDefaultSharedPreferences(app).getLong("LASTAD", -1));
    }

    /**
     * A 78 px upward move from 100 writes 178 and shifts the sun by -78. Release puts it back at y
     * 0 and stores LASTAD. A 200 px downward move from 178 clamps at 0 and shows the veil with
     * color 0x8C000000.
     */
    @Test
    public void dragWritesBrightnessAndReleaseRecentresAndChecksTheAd() throws Exception {
        BrightnessService service = start();
        assertEquals(178, drag(-78));
        assertEquals(-78, service.layoutParams.y);
        touch(window(app, R.id.sun), MotionEvent.ACTION_UP, 300, 157);
        assertEquals(0, service.layoutParams.y);
        assertNotEquals(-1L, PreferenceManager.getDefaultSharedPreferences(app).getLong("LASTAD", -1));
        assertEquals(0, drag(200));
        assertEquals(0x8C000000, ((ColorDrawable) window(app, R.id.black_veil).getBackground()).getColor());
    }

    /**
     * Hiding, applying the landscape configuration and showing again makes the service use the
     * wider screen. A move to x 200 then puts the sun on the left side.
     */
    @Test
    public void rotationTakesTheNewScreenSize() throws Exception {
        BrightnessService service = start();
        RuntimeEnvironment.setQualifiers("+land");
        service.toggleOverlay();
        service.onConfigurationChanged(app.getResources().getConfiguration());
        service.toggleOverlay();
        View sun = window(app, R.id.sun);
        touch(sun, MotionEvent.ACTION_DOWN, 300, 160);
        touch(sun, MotionEvent.ACTION_MOVE, 200, 160);
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, service.layoutParams.gravity);
    }

    /**
     * A boot broadcast handed straight to the receiver starts this package's service.
     */
    @Test
    public void bootStartsThisService() {
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
