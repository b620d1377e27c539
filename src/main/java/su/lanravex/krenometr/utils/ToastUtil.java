/*
 * Shows toast messages at the top, centre or bottom of the screen. Six wrappers fix the duration
 * to long or short and the gravity to one of those three places, and all of them call show.
 */
package su.lanravex.krenometr.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Класс для показа Toast сообщений на экране
 * 
 */
public class ToastUtil {

    /**
     * Показать тостовое сообщение
     */
    public static void show(int duration, int position, Context context, String message) {

        // Like any toast, this has to run on a thread with a Looper, normally the UI thread.
        Toast toast = Toast.makeText(context, message, duration);
        // Zero offsets keep the toast at the gravity position without shifting it.
        toast.setGravity(position, 0, 0);
        toast.show();
    }

    public static void showLongTop(Context context, String message) {
        show(Toast.LENGTH_LONG, Gravity.TOP, context, message);
    }

    public static void showLongCenter(Context context, String message) {
        show(Toast.LENGTH_LONG, Gravity.CENTER, context, message);
    }

    public static void showLongBottom(Context context, String message) {
        show(Toast.LENGTH_LONG, Gravity.BOTTOM, context, message);
    }

    public static void showShortTop(Context context, String message) {
        show(Toast.LENGTH_SHORT, Gravity.TOP, context, message);
    }

    public static void showShortCenter(Context context, String message) {
        show(Toast.LENGTH_SHORT, Gravity.CENTER, context, message);
    }

    public static void showShortBottom(Context context, String message) {
        show(Toast.LENGTH_SHORT, Gravity.BOTTOM, context, message);
    }

}
