package su.lanravex.krenometr.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;

import su.lanravex.krenometr.MonitoringServise;

/**
 * Различные нужные текущие утилиты
 * 
 */

public class VarUtil {

    /**
     * Проверяем наличие аппаратной кновки на телефоне
     */
    public static boolean isMenuButton(Context context) {

        //все версии до 2.3 включительно - считаем, что у устройств физическая кнопка
        //все версии с 4.0 должны использовать hasPermanentMenuKey
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ViewConfiguration.get(context).hasPermanentMenuKey());
    }

    /**
     * Matches by class name among all running services. Integer.MAX_VALUE places no limit on the
     * list.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MonitoringServise.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Спим на переданное количество мс
     */
    public static void sleep(long ms) {

        // Keeps sleeping until ms have passed since the start. After an interrupt only the
        // remaining time is slept, e.g. 1000 ms interrupted at 300 sleeps 700 more.
        long msbeg, msend;
        msbeg = System.currentTimeMillis();
        while (System.currentTimeMillis() <= msbeg + ms) {
            try {
                // sleep is static, so it always pauses the calling thread.
                Thread.currentThread().sleep(ms);
            } catch (InterruptedException e) {
                // после прерывания досыпаем оставшееся время
                msend = System.currentTimeMillis();
                ms -= msend - msbeg;
                msbeg = msend;
            }
        }
    }

}
