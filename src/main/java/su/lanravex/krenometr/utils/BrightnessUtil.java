/*
 * Reads the system screen-brightness mode and sets it to automatic or manual.
 */
package su.lanravex.krenometr.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class BrightnessUtil {

	/**
	 * Устанавливаем авторежим SCREEN_BRIGH
	 */
	public static boolean setAutoBright(boolean enable, Context context) {
		// From API 23, writing system settings needs the user's write-settings grant; without it
		// nothing is written and false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(context)) 
				return false;
		}
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				enable ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		return true;
	}

	
	/**
	 * включен ли режим авто блеска экрана
	 */
	public static boolean isAutoBrightness(Context context) {

		boolean autoBrightness = false;
		try {
			// If the mode setting is absent, the result stays false, so it reads as not automatic.
			autoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
		}
		return autoBrightness;
	}
}
