/*
 * Keeps the app's settings as mutable static fields that mirror keys in the default
 * SharedPreferences. loadSettings copies each stored key into its field, keeps the in-code default
 * when a key is absent, then derives startService and the drawing thresholds. Each setter assigns
 * its field and writes the matching key with a synchronous commit. resetToZero records the current
 * pitch and roll as the zero point and derives an orientation code from the roll, which
 * applySettings turns into a requested screen orientation. The class also maps the sound type to
 * asset file names, maps the car choice to resource IDs, and uses a run count and install time to
 * decide when to open the rating screen.
 */
package su.lanravex.krenometr.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import su.lanravex.krenometr.MainActivity;
import su.lanravex.krenometr.R;

public class AppSettings {
    public static final long dataLoadDelay = 100;
    public static final long drawDelay = 5;
    public static final long chargeCheckDelay = 5000;
    public static final long strobeDelay = 500;
    public static long autoCloseMainActivityDelay = 5000;

    /**
     * Zero offsets written only by resetToZero; rollZero is kept in [0, 360).
     */
    public static float pitchZero = 0;
    public static float rollZero = 0;
    public static int pitchWarning = 30;
    public static int pitchAlarm = 45;
    public static int rollWarning = 25;
    public static int rollAlarm = 40;

    /**
     * Orientation code: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse landscape, matching
     * the switch in applySettings(Activity).
     */
    public static int orientation = 0;

    public static boolean noSound = true;

    public static boolean startActivityOnCarCharge = true;
    public static boolean stopActivityOnCarDisCharge = true;

    public static boolean bluetoothControl = true;
    public static boolean bluetoothAutoStop = false;

    public static boolean brightnessControl = true;
    public static boolean brightnessAutoStop = false;

    /**
     * Not stored as its own key; loadSettings recomputes it from showWidget and autoswitchMode on
     * every load.
     */
    public static boolean startService = true;

    public static boolean showWidget = true;

    public static float widgetPosX = 0.5f;
    public static float widgetPosY = 0.5f;

    public static int widgetSize = 40;

    public static boolean isRunnedFromCar = false;
    public static boolean isFirstRun = true;
    public static boolean isAdsDisabled = false;
    public static long timeStartedInCar = 0;
    public static boolean redraw = false;
    public static int soundVolume = 80;
    public static int soundType = 1;
    public static int autoswitchMode = 0;
    /**
     * -1 means no manual choice, so applySettings falls back to the orientation from resetToZero.
     * Any other value is used as an orientation code.
     */
    public static int manualScreenOrientation = -1;
    public static boolean startServiceOnCarCharge = true;
    public static boolean stopServiseOnChargeOff = true;
    public static boolean showRateDialog = true;
    public static boolean showDonateDialod = true;

    public static String runInCar = "";
    public static String adsDisableCode = "";

    public static int widgetOrientation = 1;
    public static int valCount = 150;

    public static long warningServiceDelay = 600;
    public static long resetDelay = 2000;

    public static float carDetectArcDelta = 20;
    public static long carDetectDelay = 15000;

    public static long carFixposDelay = 4000;

    /**
     * Zero means not yet set: loadSettings(Context) then sets it to the current time and resets
     * runsCount.
     */
    public static long installTime = 0;
    public static long runsCount = 0;

    /**
     * Any soundType other than 1 to 3 gets the same file as type 1. For example, 0 returns
     * "warning.mp3".
     */
    public static String getWarningSound() {
        switch (soundType) {
            case 1: return "warning.mp3";
            case 2: return "submarine_warning.mp3";
            case 3: return "siren_warning.mp3";
        }
        return "warning.mp3";
    }

    /**
     * Uses the same soundType mapping and fallback as getWarningSound, but returns the alarm
     * files.
     */
    public static String getAlarmSound() {
        switch (soundType) {
            case 1: return "alarm.mp3";
            case 2: return "submarine_alarm.mp3";
            case 3: return "siren_alarm.mp3";
        }
        return "alarm.mp3";
    }

    /**
     * Each constant stores its preference string, and the constructor resolves that string to a
     * fixed set of drawable and string resource IDs.
     */
    public enum CarImage {
        UAZ_469("uaz_469"),
        UAZ_3163("uaz_3163");

        private int pitch;
        private int roll;
        private int pitchWidget;
        private int rollWidget;
        private int made;
        private int military;
        private int name;
        private String value;

