/*
 * Opens a chooser of mail apps with a prefilled bug report. The exception overload puts the
 * message and the stack trace into the body, then passes it to the text overload.
 */
package su.lanravex.krenometr.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Класс работы с электронной почтой
 * 
 */
public class EmailUtil {

    public static void sendErrEmail(String Subject, Exception e, Context context) {
        // A null message shows up as the text "null" before the trace.
        String mess = e.getMessage() + "\n";
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        mess = mess + errors.toString();
        sendErrEmail(Subject, mess, context);
    }

    public static void sendErrEmail(String Subject, String body, Context context) {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugreports@mail.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Krenometer bug report: " + Subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            Intent chooserIntent = Intent.createChooser(emailIntent, "Send bug report mail...");
            // NEW_TASK lets this start from a context that is not an activity, such as a service.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
            // If no app can send it, the user gets a long centred toast instead of a crash.
            ToastUtil.showLongCenter(context, "There are no email clients installed ((");
        }
    }
}
