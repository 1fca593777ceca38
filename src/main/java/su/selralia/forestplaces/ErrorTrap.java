package su.selralia.forestplaces;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Strings;

import timber.log.Timber;

/**
 * Toast helpers. They must run on a thread with a Looper, normally the main thread.
 */
public class ErrorTrap {


    /**
     * Print error message to Timber console and show toast
     *
     * @param context Place to show the Toast
     * @param e       Error to trap
     */
    public static void showErrorMsg(Context context, Throwable e) {
        Timber.e(Log.getStackTraceString(e));
        // getLocalizedMessage may be null, so the toast can show no text.
        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }


    /**
     * Show error message as a toast
     *
     * @param context   Place to show the Toast
     * @param errorText Error to trap
     */
    public static void showErrorMsg(Context context, String errorText) {
        Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
    }

    /**
     * Print error message to Timber console and show toast
     *
     * @param context     Place to show the Toast
     * @param e           Error to trap
     * @param alternative message which will be shown instead of the exception's message when not empty.
     */
    public static void showErrorMsg(Context context, Throwable e, String alternative) {
        Timber.e(Log.getStackTraceString(e));
        // Both null and "" fall back to the exception's own message.
        if (Strings.isNullOrEmpty(alternative)) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, alternative, Toast.LENGTH_LONG).show();
        }
    }
}
