/*
 * Resolves the launch intent that the package manager holds for this app and builds whichever
 * activity it names. It prints the application class, the screen class, each switch's label and
 * state, and both bars' progress to standard output. It asserts nothing.
 */
package fr.melsanix.app.brightness.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.melsanix.app.brightness.R;

/**
 * Starts the app as a launcher does, and prints what its setup screen shows (README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The screen class is read from the launch intent's component rather than named here, so
        // this follows whatever activity the app declares as its launcher entry.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + screen.getName());
        for (int id : new int[] {R.id.onTopSwch, R.id.sysSwch, R.id.vibSwch}) {
            Switch swch = activity.findViewById(id);
            System.out.println(swch.getText() + ": " + (swch.isChecked() ? "on" : "off"));
        }
        System.out.println("Size: " + ((SeekBar) activity.findViewById(R.id.sizeBar)).getProgress());
        System.out.println("Opacity: " + ((SeekBar) activity.findViewById(R.id.opacityBar)).getProgress());
    }
}
