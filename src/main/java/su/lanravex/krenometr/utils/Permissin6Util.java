package su.lanravex.krenometr.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Для версии 6.0 андроида введен 
 * новый порядок извра пермишенов. Пользователь теперь сам дает
 * разрешение во время работы программы
 * 
 * Изза этого проверяем был ли пользователем предоставлен пермиссион
 * и если не был - показуем ему запрос.
 * 
 * Для версии АПИ < 23 эти пермиссы запрашиваются изначально при установке
 *
 */
public class Permissin6Util {

	/**
	 * onRequestPermissionsResult must check for this same request code.
	 */
	public final static int REQUEST_PERMISSIONS = 112;

	/**
	 * Returns the permissions from this fixed list of four that are not yet granted. The list is
	 * empty when all are granted.
	 */
	public static List<String> getPermissionsState(Activity activity) {
		List<String> listPermissionsNeeded = new ArrayList<String>();
		int result = PackageManager.PERMISSION_GRANTED;

		if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WAKE_LOCK) != result)
			listPermissionsNeeded.add(Manifest.permission.WAKE_LOCK);
		if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.DISABLE_KEYGUARD) != result)
			listPermissionsNeeded.add(Manifest.permission.DISABLE_KEYGUARD);
		if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECEIVE_BOOT_COMPLETED) != result)
			listPermissionsNeeded.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
		if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.VIBRATE) != result)
			listPermissionsNeeded.add(Manifest.permission.VIBRATE);
		return listPermissionsNeeded;
	}

	public static void requestPermission(Activity activity) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		List<String> listPermissionsNeeded = getPermissionsState(activity);
		// No dialog is shown when nothing is missing. The result arrives later in the activity's
		// callback.
		if (listPermissionsNeeded.size() > 0) {
			String[] permissArray = listPermissionsNeeded.toArray(new String[0]);
			ActivityCompat.requestPermissions(activity, permissArray, REQUEST_PERMISSIONS);
		}
	}

	/**
	 * Поссумотим можно ли показывать нам View 
	 * в том числе алерты.
	 */
	public static boolean canDrawOverlayViews(Context con) {
		// Below API 23 overlays are always reported as allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		try {
			return Settings.canDrawOverlays(con);
		} catch (NoSuchMethodError e) {
			// If Settings.canDrawOverlays is absent at runtime, this falls back to the app-ops
			// check.
			return canDrawOverlaysUsingReflection(con);
		}
	}

	/**
	 * This method is used to check SYSTEM_ALERT_WINDOW permission
	 * through AppOpsManager via reflection.
	 * 
	 * @return true if permission is granted, false otherwise
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean canDrawOverlaysUsingReflection(Context context) {
		try {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Class clazz = AppOpsManager.class;
			Method dispatchMethod = clazz.getMethod("checkOp", int.class, int.class, String.class);
			//AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
			int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), context.getApplicationContext()
					.getPackageName());
			return AppOpsManager.MODE_ALLOWED == mode;
		} catch (Exception e) {
			// Any reflection or invocation failure reports the permission as granted.
			return true;
		}
	}
}
