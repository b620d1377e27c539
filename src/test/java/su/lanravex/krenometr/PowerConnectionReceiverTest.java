/*
 * Checks how the app reacts to power and boot broadcasts: connecting power while charging opens
 * the main screen or starts the monitoring service once readings arrive, and disconnecting undoes
 * what the app itself switched on. Each test sets preferences plus Bluetooth and brightness state,
 * sends a broadcast and lets the main looper run. It then feeds rotation readings and reads what
 * the application shadow recorded. Charging state is supplied as a sticky battery broadcast. setUp
 * also shortens carFixposDelay to 200 ms and calls Host.installNavigator so that NAVIGATOR can be
 * the autorun app.
 */
package su.lanravex.krenometr;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import su.lanravex.krenometr.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PowerConnectionReceiverTest {
    private static final String NAVIGATOR = Host.NAVIGATOR;
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        Host.resetSettings();
        sensor = Host.addRotationSensor();
        // Static field set after the reset, so the shortened delay lasts only for the current
        // test.
        AppSettings.carFixposDelay = 200;
        Host.prefs().edit().putBoolean("isFirstRun", false).commit();

        Host.installNavigator();
    }

    private static void charging(int status) {
        // Sticky, so a receiver registered later still gets this status; a second call replaces
        // the earlier one, which the boot test relies on.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static BluetoothAdapter bluetooth() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static int brightnessMode() {
        // -1 is returned when the mode was never written, which keeps an unset value apart from
        // the 0 and 1 the tests write.
        return Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    private static Intent nextStarted() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void levelWhileChargingOpensTheMainScreenWhichLaunchesTheAutorunApp() throws Exception {
        // A set runInCar makes the main screen start instead of the service; the assertion below
        // expects no started service.
        Host.prefs().edit().putString("runInCar", NAVIGATOR).commit();
        shadowOf(bluetooth()).setEnabled(false);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        charging(BatteryManager.BATTERY_STATUS_CHARGING);

        // After the broadcast, two readings at 4 and -6 must start the main screen, switch
        // Bluetooth on and move brightness mode from 0 to 1.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.idle(0);
        Host.tilt(sensor, 4, -6);
        Host.tilt(sensor, 4, -6);

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull("an autorun app is set", shadowOf(Host.app()).getNextStartedService());
        assertTrue(bluetooth().isEnabled());
        assertEquals(1, brightnessMode());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Once the main screen exists, one more reading launches the autorun package and clears
        // timeStartedInCar to 0.
        Host.tilt(sensor, 4, -6);
        Intent app = nextStarted();
        assertEquals(NAVIGATOR, app.getComponent().getPackageName());
        assertEquals(0, AppSettings.timeStartedInCar);
    }

    @Test
    public void autorunWaitsForTheKeyguardAndLapsesAfterTenSeconds() throws Exception {
        Host.prefs().edit().putString("runInCar", NAVIGATOR).putLong("timeStartedInCar", System.currentTimeMillis()).commit();
        MainActivity main = Host.launch().get();
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) main.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        // While the keyguard reports restricted input, a reading launches nothing; clearing the
        // flag lets the next reading start the navigator.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        Host.tilt(sensor, 4, 4);
        assertNull(nextStarted());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        Host.tilt(sensor, 4, 4);
        assertEquals(NAVIGATOR, nextStarted().getComponent().getPackageName());

        // Backdating the start by 11000 ms makes the next reading launch nothing and reset
        // timeStartedInCar to 0.
        AppSettings.setTimeStartedInCar(System.currentTimeMillis() - 11000, main);
        Host.tilt(sensor, 4, 4);
        assertNull(nextStarted());
        assertEquals(0, AppSettings.timeStartedInCar);
    }

    @Test
    public void tiltBeyondTheWarningAnglesStartsNothing() throws Exception {
        charging(BatteryManager.BATTERY_STATUS_CHARGING);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.idle(0);
        // Readings of 40 while charging start no service and leave Bluetooth off.
        Host.tilt(sensor, 4, 40);
        Host.tilt(sensor, 4, 40);
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertFalse(bluetooth().isEnabled());
    }

    @Test
    public void bootStartsWatchingOnlyWhileCharging() throws Exception {
        // The same boot broadcast is sent under two sticky states: discharging registers no sensor
        // listener, while charging leads to the service starting after two readings.
        charging(BatteryManager.BATTERY_STATUS_DISCHARGING);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(0);
        assertTrue(shadowOf(Host.sensorManager()).getListeners().isEmpty());

        charging(BatteryManager.BATTERY_STATUS_CHARGING);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(0);
        Host.tilt(sensor, 4, 4);
        Host.tilt(sensor, 4, 4);
        assertEquals(MonitoringServise.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void disconnectStopsEverythingItStartedAndGoesHome() throws Exception {
        // The AutoStop flags and isRunnedFromCar mark what the app switched on; with them set, the
        // disconnect turns Bluetooth off, sets brightness mode to 0, clears bluetoothAutoStop and
        // returns to the home screen.
        Host.prefs().edit().putString("runInCar", NAVIGATOR).putBoolean("isRunnedFromCar", true)
                .putBoolean("bluetoothAutoStop", true).putBoolean("brightnessAutoStop", true).commit();
        shadowOf(bluetooth()).setEnabled(true);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        ActivityController<? extends MainActivity> main = Host.launch();

        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.idle(0);

        assertEquals(MonitoringServise.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        assertFalse(bluetooth().isEnabled());
        assertEquals(0, brightnessMode());
        assertFalse(Host.prefs().getBoolean("bluetoothAutoStop", true));
        Intent home = nextStarted();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(AppSettings.isRunnedFromCar);
    }

    @Test
    public void disconnectLeavesBluetoothAndBrightnessItDidNotTurnOn() {
        // Without those flags the same disconnect leaves Bluetooth on and brightness mode at 1,
        // and starts no activity.
        shadowOf(bluetooth()).setEnabled(true);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.idle(0);
        assertTrue(bluetooth().isEnabled());
        assertEquals(1, brightnessMode());
        assertNull(nextStarted());
    }
}
