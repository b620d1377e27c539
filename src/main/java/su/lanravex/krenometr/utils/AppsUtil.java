/*
 * Tells whether a package runs in the foreground, and picks the method by API level. Below API 21
 * it scans the running processes marked foreground. From API 21 it asks usage statistics for the
 * most recently used package, which needs the usage-access app op that needPermissionForBlocking
 * checks. Both paths match by prefix, so the caller's name only has to start the package name.
 */
package su.lanravex.krenometr.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppsUtil {

	public final static int AID_APP = 10000;
	public final static int AID_USER = 100000;

	/**
	 * получаем имя приложения, работающего на переднем плане
	 * нужно для android >= 21
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static String getForegroundApp(Context context) {

		// Stays "" when the query finds nothing, so this method never hands back null for an empty
		// result.
		String currentApp = "";
		UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long time = System.currentTimeMillis();
		// We get usage stats for the last 1000 seconds
		List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
		// Sort the stats by the last time used
		if (stats != null && stats.size()>0) {
			SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
			for (UsageStats usageStats : stats) {
				// Keyed by last-used time, so the map's last key is the most recent package; two
				// entries with the same time collapse into one, and the later one in the list
				// wins.
				mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
			}
			if (mySortedMap != null && !mySortedMap.isEmpty()) {
				currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
			}
		}
		return currentApp;
	}	

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean needPermissionForBlocking(Context context){
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
			// Any mode other than allowed, such as default or ignored, counts as still needing the
			// grant.
			return mode != AppOpsManager.MODE_ALLOWED;

		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package can't be looked up, access is treated as missing.
			return true;
		}
	}
	
	private static String read(String fileName) throws IOException {
	    StringBuilder buf = new StringBuilder();
	    BufferedReader in = new BufferedReader(new FileReader(fileName));
	    // Lines are joined again with '\n' between them and no newline after the last one.
	    buf.append(in.readLine());
	    String line;
	    while (null!=(line=in.readLine()))
	        buf.append('\n').append(line);
	    in.close();
	    return buf.toString();
	}
	
	/* Utility function to see if the package is in the foreground. */
    public static boolean isRunningForeground(String packag , Context context) {

        // Below API 21, running foreground processes are checked. Newer versions use usage stats
        // instead, which do not exist before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            boolean foreground = false;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> pinfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : pinfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String program : processInfo.pkgList) {
                        // Prefix match, so "com.a" also matches "com.abc".
                        if (program.startsWith(packag)) {
                            foreground = true;
                            break;
                        }
                    }
                }
                // Stop scanning processes once a match is found.
                if (foreground) {
                    break;
                }
            }
            return foreground;
        } else {
            String runningApp = getForegroundApp(context);
            // An empty result from getForegroundApp matches only an empty prefix.
            return runningApp.startsWith(packag);
        }
    }
}
