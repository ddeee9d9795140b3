/*
 * Checks the screen orientation chosen for each device model. Each case sets the build model,
 * makes a fresh Ugi singleton, creates the given screen and reads back the orientation that screen
 * requested. The two nested screens turn off rotation handling or tablet rotation, so each case
 * shows how a screen's own answers change what the model alone would pick.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AndroidDevicesTest {

    public static class NoRotationScreen extends TestScreen {
        @Override
        public boolean ugiShouldHandleRotation() {
            return false;
        }
    }

    public static class NoTabletRotationScreen extends TestScreen {
        @Override
        public boolean ugiAllowRotationOnTablet() {
            return false;
        }
    }

    /**
     * The singleton is made again after the model is set, so the model for this case is the one it
     * sees; the activity is only created, not resumed.
     */
    private static int orientationOn(String model, Class<? extends TestScreen> screen) {
        ShadowBuild.setModel(model);
        Ugi.createSingleton(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(screen).create().get().getRequestedOrientation();
    }

    @Test
    public void theModelsEntryDecidesTheOrientation() {
        // "SM-G900" is a jackOnTop entry's model family
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, orientationOn("SM-G900F", TestScreen.class));
        // "HTC One M9" is not jackOnTop, though the shorter "HTC One" is
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationOn("HTC One M9", TestScreen.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationOn("Unlisted 1", TestScreen.class));
        // GT-I9300 is expected to give reverse portrait on a tablet (see the next test), so plain
        // portrait here shows that a screen refusing rotation handling overrides the model's
        // entry.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationOn("GT-I9300", NoRotationScreen.class));
    }

    @Test
    public void aTabletRotatesFreelyWhenTheScreenAllowsIt() {
        // A smallest width of 600dp makes the device count as a tablet for both cases below.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientationOn("GT-I9300", TestScreen.class));
        // With tablet rotation refused, the model's entry applies again, giving reverse portrait
        // rather than unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, orientationOn("GT-I9300", NoTabletRotationScreen.class));
    }
}
