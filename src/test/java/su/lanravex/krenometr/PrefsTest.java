/*
 * Tests the Prefs settings screen through its preference fragment. Every key the app loads must
 * have a preference holding the AppSettings default. Sliders and list dialogs must write shared
 * preferences, and the brightness box must ask for the system write-settings grant. open() builds
 * the activity and fetches its fragment; bar, slide and choose then act on a preference by key as
 * a user would, so open() must run first. Some tests launch the main screen afterwards to see the
 * saved values take effect.
 */
package su.lanravex.krenometr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import su.lanravex.krenometr.components.CheckBoxPreferenceClass;
import su.lanravex.krenometr.components.SeekBarValuePreference;
import su.lanravex.krenometr.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    /**
     * Both fields are set by open() and stay null in a test that skips it.
     */
    private Prefs prefs;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        Host.resetSettings();
    }

    private void open() {
        prefs = Robolectric.setupActivity(Prefs.class);
        fragment = Host.settings(prefs);
    }

    private SeekBar bar(String key) {
        Preference preference = fragment.findPreference(key);
        // The slider lives in the preference's row view, so the row is built against the settings
        // list and then searched for setting_seekbar.
        return preference.getView(null, (ListView) prefs.findViewById(android.R.id.list)).findViewById(R.id.setting_seekbar);
    }

    /** Drags a slider to the value, as a user's finger does. */
    private void slide(String key, int progress) {
        SeekBar bar = bar(key);
        // Wrapping setProgress in the listener's start and stop tracking calls gives the
        // preference the same sequence of calls a finger drag produces.
        SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        finger.onStopTrackingTouch(bar);
    }

    /** Opens a list's dialog and taps an entry. */
    private void choose(String key, int index) {
        // The click opens the list's AlertDialog. Idling before reading the latest dialog lets it
        // show, and idling after the tap lets the value and summary update before the assertions.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        Host.idle(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        Host.idle(0);
    }

    @Test
    public void everySettingAppSettingsLoadsIsOnTheScreenWithItsDefault() {
        open();
        String[] keys = {"pitchWarning", "pitchAlarm", "rollWarning", "rollAlarm", "soundVolume", "soundType",
                "carImage", "manualScreenOrientation", "valCount", "showWidget", "widgetSize", "widgetOrientation",
                "autoswitchMode", "startActivityOnCarCharge", "stopActivityOnCarDisCharge",
                "setting_screen_select_app_to_run", "bluetoothControl", "brightnessControl"};
        for (String key : keys) {
            assertNotNull(key, fragment.findPreference(key));
        }
        assertEquals(AppSettings.pitchAlarm, ((SeekBarValuePreference) fragment.findPreference("pitchAlarm")).getValue());
        assertEquals(AppSettings.rollWarning, ((SeekBarValuePreference) fragment.findPreference("rollWarning")).getValue());
        assertEquals("" + AppSettings.manualScreenOrientation, ((ListPreference) fragment.findPreference("manualScreenOrientation")).getValue());
        assertEquals(AppSettings.showWidget, ((CheckBoxPreferenceClass) fragment.findPreference("showWidget")).isChecked());
    }

    @Test
    public void anglesArePersistedKeepAlarmFiveAboveWarningAndTakeEffect() throws Exception {
        open();
        // Progress is the value minus 5: progress 15 stores 20. The alarm stays 45 because it is
        // already above 20 + 5, and the redraw flag is set.
        slide("pitchWarning", 20 - 5);
        assertEquals(20, Host.prefs().getInt("pitchWarning", 0));
        assertEquals(45, ((SeekBarValuePreference) fragment.findPreference("pitchAlarm")).getValue());
        assertTrue(Host.prefs().getBoolean("redraw", false));

        // Progress 37 stores a warning of 42 and pushes the alarm to 47, five above it.
        slide("pitchWarning", 42 - 5);
        assertEquals(47, Host.prefs().getInt("pitchAlarm", 0));
        // This bar is fetched before setMinValue(20) and then shows 47 - 20 = 27, so the
        // preference updates the slider it already returned.
        SeekBar alarmBar = bar("pitchAlarm");
        ((SeekBarValuePreference) fragment.findPreference("pitchAlarm")).setMinValue(20);
        assertEquals(47 - 20, alarmBar.getProgress());

        // The launched main screen must load 42 and 47 into AppSettings from storage.
        Host.addRotationSensor();
        Host.launch();
        assertEquals(42, AppSettings.pitchWarning);
        assertEquals(47, AppSettings.pitchAlarm);
    }

    @Test
    public void volumeAndSoundTypeArePersistedAndPlayed() throws Exception {
        open();
        slide("soundVolume", 55);
        assertEquals(55, Host.prefs().getInt("soundVolume", 0));
        // Moving the volume plays the sonar sound exactly once.
        assertEquals(1, AssetSoundPool.plays("sonar.mp3"));

        // The third entry stores "3", not its index 2, and shows "Siren" as its summary; its sound
        // is checked only after a 400 ms pause.
        choose("soundType", 2);
        assertEquals("3", Host.prefs().getString("soundType", ""));
        assertEquals("Siren", fragment.findPreference("soundType").getSummary().toString());
        Thread.sleep(400);
        assertEquals(1, AssetSoundPool.plays("siren_warning.mp3"));
    }

    @Test
    public void manualOrientationTurnsTheMainScreen() throws Exception {
        open();
        // Entry 2 stores "1" with the summary Landscape, and a main screen launched afterwards
        // requests landscape orientation.
        choose("manualScreenOrientation", 2);
        assertEquals("1", Host.prefs().getString("manualScreenOrientation", ""));
        assertEquals("Landscape", fragment.findPreference("manualScreenOrientation").getSummary().toString());

        Host.addRotationSensor();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Host.launch().get().getRequestedOrientation());
    }

    @Test
    public void brightnessControlAsksForTheWriteSettingsGrant() {
        Host.prefs().edit().putBoolean("brightnessControl", false).commit();
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored before the screen opens, ticking the box stores true
        // at first and starts the system grant screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        CheckBoxPreferenceClass brightness = (CheckBoxPreferenceClass) fragment.findPreference("brightnessControl");
        brightness.performClick(fragment.getPreferenceScreen());
        assertTrue(Host.prefs().getBoolean("brightnessControl", false));
        Intent grant = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + Host.app().getPackageName(), grant.getDataString());

        // Back from the system screen without the grant: the box is cleared.
        shadowOf(prefs).receiveResult(grant, Activity.RESULT_CANCELED, null);
        Host.idle(10);
        assertFalse(brightness.isChecked());
        assertFalse(Host.prefs().getBoolean("brightnessControl", true));

        // With the grant it stays on.
        brightness.performClick(fragment.getPreferenceScreen());
        grant = shadowOf(prefs).getNextStartedActivityForResult().intent;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Both results are RESULT_CANCELED and only the app op differs, so the box's final state
        // follows the grant, not the result code.
        shadowOf(prefs).receiveResult(grant, Activity.RESULT_CANCELED, null);
        Host.idle(10);
        assertTrue(brightness.isChecked());
    }
}
