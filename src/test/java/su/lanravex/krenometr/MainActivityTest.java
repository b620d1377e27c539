/*
 * Launches the main screen with a shadow rotation sensor and checks it end to end. The tests cover
 * what the first run starts, the angles and zone colours drawn, the sounds in each zone, the sound
 * button, holding to set zero, the menu, and the double Back to exit. Each test starts from reset
 * settings, so first-run defaults apply unless the test writes preferences before launching.
 */
package su.lanravex.krenometr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import su.lanravex.krenometr.graphics.KrenometerImages;
import su.lanravex.krenometr.graphics.KrenometerView;
import su.lanravex.krenometr.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Sensor sensor;
    private MainActivity activity;
    private KrenometerView view;

    @Before
    public void setUp() throws Exception {
        Host.resetSettings();
        sensor = Host.addRotationSensor();
    }

    private void launch() throws Exception {
        activity = Host.launch().get();
        view = activity.findViewById(R.id.main_view);
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /** A pixel of the pitch scale, degrees to the right of its top, mid-ring. */
    private int scale(Bitmap frame, int degrees) {
        KrenometerImages images = view.getImages();
        double a = Math.toRadians(degrees);
        double r = images.mainBitmapSize.x * 0.53;
        // At 0 degrees the pixel is r straight above c1, and at 90 degrees r straight to the
        // right; y grows downward, hence the minus.
        return frame.getPixel((int) Math.round(images.c1.x + r * Math.sin(a)), (int) Math.round(images.c1.y - r * Math.cos(a)));
    }

    @Test
    public void launcherShowsPitchAndRollGaugesAndHelpOnFirstRun() throws Exception {
        launch();
        // On the first run the help screen is started before anything else.
        assertEquals(HelpScreenActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        Host.tilt(sensor, 12, -7);
        assertEquals(12, activity.getPitch(), 0.5);
        assertEquals(-7, activity.getRoll(), 0.5);

        Bitmap frame = Host.draw(view);
        KrenometerImages images = view.getImages();
        // Zones of the default angles (warning 30, alarm 45) on the pitch scale.
        assertEquals(color(R.color.scaleGreen), scale(frame, 15));
        // 15 lies below 30, 37 between 30 and 45, and 60 beyond 45.
        assertEquals(color(R.color.scaleYellow), scale(frame, 37));
        assertEquals(color(R.color.scaleRed), scale(frame, 60));
        // The default car's pitch image sits in the middle of the pitch gauge.
        assertEquals(0xFF4682B4, frame.getPixel(images.c1.x, images.c1.y));
        int background = color(R.color.bgColor);
        // The sound button, the menu button and the roll gauge each draw over the background at
        // their centres.
        assertNotEquals(background, frame.getPixel(images.c4.x, images.c4.y));
        assertNotEquals(background, frame.getPixel(images.c_menu.x, images.c_menu.y));
        assertNotEquals(background, frame.getPixel(images.c2.x, images.c2.y));
    }

    @Test
    public void warningAndAlarmPlayTheChosenSoundTypeUntilBackInGreen() throws Exception {
        // soundType "2" selects the submarine sounds, and valCount 1 makes each tilt take effect
        // at once.
        Host.prefs().edit().putBoolean("noSound", false).putString("soundType", "2").putInt("valCount", 1).commit();
        launch();

        // Pitch 35 is past the warning angle 30 but under the alarm angle 45.
        Host.tilt(sensor, 35, 3);
        Host.draw(view);
        assertEquals(1, AssetSoundPool.plays("submarine_warning.mp3"));
        assertEquals(0, AssetSoundPool.plays("submarine_alarm.mp3"));

        // A roll of -50 is beyond 45 on the other axis and brings the alarm.
        Host.tilt(sensor, 3, -50);
        Host.draw(view);
        assertEquals(1, AssetSoundPool.plays("submarine_alarm.mp3"));

        // Back in green, two frames 30 ms apart play nothing more, and the default type's warning
        // sound is never used.
        Host.tilt(sensor, 3, 3);
        Host.draw(view);
        Thread.sleep(30);
        Host.draw(view);
        assertEquals(1, AssetSoundPool.plays("submarine_warning.mp3"));
        assertEquals(1, AssetSoundPool.plays("submarine_alarm.mp3"));
        assertEquals(0, AssetSoundPool.plays("warning.mp3"));
    }

    @Test
    public void soundButtonTogglesAndShowsTheState() throws Exception {
        launch();
        Bitmap before = Host.draw(view);
        Point c4 = view.getImages().c4;
        // A pixel 35 hundredths of the symbol's height below the centre, whose colour shows the
        // sound state.
        int below = c4.y + view.getImages().buttonSymbolSize.y * 35 / 100;
        assertEquals(0xFFC02020, before.getPixel(c4.x, below));
        Host.touch(view, MotionEvent.ACTION_DOWN, c4.x, c4.y);
        Host.touch(view, MotionEvent.ACTION_UP, c4.x, c4.y);
        assertTrue("a tap under 20 ms is no press", AppSettings.noSound);

        Host.touch(view, MotionEvent.ACTION_DOWN, c4.x, c4.y);
        // A frame drawn during the hold and a 30 ms wait make this a press that turns the sound
        // on.
        Host.draw(view);
        Thread.sleep(30);
        Host.touch(view, MotionEvent.ACTION_UP, c4.x, c4.y);

        assertFalse(AppSettings.noSound);
        // The toggle is also saved; the default of true passed here would show if it were not.
        assertFalse(Host.prefs().getBoolean("noSound", true));
        assertEquals(0xFF20A020, Host.draw(view).getPixel(c4.x, below));
    }

    @Test
    public void holdingElsewhereSetsZeroTurnsTheScreenVibratesAndPings() throws Exception {
        // Shortens the hold needed for zeroing to 100 ms.
        AppSettings.resetDelay = 100;
        launch();
        Host.tilt(sensor, 8, 100);
        Host.draw(view);
        Point c1 = view.getImages().c1;

        // A hold on the pitch gauge, away from every button.
        Host.touch(view, MotionEvent.ACTION_DOWN, c1.x, c1.y);
        Host.draw(view);
        // One frame into the hold, the zero is still unset.
        assertEquals(0, AppSettings.rollZero, 0);
        Thread.sleep(150);
        // The frame drawn after 150 ms, past the 100 ms delay, is where the zero takes the current
        // angles.
        Host.draw(view);

        assertEquals(8, AppSettings.pitchZero, 0.5);
        assertEquals(100, AppSettings.rollZero, 0.5);
        assertEquals(100, Host.prefs().getFloat("rollZero", 0), 0.5);
        // A roll of 100 maps to orientation 3, as in AppSettingsTest; that requests reverse
        // landscape, vibrates for 1000 ms and plays the sonar sound once.
        assertEquals(3, AppSettings.orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(1000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(1, AssetSoundPool.plays("sonar.mp3"));
    }

    @Test
    public void menuButtonAndMenuKeyOpenTheMainMenu() throws Exception {
        launch();
        Host.draw(view);
        // Drops the help screen that the first run started, so each started activity checked below
        // is the menu's.
        shadowOf(Host.app()).clearNextStartedActivities();
        Point menuButton = view.getImages().c_menu;
        Host.touch(view, MotionEvent.ACTION_DOWN, menuButton.x, menuButton.y);
        // The menu button opens the menu on the down event alone.
        assertTrue(activity.popupMenu.getMenu().hasVisibleItems());
        activity.popupMenu.dismiss();
        // The menu key opens the same menu again after the dismiss.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));

        Menu menu = activity.popupMenu.getMenu();
        String[] titles = {"Settings", "Help", "About", "Rate", "Exit"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        // Settings, Help and About each start their screen; Rate opens the same store link that
        // RateDialogActivity uses, and Exit finishes the activity.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(Prefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        assertEquals(HelpScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(menu.getItem(2).getItemId(), 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(menu.getItem(3).getItemId(), 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=su.lanravex.krenometr", rate.getDataString());
        menu.performIdentifierAction(menu.getItem(4).getItemId(), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsAToastThenASecondBackExits() throws Exception {
        launch();
        activity.onBackPressed();
        // The first Back only shows the exit toast.
        assertEquals(activity.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
