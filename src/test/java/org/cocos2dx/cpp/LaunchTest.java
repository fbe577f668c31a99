/*
 * Starts the app as the launcher would: the launch intent from the manifest must open initAtivity,
 * which keeps the screen on, starts AppActivity and finishes itself. AppActivity is then built
 * from that intent to show it starts.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game starts as Android starts it, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheGameScreenAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof myApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the resolved intent rather than being named, so a change
        // in the manifest shows up here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(start instanceof initAtivity);
        // FLAG_KEEP_SCREEN_ON has to be set on the launcher's window.
        assertTrue((start.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // Building AppActivity from the captured intent proves the game screen itself starts.
        Activity game = Robolectric.buildActivity(AppActivity.class, opened).setup().get();
        System.out.println(launcher.getSimpleName() + " opened " + game.getClass().getName());
    }
}
