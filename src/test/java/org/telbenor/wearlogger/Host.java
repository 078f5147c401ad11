/*
 * Gives the Robolectric tests shared access to the application, its default SharedPreferences and
 * its external files folder. It also offers ways to seed a returning user, launch MainActivity
 * through its full start-up and drain the main looper. Tests that start work on other threads call
 * waitFor, which alternates sleeping with idling the main looper so results posted back to it can
 * arrive. lastMessage prefers a showing dialog over a toast and dismisses that dialog, so each
 * call consumes one dialog message.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Scope;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the phone's storage, the app started as the launcher starts it, its messages. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static File files() {
        return app().getExternalFilesDir(null);
    }

    /** A user who has seen this version and answered the notification question. */
    static void returningUser() {
        // commit rather than apply, so both values are stored before launch reads them. Setting
        // both keys skips the new-version screen and the notification question, which otherwise
        // appear on launch as MainScreenTest shows.
        prefs().edit().putString("savedVersion", "1.72").putBoolean("hasNotificationRequestBeenShown", true).commit();
    }

    static ActivityController<MainActivity> launch() {
        // setup drives create, start, resume and visible, and the idle that follows runs whatever
        // the activity posted to the main looper during start-up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For answers that come from other threads (network, IO dispatchers) and then the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Checks up to 500 times, 10 ms apart, about five seconds in all. The assignment inside
        // the condition keeps the last result, so the assertion fails only when the condition
        // never held.
        for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(10);
            // Idling after each sleep lets results that worker threads posted to the main thread
            // be delivered before the next check.
            idle();
        }
        assertTrue(ok);
    }

    static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The project's Toast shows short texts as toasts and long ones in a dialog. */
    static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed is skipped, so a stale dialog from an earlier call cannot
        // hide a newer toast.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dismissing the dialog makes the next call fall through to toasts unless a new dialog
            // has appeared.
            dialog.dismiss();
            idle();
            return message.getText().toString();
        }
        // Null when no toast has been shown; callers that may hit this wrap the result in
        // String.valueOf.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user signed in to Google and granted the fitness write scopes on Google's screens. */
    static void signedInToGoogleFit() {
        GoogleSignIn.hostChooses(app(), "runner@example.com");
        // The activity is only built, not set up; it serves as the caller whose started-for-result
        // intent carries the consent request.
        Activity consent = Robolectric.buildActivity(Activity.class).get();
        List<Scope> scopes = new ArrayList<>();
        for (String s : new String[] {"activity", "body", "heart_rate", "location"})
            scopes.add(new Scope("https://www.googleapis.com/auth/fitness." + s + ".write"));
        // The permission request is recorded as an activity started for result, and its intent is
        // then handed to hostGrants to complete the grant.
        GoogleSignIn.requestPermissions(consent, 1, GoogleSignIn.getLastSignedInAccount(app()), scopes.toArray(new Scope[0]));
        GoogleSignIn.hostGrants(app(), shadowOf(consent).getNextStartedActivityForResult().intent);
    }

    static List<String> entries(Spinner spinner) {
        List<String> list = new ArrayList<>();
        // Reads the items straight from the adapter, so every entry is listed in order whatever
        // the current selection; each item is cast to String.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) list.add((String) spinner.getAdapter().getItem(i));
        return list;
    }
}
