/*
 * Checks the newer setup screen under Robolectric. Its switches reflect and request the overlay
 * and write-settings permissions, and it starts and binds BrightnessService once both are granted.
 * Its controls store settings in BrightnessApplication and forward them to the running sun. The
 * binding helper starts a real service with brightness 100 through the service test and registers
 * its binder, so bar changes made on the screen show up on that service's sun window.
 */
package fr.melsanix.app.brightness.pro;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import fr.melsanix.app.brightness.R;

/**
 * The newer setup screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightnessMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BrightnessMainActivity open() {
        return Robolectric.buildActivity(BrightnessMainActivity.class).setup().get();
    }

    /** Grants both permissions and lets the screen bind the real service, as Android would. */
    private BrightnessService serveBinding() {
        ShadowSettings.setCanDrawOverlays(true);
        BrightnessService service = BrightnessServiceTest.start(app, 100);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BrightnessService.class), service.onBind(null));
        return service;
    }

    private static boolean checked(Activity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    /**
     * The service test's lookup returns the root added to the window manager; the second lookup
     * reaches the sun view inside it, whose alpha and width the tests read.
     */
    private View sun() {
        return BrightnessServiceTest.window(app, R.id.sun).findViewById(R.id.sun);
    }

    /**
     * With no overlay permission granted by default, the overlay switch is off while write
     * settings reads as allowed. The screen starts no service until both are held.
     */
    @Test
    public void launcherOpensTheScreenShowingEachPermission() {
        BrightnessMainActivity activity = open();
        assertSame(BrightnessApplication.class, activity.getApplication().getClass());
        assertFalse(checked(activity, R.id.onTopSwch));
        assertTrue(checked(activity, R.id.sysSwch));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The CLOSE extra finishes the screen before any content is set, so the switch lookup returns
     * null, and it asks the service to stop.
     */
    @Test
    public void closeExtraFinishesBeforeShowingAnything() {
        Intent intent = new Intent(app, BrightnessMainActivity.class).putExtra("CLOSE", true);
        Activity activity = Robolectric.buildActivity(BrightnessMainActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.onTopSwch));
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Clicking the switch without permission requests the overlay permission screen for this
     * package. Once permission is held and the result returns, the switch shows checked. A further
     * click keeps it checked and requests nothing.
     */
    @Test
    public void overlaySwitchOpensThePermissionScreenOrRefreshes() {
        BrightnessMainActivity activity = open();
        ((Switch) activity.findViewById(R.id.onTopSwch)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:fr.melsanix.app.brightness", request.intent.getDataString());

        serveBinding();
        // On the result the screen rereads the permission, which serveBinding has just granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(checked(activity, R.id.onTopSwch));
        ((Switch) activity.findViewById(R.id.onTopSwch)).performClick();
        assertTrue(checked(activity, R.id.onTopSwch));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * With the write-settings op errored the switch shows off, and clicking it does not leave it
     * on but opens the write-settings screen. On return, even when cancelled, the switch follows
     * the op mode that is now allowed.
     */
    @Test
    public void writeSwitchSnapsBackAndOpensTheSettingsScreen() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        BrightnessMainActivity activity = open();
        assertFalse(checked(activity, R.id.sysSwch));
        ((Switch) activity.findViewById(R.id.sysSwch)).performClick();
        assertFalse(checked(activity, R.id.sysSwch));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(checked(activity, R.id.sysSwch));
    }

    /**
     * With both permissions held, opening the screen both starts the service and leaves exactly
     * one bound connection.
     */
    @Test
    public void withBothPermissionsStartsAndBindsTheService() {
        serveBinding();
        open();
        assertEquals(BrightnessService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * The vibrate choice is kept in the application object and is shown again by a newly opened
     * screen.
     */
    @Test
    public void vibrateSwitchStoresTheSetting() {
        BrightnessMainActivity activity = open();
        ((Switch) activity.findViewById(R.id.vibSwch)).performClick();
        assertTrue(((BrightnessApplication) app).isVibrate());
        assertTrue(checked(open(), R.id.vibSwch));
    }

    /**
     * Calibration reads the current system brightness, 180 here, and keeps it both in memory and
     * under the MAXVAL preference.
     */
    @Test
    public void calibrateStoresTheCurrentBrightnessAsMaxVal() {
        BrightnessMainActivity activity = open();
        Settings.System.putInt(app.getContentResolver(), SCREEN_BRIGHTNESS, 180);
        activity.findViewById(R.id.bt_calibrate).performClick();
        assertEquals(180, ((BrightnessApplication) app).getMaxVal());
        assertEquals(180, ((BrightnessApplication) app).readInt("MAXVAL", 0));
    }

    /**
     * At xhdpi a progress of 30 gives a 100 px sun and a size of 100 in the application. The bar
     * position survives finishing and reopening the screen.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeBarResizesTheSunAndReopensWhereItWasLeft() {
        serveBinding();
        BrightnessMainActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.sizeBar)).setProgress(30);
        assertEquals(100, sun().getLayoutParams().width);
        assertEquals(100, ((BrightnessApplication) app).getSize());
        activity.finish();
        assertEquals(30, ((SeekBar) open().findViewById(R.id.sizeBar)).getProgress());
    }

    /**
     * Opacity is stored as the raw progress and reaches the sun as alpha 40/100 = 0.4.
     */
    @Test
    public void opacityBarStoresOpacityAndSetsTheSunAlpha() {
        serveBinding();
        BrightnessMainActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.opacityBar)).setProgress(40);
        assertEquals(40, ((BrightnessApplication) app).getOpacity());
        assertEquals(0.4f, sun().getAlpha(), 0.001);
    }

    /**
     * Shrinking the sun to 0 directly on the service shows that the close button reapplies the
     * bar's size, 100 px at xhdpi, before finishing. A freshly opened screen's close button
     * applies the stored size as well.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void closeButtonAppliesTheBarSizeAndCloses() {
        BrightnessService service = serveBinding();
        BrightnessMainActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.sizeBar)).setProgress(30);
        service.setSunSize(0);
        activity.findViewById(R.id.bt_close).performClick();
        assertEquals(100, sun().getLayoutParams().width);
        assertTrue(activity.isFinishing());
        open().findViewById(R.id.bt_close).performClick();
        assertEquals(100, sun().getLayoutParams().width);
    }
}
