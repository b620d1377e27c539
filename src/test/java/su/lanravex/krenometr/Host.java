/*
 * Drives the app under Robolectric as a device would. It adds shadow sensors and sends them
 * readings built from pitch and roll, launches the launcher's activity, draws views into bitmaps,
 * dispatches touches and advances the main looper. resetSettings must run before each test so the
 * AppSettings statics and the sound-play counts start fresh.
 */
package su.lanravex.krenometr;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import su.lanravex.krenometr.settings.AppSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: a rotation-vector sensor that reports a tilt, touches, frames
 * and waits. AppSettings keeps its state in statics, which outlive a test, so each test starts
 * from the values the class had when first loaded.
 */
final class Host {
    /**
     * Filled once in the static block below, before any test changes AppSettings.
     */
    private static final Map<Field, Object> initialSettings = new HashMap<>();

    static {
        for (Field field : AppSettings.class.getDeclaredFields()) {
            // Final fields are left out because set would throw on them; every other static field
            // is recorded.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                try {
                    // The value is kept by reference, so an object that a test changes in place is
                    // not restored by resetSettings.
                    initialSettings.put(field, field.get(null));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static void resetSettings() throws Exception {
        for (Map.Entry<Field, Object> entry : initialSettings.entrySet()) {
            // A static field takes null as its instance.
            entry.getKey().set(null, entry.getValue());
        }
        AssetSoundPool.reset();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Registering with the shadow manager lets the app find the sensor and lets send reach its
        // listeners.
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    /** The sensor PitchAndRoll asks for first. */
    static Sensor addRotationSensor() {
        return addSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    }

    /**
     * A rotation vector for a device standing upright in the car, tilted by pitch and roll
     * (degrees): the rotation that takes the world's up, seen from the device, onto the world's Z.
     */
    static float[] rotationVector(double pitch, double roll) {
        double p = Math.toRadians(pitch);
        double r = Math.toRadians(roll);
        // u is the world's up in device axes; for pitch 0 and roll 0 it is (0, 1, 0), along the
        // device's y.
        double ux = -Math.cos(p) * Math.sin(r);
        double uy = Math.cos(p) * Math.cos(r);
        double uz = Math.sin(p);
        // This is the angle between up and the device's z. The axis is u × z normalised, (uy, -ux,
        // 0) / norm. The quaternion is the axis times sin(angle/2), with cos(angle/2) last.
        double angle = Math.acos(uz);
        // norm is zero at pitch ±90, so those angles give NaN components.
        double norm = Math.hypot(ux, uy);
        double s = Math.sin(angle / 2);
        // For pitch 0 and roll 0: angle 90°, s = 0.707, giving (0.707, 0, 0, 0.707), a quarter
        // turn about the device's x.
        return new float[] {(float) (uy / norm * s), (float) (-ux / norm * s), 0f, (float) Math.cos(angle / 2)};
    }

    /** One reading of the sensor. */
    static void send(Sensor sensor, float... values) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder()
                        .setSensor(sensor)
                        .setValues(values)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos())
                        .build());
    }

    /** One reading of the rotation-vector sensor. */
    static void reading(Sensor sensor, double pitch, double roll) {
        send(sensor, rotationVector(pitch, roll));
    }

    /**
     * Sends the tilt twice: PitchAndRoll drops what comes in the first 100 ms after it
     * registers.
     */
    static void tilt(Sensor sensor, double pitch, double roll) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            reading(sensor, pitch, roll);
            // The first reading may land in the ignored window. The second, 110 ms later, lands
            // after it, and the last wait spaces any following reading the same way.
            Thread.sleep(110);
        }
    }

    /** Starts what the launcher starts, as the package manager finds it in the manifest. */
    static ActivityController<? extends MainActivity> launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the launcher activity is not a MainActivity;
        // setup then takes it through create, start and resume.
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(MainActivity.class), intent).setup();
    }

    static final String NAVIGATOR = "org.example.navigator";

    /** Installs an app labelled Navigator that the launcher can start. */
    static void installNavigator() {
        PackageInfo navigator = new PackageInfo();
        navigator.packageName = NAVIGATOR;
        navigator.applicationInfo = new ApplicationInfo();
        navigator.applicationInfo.packageName = NAVIGATOR;
        navigator.applicationInfo.nonLocalizedLabel = "Navigator";
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.installPackage(navigator);
        ComponentName activity = new ComponentName(NAVIGATOR, NAVIGATOR + ".Map");
        // The activity and its launcher filter together let resolveActivity find this app for a
        // launcher intent.
        packages.addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(activity, launcher);
    }

    static PreferenceFragment settings(Prefs prefs) {
        // The settings screen's fragment is looked up in the window's content container.
        return (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view draws synchronously into this bitmap, so whatever it does while drawing has
        // happened when this returns.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, int action, int x, int y) {
        // Down time and event time are both now, with no meta state; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis, running the handler tasks that fall due,
        // such as the redraw loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
