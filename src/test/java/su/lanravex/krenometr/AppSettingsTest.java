/*
 * Checks two AppSettings rules: zeroing picks the screen orientation from the roll at that moment,
 * and the rate prompt needs both enough runs and enough days.
 */
package su.lanravex.krenometr;

import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.lanravex.krenometr.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Before
    public void setUp() throws Exception {
        Host.resetSettings();
    }

    @Test
    public void zeroTurnsTheScreenToTheQuarterTheRollLiesIn() throws Exception {
        Sensor sensor = Host.addRotationSensor();
        // With valCount 1 the buffer holds only the latest reading, so each reset sees exactly the
        // roll just sent.
        Host.prefs().edit().putBoolean("isFirstRun", false).putInt("valCount", 1).commit();
        MainActivity main = Host.launch().get();
        double[] rolls = {-40, 100, 170, -80};
        // Rolls map to orientations by index: -40 to 0, 100 to 3, 170 to 2, -80 to 1, and each
        // orientation must also be saved.
        int[] orientations = {0, 3, 2, 1};
        for (int i = 0; i < rolls.length; i++) {
            Host.tilt(sensor, 5, rolls[i]);
            AppSettings.resetToZero(main);
            assertEquals("roll " + rolls[i], orientations[i], AppSettings.orientation);
            assertEquals(orientations[i], Host.prefs().getInt("orientation", -1));
        }
    }

    @Test
    public void rateWaitsForHundredRunsAndTwentyDays() {
        long day = 24L * 3600 * 1000;
        AppSettings.runsCount = 99;
        AppSettings.installTime = System.currentTimeMillis() - 30 * day;
        // 99 runs after 30 days, and 100 runs after 19 days, each fall short of one limit, so
        // nothing starts.
        AppSettings.runRateOrDonateIfNeed(Host.app());
        AppSettings.runsCount = 100;
        AppSettings.installTime = System.currentTimeMillis() - 19 * day;
        AppSettings.runRateOrDonateIfNeed(Host.app());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(true, AppSettings.showRateDialog);
    }
}