        /**
         * The switch keys on the string passed by each constant. A string matching no case would
         * leave every resource field at 0.
         */
        CarImage(String value) {
            this.value = value;
            switch (value) {
                case "uaz_469":
                    pitch = R.drawable.uaz_469_pitch;
                    roll = R.drawable.uaz_469_roll;
                    pitchWidget = R.drawable.uaz_469_pitch_widget;
                    rollWidget = R.drawable.uaz_469_roll_widget;
                    made = R.drawable.uaz_469_made;
                    military = R.drawable.uaz_469_military;
                    name = R.string.cars_UAZ_469;
                    break;
                case "uaz_3163":
                    pitch = R.drawable.uaz_3163_pitch;
                    roll = R.drawable.uaz_3163_roll;
                    pitchWidget = R.drawable.uaz_3163_pitch_widget;
                    rollWidget = R.drawable.uaz_3163_roll_widget;
                    made = R.drawable.uaz_3163_made;
                    military = R.drawable.uaz_3163_military;
                    name = R.string.cars_UAZ_3163;
                    break;
            }
        }

        /**
         * Parses the stored preference string. Unknown strings map to UAZ_469, and a null argument
         * throws NullPointerException because Java switches on String reject null.
         */
        public static CarImage getCar(String value) {
            switch (value) {
                case "uaz_469": return UAZ_469;
                case "uaz_3163": return UAZ_3163;
            }
            return UAZ_469;
        }

        public int getPitch() {
            return pitch;
        }

        public int getRoll() {
            return roll;
        }

        public int getPitchWidget() {
            return pitchWidget;
        }

        public int getRollWidget() {
            return rollWidget;
        }

        public int getMade() {
            return made;
        }

        public int getMilitary() {
            return military;
        }

        public int getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The in-code default is UAZ_3163, while getCar falls back to UAZ_469 for an unrecognised
     * stored string.
     */
    private static CarImage carImage = CarImage.UAZ_3163;

    public static CarImage getCarImage() {
        return carImage;
    }

    /**
     * Stores the value's string form under "carImage", then sets the persisted redraw flag so a
     * reader of that flag knows the images changed.
     */
    public static void setCarImage(CarImage carImage, Context context) {
        AppSettings.carImage = carImage;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("carImage", carImage.getValue());
        prefs.commit();
        setRedrawFlag(true, context);
    }

    /**
     * Both coordinates are written in one commit, so the stored pair stays consistent.
     */
    public static void setWidgetPos(float x, float y, Context context) {
        widgetPosX = x;
        widgetPosY = y;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putFloat("widgetPosX", x);
        prefs.putFloat("widgetPosY", y);
        prefs.commit();
    }

    public static void setBluetoothAutoStop(boolean value, Context context) {
        bluetoothAutoStop = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("bluetoothAutoStop", value);
        prefs.commit();
    }

    public static void setBrightnessAutoStop(boolean value, Context context) {
        brightnessAutoStop = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("brightnessAutoStop", value);
        prefs.commit();
    }

    public static void setAdsDisableCode(String value, Context context) {
        adsDisableCode = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("adsDisableCode", value);
        prefs.commit();
    }

    /**
     * Reading the flag also consumes it. The first call returns the stored value (true on a fresh
     * install) and persists false, so every later call returns false.
     */
    public static boolean getFirstRun(Context context) {
        boolean old = isFirstRun;
        isFirstRun = false;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("isFirstRun", isFirstRun);
        prefs.commit();
        return old;
    }

    /**
     * The time is stored as given, and callers choose its unit and clock.
     */
    public static void setTimeStartedInCar(long time, Context context) {
        timeStartedInCar = time;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong("timeStartedInCar", timeStartedInCar);
        prefs.commit();
    }

    public static void setAdsDisabled(boolean value, Context context) {
        isAdsDisabled = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("isAdsDisabled", isAdsDisabled);
        prefs.commit();
    }

    /**
     * Like the other setters, this assigns the static field first, then blocks on commit; the
     * commit's boolean result is ignored.
     */
    public static void setRunnedFromCar(boolean value, Context context) {
        isRunnedFromCar = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("isRunnedFromCar", isRunnedFromCar);
        prefs.commit();
    }

    /**
     * The string is stored as given, empty by default, and no check is made on it here.
     */
    public static void setToAutorun(String app, Context context) {
        runInCar = app;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("runInCar", app);
        prefs.commit();
    }

    public static void setSoundVolume(int value, Context context) {
        soundVolume = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt("soundVolume", soundVolume);
        prefs.commit();
    }

