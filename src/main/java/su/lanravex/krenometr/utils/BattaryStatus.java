/*
 * Reads the current charging state from the battery broadcast.
 */
package su.lanravex.krenometr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BattaryStatus {
	/**
	 * находится ли телефон на зарядке или нет
	 */
	public static boolean isCharging(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Context ctx = context.getApplicationContext();
		// A null receiver just returns the last sticky battery intent and subscribes to nothing.
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A missing status (-1), charging, full and unknown all count as charging.
		return status != BatteryManager.BATTERY_STATUS_NOT_CHARGING && status != BatteryManager.BATTERY_STATUS_DISCHARGING;
	}
}
