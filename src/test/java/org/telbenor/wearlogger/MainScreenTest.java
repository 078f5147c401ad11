/*
 * Exercises MainActivity's main screen under Robolectric through Host. It covers start-up with
 * files present in storage, the new-version and notification prompts, and the activity-type
 * spinner with its memory of recent types. It also covers the help, about and clear-screen menu
 * actions and the menu actions that need a recorded data file. Each test seeds SharedPreferences
 * and files before launching, because the activity reads them during start-up. Persisted state is
 * checked after onPause, which is where the tests expect values to be written back.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.wearlogger.Host.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startListsDataFilesNewestFirstAndRecentTypesOnTop() throws Exception {
        // returningUser skips the version screen and the notification dialog, so the main screen
        // shows at once.
        returningUser();
        prefs().edit().putString("activityType", "walking").putString("lastActivity1", "biking")
                .putString("lastActivity2", "running").commit();
        // Two data-file extensions plus one unrelated file. The expected list drops notes.txt and
        // matches a reverse sort by name, where "b" sorts after the digit-led names.
        for (String name : new String[] {"2024-01-01 100000.wldx", "b.wld", "notes.txt", "2024-02-01 100000.wldx"})
            assertTrue(new File(files(), name).createNewFile());
        MainActivity activity = launch().get();

        assertEquals(Arrays.asList("b.wld", "2024-02-01 100000.wldx", "2024-01-01 100000.wldx"),
                entries(activity.findViewById(R.id.spinnerFileName)));
        Spinner types = activity.findViewById(R.id.spinnerActivityType);
        // The stored activityType comes first, then lastActivity1 and lastActivity2, then a
        // separator before the full list; index 0 selected means the stored type is the current
        // one.
        assertEquals(Arrays.asList("walking", "biking", "running", "---------------"), entries(types).subList(0, 4));
        assertEquals(0, types.getSelectedItemPosition());
    }

    @Test
    public void folderWithOnlyExportsSaysSo() throws Exception {
        returningUser();
        // fileName names a data file that does not exist, and only a .tcx export sits in the
        // folder, so the spinner shows its placeholder and the TCX action refuses.
        prefs().edit().putString("fileName", "deleted.wldx").commit();
        assertTrue(new File(files(), "deleted.tcx").createNewFile());
        MainActivity activity = launch().get();
        assertEquals(Arrays.asList("No data file to show"), entries(activity.findViewById(R.id.spinnerFileName)));
        menu(activity, R.id.action_write_tcx_file);
        assertEquals("Not available until you have recorded an activity", lastMessage());
    }

    @Test
    public void newVersionScreenComesFirstAndDoneLeadsToMainScreen() {
        // No savedVersion is stored, so the start counts as a new version. The notification flag
        // is set so that only the version screen appears.
        prefs().edit().putBoolean("hasNotificationRequestBeenShown", true).commit();
        MainActivity activity = launch().get();
        assertEquals("Wear Logger 1.72", ((TextView) activity.findViewById(R.id.newVersionHeader)).getText().toString());
        // While the version screen is shown the main layout isn't inflated, so its spinner can't
        // be found.
        assertNull(activity.findViewById(R.id.spinnerFileName));

        activity.findViewById(R.id.doneButton).performClick();
        assertNotNull(activity.findViewById(R.id.spinnerFileName));
        // savedVersion is expected to be written only at pause, after Done was pressed.
        activity.onPause();
        assertEquals("1.72", prefs().getString("savedVersion", ""));
    }

    @Test
    public void notificationDialogConfirmStoresItsFlagAndAsks() {
        // The version is known but the notification flag is absent, so the dialog appears on
        // launch.
        prefs().edit().putString("savedVersion", "1.72").commit();
        MainActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Receive notifications?", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("hasNotificationRequestBeenShown", false));
        // The positive button both stores the flag and requests POST_NOTIFICATIONS; Robolectric
        // records the request on the activity's shadow.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notificationDialogSkipAsksAgainNextTime() {
        prefs().edit().putString("savedVersion", "1.72").commit();
        launch();
        // The neutral button leaves the flag unset, so the question comes back on the next launch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(prefs().getBoolean("hasNotificationRequestBeenShown", false));
    }

    @Test
    public void choosingATypeReordersRecentTypesStoresStrideAndTellsTheWatch() {
        returningUser();
        MainActivity activity = launch().get();
        Spinner types = activity.findViewById(R.id.spinnerActivityType);
        // Selecting by the entry's index fires the spinner's selection listener once the looper is
        // idled.
        types.setSelection(entries(types).indexOf("biking.road"));
        idle();

        // A bike type sets isUsingBike and clears isRunning. The default of true passed to
        // getBoolean makes the check fail if isRunning was never written.
        assertTrue(prefs().getBoolean("isUsingBike", false));
        assertFalse(prefs().getBoolean("isRunning", true));
        assertEquals(0.7369f, prefs().getFloat("strideLengthInMetres", 0), 1e-6);
        // The earlier selection shifts into lastActivity1 and the earlier lastActivity1 into
        // lastActivity2, so the recent types rotate without duplicates.
        assertEquals("running", activity.lastActivity1);
        assertEquals("walking", activity.lastActivity2);
        // Settings reach the watch as a DataItem at the wearlogger2 path, and the wildcard host
        // reads it back from the local data client.
        DataItem item = Wearable.getDataClient(activity).getDataItem(Uri.parse("wear://*/wearlogger2")).getResult();
        DataMap sent = DataMapItem.fromDataItem(item).getDataMap();
        assertTrue(sent.getBoolean("isUsingBike"));
        assertEquals(0.7369f, sent.getFloat("strideLengthInMetres"), 1e-6);
        assertTrue(sent.containsKey("dis102"));

        // onPause persists the recent types, and the second launch reads them back with the chosen
        // type first.
        activity.onPause();
        MainActivity again = launch().get();
        assertEquals(Arrays.asList("biking.road", "running", "walking"), entries(again.findViewById(R.id.spinnerActivityType)).subList(0, 3));
    }

    @Test
    public void helpAboutAndClearScreen() {
        returningUser();
        MainActivity activity = launch().get();
        ((TextView) activity.findViewById(R.id.textview)).setText("old output");
        menu(activity, R.id.action_clear_screen);
        assertEquals("", ((TextView) activity.findViewById(R.id.textview)).getText().toString());

        menu(activity, R.id.action_about);
        assertTrue(lastMessage().startsWith("Wear Logger version 1.72"));

        menu(activity, R.id.action_help);
        // Help replaces the content with its own layout. Done there returns to the main layout,
        // shown by the spinner being found again.
        assertTrue(((TextView) activity.findViewById(R.id.helpTextView)).getText().toString().startsWith("Introduction:"));
        activity.findViewById(R.id.doneButton).performClick();
        assertNotNull(activity.findViewById(R.id.spinnerFileName));
    }

    @Test
    public void actionsThatNeedADataFileRefuseUntilOneExists() {
        returningUser();
        MainActivity activity = launch().get();
        // All four export and upload actions share the same guard when no data file exists.
        for (int id : new int[] {R.id.action_insert_data, R.id.action_write_tcx_file, R.id.action_insert_strava, R.id.action_insert_health_connect}) {
            menu(activity, id);
            assertEquals("Not available until you have recorded an activity", lastMessage());
        }
        // A refused action creates no file, so the external files folder stays empty.
        assertEquals(0, files().list().length);
    }
}