    public static void setAutoCloseMainActivityDelay(long delay, Context context) {
        autoCloseMainActivityDelay = delay;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong("autoCloseMainActivityDelay", delay);
        prefs.commit();
    }

    /**
     * Also called by setCarImage. The flag is persisted, so loadSettings restores it across
     * restarts.
     */
    public static void setRedrawFlag(boolean value, Context context) {
        redraw = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("redraw", redraw);
        prefs.commit();
    }

    public static void setNoSound(boolean value, Context context) {
        noSound = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("noSound", noSound);
        prefs.commit();
    }

    /**
     * Restarts the rating countdown: installTime becomes now and runsCount becomes 0, both written
     * in one commit.
     */
    public static void flushRunsAndInstallTime(Context context) {
        installTime = System.currentTimeMillis();
        runsCount = 0;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong("installTime", installTime);
        prefs.putLong("runsCount", runsCount);
        prefs.commit();
    }

    /**
     * loadSettings(Context) calls this with the count already incremented, so the stored count
     * stays in step with the field.
     */
    public static void setRunsCount(long value, Context context) {
        runsCount = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong("runsCount", runsCount);
        prefs.commit();
    }

    public static void setShowRateDialog(boolean value, Context context) {
        showRateDialog = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("showRateDialog", showRateDialog);
        prefs.commit();
    }

    public static void setShowDonateDialod(boolean value, Context context) {
        showDonateDialod = value;
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("showDonateDialod", showDonateDialod);
        prefs.commit();
    }

    /**
     * These initial values are only used until loadSettings calls calcDrawScaleZones. After that
     * they follow the four warning and alarm thresholds.
     */
    public static int drawPitchWarning = 30;
    public static int drawPitchAlarm = 45;
    public static int drawRollWarning = 20;
    public static int drawRollAlarm = 35;

    /**
     * Lowers each threshold by one when it is a multiple of 5 and leaves other values unchanged.
     * For example, pitchWarning 30 gives 29, rollAlarm 40 gives 39, and rollWarning 23 stays 23.
     */
    private static void calcDrawScaleZones() {
        drawPitchWarning = pitchWarning % 5 == 0 ? pitchWarning - 1 : pitchWarning;
        drawPitchAlarm = pitchAlarm % 5 == 0 ? pitchAlarm - 1 : pitchAlarm;
        drawRollWarning = rollWarning % 5 == 0 ? rollWarning - 1: rollWarning;
        drawRollAlarm = rollAlarm % 5 == 0 ? rollAlarm - 1 : rollAlarm;
    }

    /**
     * Makes the current attitude the new zero, chooses an orientation from it, persists all three
     * values, then reapplies settings.
     */
    public static void resetToZero(MainActivity activity) {
        // Java's float % keeps the sign of the dividend, so pitchZero can be negative. Only
        // rollZero is shifted into [0, 360) below.
        pitchZero = activity.getPitch() % 360.0f;
        rollZero = activity.getRoll() % 360.0f;
        // Example: a roll of -80 gives -80 % 360 = -80, and adding 360 gives 280.
        if (rollZero < 0) rollZero += 360;
        int old_orientation = orientation;
        // Checks run in order, so a boundary value goes to the first branch it matches. 45 and 315
        // give 0, 135 gives 3, 225 gives 2, and only values strictly between 225 and 315 reach the
        // final else. Example: 280 gives 1 and 100 gives 3.
        if (rollZero <= 45 || rollZero >= 315) {
            orientation = 0;
        } else if (rollZero >= 45 && rollZero <= 135) {
            orientation = 3;
        } else if (rollZero >= 135 && rollZero <= 225) {
            orientation = 2;
        } else {
            orientation = 1;
        }
        // Written before applySettings because applySettings reloads every field from preferences.
        // Values left unsaved here would be replaced by older stored ones.
        SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit();
        prefs.putInt("orientation", orientation);
        prefs.putFloat("pitchZero", pitchZero);
        prefs.putFloat("rollZero", rollZero);
        prefs.commit();
        // The cast selects the Activity overload, so resizeBuffers from the MainActivity overload
        // is not called on this path.
        applySettings((Activity) activity);
    }

    /**
     * True for codes 1 and 3, the two landscape codes in applySettings.
     */
    public static boolean isLandscape() {
        return orientation == 1 || orientation == 3;
    }

