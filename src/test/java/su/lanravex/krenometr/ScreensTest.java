/*
 * Checks the secondary screens: help picture, about and text help, car picker, autorun app picker
 * and the rate prompt. Most tests build a screen with Robolectric, click a view, and then read
 * what the activity shadow recorded as started or whether the screen is finishing.
 * openFromSettings reaches a picker from its preference in Prefs and builds it from the intent
 * that click produced. Colours are compared as pixels drawn through Host.draw.
 */
package su.lanravex.krenometr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import su.lanravex.krenometr.graphics.KrenometerView;
import su.lanravex.krenometr.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        Host.resetSettings();
    }

    /** Clicks the entry in Settings and starts the screen it opens. */
    static <T extends Activity> T openFromSettings(String key, Class<T> screen) {
        Prefs prefs = Robolectric.setupActivity(Prefs.class);
        PreferenceFragment fragment = Host.settings(prefs);
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static int helpColor(HelpScreenActivity help) {
        ImageView image = help.findViewById(R.id.help_image);
        // Samples the pixel two rows from the top at half the image width; the tests compare it to
        // a fixed colour per locale.
        return Host.draw(image).getPixel(image.getWidth() / 2, 2);
    }

    @Test
    public void helpPictureFollowsOrientationAndATapCloses() {
        HelpScreenActivity help = Robolectric.setupActivity(HelpScreenActivity.class);
        ImageView image = help.findViewById(R.id.help_image);
        assertEquals(0xFF102040, helpColor(help));
        // The default orientation gives a picture taller than wide; after orientation 1 is stored,
        // a new help screen shows one wider than tall.
        assertTrue(image.getDrawable().getIntrinsicHeight() > image.getDrawable().getIntrinsicWidth());
        image.performClick();
        assertTrue(help.isFinishing());

        Host.prefs().edit().putInt("orientation", 1).commit();
        help = Robolectric.setupActivity(HelpScreenActivity.class);
        Bitmap landscape = ((android.graphics.drawable.BitmapDrawable) ((ImageView) help.findViewById(R.id.help_image)).getDrawable()).getBitmap();
        assertTrue(landscape.getWidth() > landscape.getHeight());
    }

    @Test
    @Config(qualifiers = "ru")
    public void helpPictureIsRussianForRussian() {
        assertEquals(0xFF401020, helpColor(Robolectric.setupActivity(HelpScreenActivity.class)));
    }

    @Test
    public void aboutShowsIconAndTextOpensTextHelpAndCloses() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertTrue(((ImageView) about.findViewById(R.id.aboutImageView)).getDrawable() != null);
        String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
        // The phrase is present and the <p> tag is not, so the screen shows formatted text rather
        // than raw HTML.
        assertTrue(text.contains("tilt meter"));
        assertFalse(text.contains("<p>"));

        about.findViewById(R.id.about_help).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(TextHelpActivity.class.getName(), intent.getComponent().getClassName());
        TextHelpActivity textHelp = Robolectric.buildActivity(TextHelpActivity.class, intent).setup().get();
        String help = ((TextView) textHelp.findViewById(R.id.help_text)).getText().toString();
        assertTrue(help.contains("roll"));
        assertFalse(help.contains("<b>"));

        about.findViewById(R.id.about_close).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void pickedCarIsStoredAndTheGaugesRedrawWithIt() throws Exception {
        Sensor sensor = Host.addRotationSensor();
        ActivityController<? extends MainActivity> main = Host.launch();
        KrenometerView view = main.get().findViewById(R.id.main_view);
        Host.tilt(sensor, 5, 5);
        // The pixel at the view's c1 point is read before and after a car is picked, and must
        // change from the first colour to the second.
        assertEquals(0xFF4682B4, Host.draw(view).getPixel(view.getImages().c1.x, view.getImages().c1.y));
        // The main screen is stopped while the picker is open, then restarted and resumed, as when
        // a user returns to it.
        main.pause().stop();

        SelectCarImageActivity select = openFromSettings("carImage", SelectCarImageActivity.class);
        ListView cars = select.findViewById(R.id.listViewCars);
        // The list has one row per CarImage value; tapping the first row stores "uaz_469" and
        // closes the picker.
        assertEquals(AppSettings.CarImage.values().length, cars.getCount());
        shadowOf(cars).performItemClick(0);
        assertEquals("uaz_469", Host.prefs().getString("carImage", ""));
        assertTrue(select.isFinishing());

        main.restart().resume();
        assertEquals(0xFF6B8E23, Host.draw(view).getPixel(view.getImages().c1.x, view.getImages().c1.y));
    }

    @Test
    public void pickedAutorunAppIsStoredAndShownInSettings() {
        Host.installNavigator();

        SelectAutorunAppActivity select = openFromSettings("setting_screen_select_app_to_run", SelectAutorunAppActivity.class);
        ListView apps = select.findViewById(R.id.listViewApps);
        // Row 0 has no item and shows the prefs_autorun_empty label, so the search for the
        // navigator starts at row 1.
        assertNull(apps.getItemAtPosition(0));
        assertEquals(Host.app().getString(R.string.prefs_autorun_empty),
                ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.text1)).getText().toString());
        int position = 1;
        while (!Host.NAVIGATOR.equals(((ApplicationInfo) apps.getItemAtPosition(position)).packageName)) position++;
        shadowOf(apps).performItemClick(position);
        assertEquals(Host.NAVIGATOR, Host.prefs().getString("runInCar", ""));
        assertTrue(select.isFinishing());

        // A fresh Prefs screen must show the chosen app's label and icon on the autorun
        // preference.
        Prefs prefs = Robolectric.setupActivity(Prefs.class);
        Preference app = Host.settings(prefs).findPreference("setting_screen_select_app_to_run");
        assertEquals("Navigator", app.getTitle().toString());
        assertTrue(app.getIcon() != null);
    }

    @Test
    public void ratePromptOpensOnceAfterHundredRunsAndTwentyDaysAndRates() throws Exception {
        Sensor sensor = Host.addRotationSensor();
        // The run count is 150, and the install time is 21 × 24 × 3600 × 1000 = 1,814,400,000 ms
        // back, past the hundred runs and twenty days in the test name.
        Host.prefs().edit().putBoolean("isFirstRun", false).putLong("runsCount", 150)
                .putLong("installTime", System.currentTimeMillis() - 21L * 24 * 3600 * 1000)
                .putLong("timeStartedInCar", System.currentTimeMillis()).commit();
        MainActivity main = Host.launch().get();
        // One reading and a 1000 ms idle must open RateDialogActivity once; neither the queue nor
        // a direct runRateOrDonateIfNeed call starts it again.
        Host.tilt(sensor, 5, 5);
        Host.idle(1000);
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(RateDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        AppSettings.runRateOrDonateIfNeed(main);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        RateDialogActivity rate = Robolectric.buildActivity(RateDialogActivity.class, intent).setup().get();
        // The rate button opens this app's market page as a VIEW intent and closes the dialog.
        rate.findViewById(R.id.rate_rate).performClick();
        Intent market = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=su.lanravex.krenometr", market.getDataString());
        assertTrue(rate.isFinishing());
    }
}
