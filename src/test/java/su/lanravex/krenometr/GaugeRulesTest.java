/*
 * Checks the gauge rules with as little of the screen as possible: the layout for six view sizes,
 * which sound the zone flags choose, the averaging of angles, the accelerometer path when no
 * rotation-vector sensor exists, and averaging across ±180.
 */
package su.lanravex.krenometr;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Random;

import su.lanravex.krenometr.graphics.KrenometerController;
import su.lanravex.krenometr.graphics.KrenometerImages;
import su.lanravex.krenometr.sensors.FloatValueDomen;
import su.lanravex.krenometr.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GaugeRulesTest {
    @Before
    public void setUp() throws Exception {
        Host.resetSettings();
    }

    /**
     * Builds a box around a centre, halfWidth to each side, with different heights above and
     * below.
     */
    private static Rect around(Point c, int halfWidth, int up, int down) {
        return new Rect(c.x - halfWidth, c.y - up, c.x + halfWidth, c.y + down);
    }

    @Test
    public void layoutKeepsEveryPartInsideTheViewInBothOrientations() {
        KrenometerImages images = new KrenometerImages(Host.app());
        // Both orientations at each scale, down to views a few dozen pixels across.
        int[][] sizes = {{320, 470}, {470, 320}, {1080, 1920}, {1920, 1080}, {160, 80}, {64, 128}};
        for (int[] size : sizes) {
            images.setSize(size[0], size[1]);
            Rect view = new Rect(0, 0, size[0], size[1]);
            int main = images.mainBitmapSize.x;
            // Scale ring, decor, badges under the car, the arrow above it, the widget's larger car.
            int half = Math.max(Math.max(images.decorSize.x / 2, main * 64 / 100), main * 13 / 20);
            int up = Math.max(half, main * 8 / 13);
            int down = Math.max(half, main * 120 / 210 + images.militarySize.y);
            // For 320x470, main 135: decor half 87, ring 86 and widget car 87 give half 87. Up is
            // max(87, 83) = 87, and down is 77 + 16 = 93. The pitch box spans y 14 to 194, the
            // roll box 217 to 397 and the buttons 413 to 463, all inside 470.
            Rect pitch = around(images.c1, half, up, down);
            Rect roll = around(images.c2, half, up, down);
            int button = images.buttonDecorSize.x / 2;
            Rect sound = around(images.c4, button, button, button);
            Rect menu = around(images.c_menu, button, button, button);
            String name = size[0] + "x" + size[1];
            for (Rect part : new Rect[] {pitch, roll, sound, menu}) {
                assertTrue(name + " " + part, view.contains(part));
            }
            assertFalse(name, Rect.intersects(pitch, roll));
            assertFalse(name, Rect.intersects(sound, menu));
            for (Rect gauge : new Rect[] {pitch, roll}) {
                assertFalse(name, Rect.intersects(gauge, sound) || Rect.intersects(gauge, menu));
            }
            // Side by side in landscape the gauges share a y; stacked in portrait they don't.
            assertEquals(name, size[0] > size[1], images.c1.y == images.c2.y);
            // The cached pointer needs room for half the car plus the arrow's space above it.
            assertTrue(name, images.cashedPointerSize.y >= images.mainBitmapSize.y / 2 + main * 8 / 13);
        }
    }

    @Test
    public void alarmOnEitherGaugeOutranksWarningAndGreenStops() {
        AppSettings.noSound = false;
        // With no view there is no redraw loop, so each setCanDraw(true) stands for the end of one
        // frame.
        KrenometerController controller = new KrenometerController(Host.app(), null);
        controller.setIsInPitchWarningZone(true);
        controller.setIsInRollAlarmZone(true);
        controller.setCanDraw(true);
        assertEquals(1, AssetSoundPool.plays("alarm.mp3"));
        assertEquals(0, AssetSoundPool.plays("warning.mp3"));

        controller.setIsInRollAlarmZone(false);
        controller.setCanDraw(true);
        assertEquals(1, AssetSoundPool.plays("warning.mp3"));

        controller.setIsInPitchWarningZone(false);
        // Two green frames in a row leave both counts where they were.
        controller.setCanDraw(true);
        controller.setCanDraw(true);
        assertEquals(1, AssetSoundPool.plays("warning.mp3"));
        assertEquals(1, AssetSoundPool.plays("alarm.mp3"));

        AppSettings.noSound = true;
        controller.setIsInPitchAlarmZone(true);
        // With noSound set, an alarm frame adds no play.
        controller.setCanDraw(true);
        assertEquals(1, AssetSoundPool.plays("alarm.mp3"));
    }

    @Test
    public void anglesAreTheMeanOfTheLastValCountReadings() throws Exception {
        Sensor sensor = Host.addRotationSensor();
        Host.prefs().edit().putBoolean("isFirstRun", false).putInt("valCount", 3).commit();
        ActivityController<? extends MainActivity> main = Host.launch();
        // tilt sends pitch 10 twice, and the three readings after it fill the three-slot buffer,
        // so the mean is (20+40+60)/3 = 40.
        Host.tilt(sensor, 10, 5);
        Host.reading(sensor, 20, 5);
        Host.reading(sensor, 40, 5);
        Host.reading(sensor, 60, 5);
        assertEquals(40, main.get().getPitch(), 0.5);

        Host.prefs().edit().putInt("valCount", 1).commit();
        // The test relies on this stop and restart to make the activity use the new valCount of 1;
        // after it, only the last reading, 30, counts.
        main.pause().stop().restart().start().resume();
        Host.tilt(sensor, 10, 5);
        Host.reading(sensor, 30, 5);
        assertEquals(30, main.get().getPitch(), 0.5);
    }

    @Test
    public void withoutARotationVectorSensorTheAccelerometerGivesTheAnglesWithOrWithoutACompass() throws Exception {
        Sensor accelerometer = Host.addSensor(Sensor.TYPE_ACCELEROMETER);
        Host.prefs().edit().putBoolean("isFirstRun", false).putInt("valCount", 20).commit();
        ActivityController<? extends MainActivity> alone = Host.launch();
        float[] tilt = gravity(18, -11);
        // A fixed seed makes the noise the same on every run.
        Random noise = new Random(1);
        Host.send(accelerometer, tilt);
        // The first reading after registering falls in the 100 ms that Host.tilt says PitchAndRoll
        // ignores; waiting past it lets the noisy readings count.
        Thread.sleep(110);
        for (int i = 0; i < 60; i++) {
            Host.send(accelerometer, tilt[0] + 0.3f * (float) noise.nextGaussian(),
                    tilt[1] + 0.3f * (float) noise.nextGaussian(), tilt[2] + 0.3f * (float) noise.nextGaussian());
        }
        // Twenty readings with 0.3 noise on each axis must average to within a degree of the true
        // tilt.
        assertEquals(18, alone.get().getPitch(), 1);
        assertEquals(-11, alone.get().getRoll(), 1);
        alone.pause().stop().destroy();

        Sensor compass = Host.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Host.prefs().edit().putInt("valCount", 1).commit();
        MainActivity main = Host.launch().get();
        float[] gravity = gravity(12, -7);
        Host.send(accelerometer, gravity);
        Thread.sleep(110);
        // Compass and accelerometer readings alternate; with valCount 1 the last pair alone gives
        // the angles, within half a degree.
        for (int i = 0; i < 8; i++) {
            Host.send(compass, 20f, 0f, -40f);
            Host.send(accelerometer, gravity);
        }
        assertEquals(12, main.getPitch(), 0.5);
        assertEquals(-7, main.getRoll(), 0.5);
    }

    /** Gravity, as the device tilted by pitch and roll feels it: the third row of its rotation matrix. */
    private static float[] gravity(double pitch, double roll) {
        float[] rotation = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, Host.rotationVector(pitch, roll));
        // Elements 6, 7 and 8 are that third row in the row-major 3x3 matrix.
        return new float[] {9.81f * rotation[6], 9.81f * rotation[7], 9.81f * rotation[8]};
    }

    @Test
    public void readingsAcrossHalfATurnAreAveragedOnTheNearSide() {
        FloatValueDomen roll = new FloatValueDomen(2);
        roll.add(170);
        roll.add(-176);
        // 170 and -176 lie 14 degrees apart across the ±180 seam; read as 170 and 184 their mean
        // is 177, where a plain mean would give -3.
        assertEquals(177, roll.get(), 0.01);
    }
}