    /**
     * Each key is read only if present, so a missing key keeps the field's current value rather
     * than a stored default.
     */
    public static void loadSettings(SharedPreferences prefs) {
        if (prefs.contains("autoCloseMainActivityDelay")) AppSettings.autoCloseMainActivityDelay = prefs.getLong("autoCloseMainActivityDelay", AppSettings.autoCloseMainActivityDelay);
        if (prefs.contains("pitchZero")) AppSettings.pitchZero = prefs.getFloat("pitchZero", AppSettings.pitchZero);
        if (prefs.contains("rollZero")) AppSettings.rollZero = prefs.getFloat("rollZero", AppSettings.rollZero);
        if (prefs.contains("widgetPosX")) AppSettings.widgetPosX = prefs.getFloat("widgetPosX", AppSettings.widgetPosX);
        if (prefs.contains("widgetPosY")) AppSettings.widgetPosY = prefs.getFloat("widgetPosY", AppSettings.widgetPosY);
        if (prefs.contains("pitchWarning")) AppSettings.pitchWarning = prefs.getInt("pitchWarning", AppSettings.pitchWarning);
        if (prefs.contains("pitchAlarm")) AppSettings.pitchAlarm = prefs.getInt("pitchAlarm", AppSettings.pitchAlarm);
        if (prefs.contains("rollWarning")) AppSettings.rollWarning = prefs.getInt("rollWarning", AppSettings.rollWarning);
        if (prefs.contains("rollAlarm")) AppSettings.rollAlarm = prefs.getInt("rollAlarm", AppSettings.rollAlarm);
        if (prefs.contains("orientation")) AppSettings.orientation = prefs.getInt("orientation", AppSettings.orientation);
        if (prefs.contains("valCount")) AppSettings.valCount = prefs.getInt("valCount", AppSettings.valCount);
        if (prefs.contains("noSound")) AppSettings.noSound = prefs.getBoolean("noSound", AppSettings.noSound);
        if (prefs.contains("startActivityOnCarCharge")) AppSettings.startActivityOnCarCharge = prefs.getBoolean("startActivityOnCarCharge", AppSettings.startActivityOnCarCharge);
        if (prefs.contains("stopActivityOnCarDisCharge")) AppSettings.stopActivityOnCarDisCharge = prefs.getBoolean("stopActivityOnCarDisCharge", AppSettings.stopActivityOnCarDisCharge);
        if (prefs.contains("bluetoothControl")) AppSettings.bluetoothControl = prefs.getBoolean("bluetoothControl", AppSettings.bluetoothControl);
        if (prefs.contains("bluetoothAutoStop")) AppSettings.bluetoothAutoStop = prefs.getBoolean("bluetoothAutoStop", AppSettings.bluetoothAutoStop);
        if (prefs.contains("brightnessControl")) AppSettings.brightnessControl = prefs.getBoolean("brightnessControl", AppSettings.brightnessControl);
        if (prefs.contains("brightnessAutoStop")) AppSettings.brightnessAutoStop = prefs.getBoolean("brightnessAutoStop", AppSettings.brightnessAutoStop);
        if (prefs.contains("showWidget")) AppSettings.showWidget = prefs.getBoolean("showWidget", AppSettings.showWidget);
        if (prefs.contains("isRunnedFromCar")) AppSettings.isRunnedFromCar = prefs.getBoolean("isRunnedFromCar", AppSettings.isRunnedFromCar);
        if (prefs.contains("isFirstRun")) AppSettings.isFirstRun = prefs.getBoolean("isFirstRun", AppSettings.isFirstRun);
        if (prefs.contains("isAdsDisabled")) AppSettings.isAdsDisabled = prefs.getBoolean("isAdsDisabled", AppSettings.isAdsDisabled);
        if (prefs.contains("timeStartedInCar")) AppSettings.timeStartedInCar = prefs.getLong("timeStartedInCar", AppSettings.timeStartedInCar);
        if (prefs.contains("redraw")) AppSettings.redraw = prefs.getBoolean("redraw", AppSettings.redraw);
        if (prefs.contains("soundVolume")) AppSettings.soundVolume = prefs.getInt("soundVolume", AppSettings.soundVolume);
        // soundType and the three keys below are stored as strings and parsed with
        // Integer.valueOf. A non-numeric string throws NumberFormatException and ends the load at
        // that key.
        if (prefs.contains("soundType")) AppSettings.soundType = Integer.valueOf(prefs.getString("soundType", AppSettings.soundType + ""));
        if (prefs.contains("runInCar")) AppSettings.runInCar = prefs.getString("runInCar", AppSettings.runInCar);
        if (prefs.contains("adsDisableCode")) AppSettings.adsDisableCode = prefs.getString("adsDisableCode", AppSettings.adsDisableCode);
        if (prefs.contains("widgetSize")) AppSettings.widgetSize = prefs.getInt("widgetSize", AppSettings.widgetSize);
        if (prefs.contains("widgetOrientation")) AppSettings.widgetOrientation = Integer.valueOf(prefs.getString("widgetOrientation", AppSettings.widgetOrientation + ""));
        if (prefs.contains("autoswitchMode")) AppSettings.autoswitchMode = Integer.valueOf(prefs.getString("autoswitchMode", AppSettings.autoswitchMode + ""));
        if (prefs.contains("manualScreenOrientation")) AppSettings.manualScreenOrientation = Integer.valueOf(prefs.getString("manualScreenOrientation", AppSettings.manualScreenOrientation + ""));
        if (prefs.contains("installTime")) AppSettings.installTime = prefs.getLong("installTime", AppSettings.installTime);
        if (prefs.contains("runsCount")) AppSettings.runsCount = prefs.getLong("runsCount", AppSettings.runsCount);
        if (prefs.contains("showRateDialog")) AppSettings.showRateDialog = prefs.getBoolean("showRateDialog", AppSettings.showRateDialog);
        if (prefs.contains("showDonateDialod")) AppSettings.showDonateDialod = prefs.getBoolean("showDonateDialod", AppSettings.showDonateDialod);
        // Keys after this line are never read from preferences; the two lines below only compute
        // values from fields already loaded.
        if (prefs.contains("carImage")) AppSettings.carImage = CarImage.getCar(prefs.getString("carImage", carImage.getValue()));

        // Example: showWidget false with autoswitchMode 0 gives false, and autoswitchMode 2 gives
        // true whatever showWidget is.
        AppSettings.startService = showWidget || autoswitchMode > 0;

        // Runs last so the drawing thresholds use the warning and alarm values just loaded.
        calcDrawScaleZones();
    }

