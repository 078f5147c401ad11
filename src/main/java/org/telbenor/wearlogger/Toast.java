/*
 * Mirrors the platform toast's makeText and show calls, with durations in milliseconds. makeText
 * fills in the message and duration, then show runs on the activity's UI thread. There, short
 * single-line text goes to a platform toast, and longer text goes to a platform toast or a timed
 * dialog.
 */
package org.telbenor.wearlogger;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

public class Toast {
    /**
     * Any duration of at least LENGTH_LONG maps to the platform long toast, so 1500 still gives a
     * short one.
     */
    public static final int LENGTH_SHORT = 1000;
    public static final int LENGTH_LONG = 2000;

    Context context;
    String message;
    int duration;

    public Toast(Context context) {
        this.context = context;
    }

    /**
     * The context must be an Activity or the cast fails, and message must be non-null.
     */
    public void show() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The platform toast knows only its own two lengths.
                int platformDuration = duration >= LENGTH_LONG ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT;
                if (message.contains("\n") || message.length() > 50) {  // Long or multi-line text is shown in a dialog on newer Android
                    // Below Android 12, long text still goes to a platform toast.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        android.widget.Toast.makeText(context, message, platformDuration).show();
                    else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(message);
                        builder.setCancelable(true);
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        final Timer t = new Timer();  // Dismisses the dialog after the requested duration
                        // The delay is the raw duration, so LENGTH_LONG dismisses the dialog after
                        // 2000 ms.
                        t.schedule(new TimerTask() {
                            public void run() {
                                dialog.dismiss(); // when the task active then close the dialog
                                t.cancel(); // also stop the timer thread
                            }
                        }, duration);
                    }
                } else {
                    android.widget.Toast.makeText(context, message, platformDuration).show();
                }
            }
        });
    }

    public static Toast makeText(Context context, String message, int duration) {
        Toast toast = new Toast(context);
        toast.message = message;
        toast.duration = duration;
        return toast;
    }
}