    /**
     * Every call counts as one run, including calls made through applySettings and resetToZero. On
     * a fresh install, the first call sets installTime and then raises runsCount from 0 to 1.
     */
    public static void loadSettings(Context context) {
        loadSettings(PreferenceManager.getDefaultSharedPreferences(context));
        if (AppSettings.installTime == 0) AppSettings.flushRunsAndInstallTime(context);
        // The pre-increment updates the field first, and setRunsCount then persists the new value.
        AppSettings.setRunsCount(++AppSettings.runsCount, context);
    }

    /**
     * Reloads all settings, so every call also increments the run count, and then requests the
     * screen orientation.
     */
    public static void applySettings(Activity activity) {
        loadSettings(activity);
        // Example: manualScreenOrientation -1 with orientation 3 requests reverse landscape, while
        // manualScreenOrientation 0 requests portrait whatever orientation holds.
        int requestedOrientation = manualScreenOrientation == -1 ? orientation : manualScreenOrientation;
        // Codes outside 0 to 3 match no case, and the activity's requested orientation is left
        // unchanged.
        switch (requestedOrientation) {
            case 0: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Portrait
                break;
            case 1: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//Landscape
                break;
            case 2: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);//Portrait
                break;
            case 3: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);//Landscape
                break;
        }
    }

    /**
     * Java picks this overload when the argument's static type is MainActivity. It applies the
     * settings and then asks the activity to resize its buffers.
     */
    public static void applySettings(MainActivity activity) {
        applySettings((Activity) activity);
        activity.resizeBuffers();
    }

    /**
     * Opens the rating screen at most once. All three conditions must hold: the flag is still set,
     * at least 100 runs are counted, and at least 1728000000 ms (20 days) have passed since
     * installTime.
     */
    public static void runRateOrDonateIfNeed(Context context) {
        long time = System.currentTimeMillis();

        // Both times come from System.currentTimeMillis, so their difference is in milliseconds.
        if (showRateDialog && runsCount >= 100 && time - installTime >= 1728000000) {
            // The flag is cleared and committed before the screen starts, so later calls do
            // nothing even if starting the activity fails.
            AppSettings.setShowRateDialog(false, context);
            Intent i = new Intent();
            i.setClassName("su.lanravex.krenometr", "su.lanravex.krenometr.RateDialogActivity");
            // FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is called from a
            // Context that is not an Activity, such as a service.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(i);
        }
    }

}
