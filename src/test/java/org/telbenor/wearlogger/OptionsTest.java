/*
 * Drives the options screen opened from MainActivity's menu by filling fields and radio groups,
 * then pressing OK or Cancel. OK is expected to save values to SharedPreferences, send them to the
 * watch as a DataItem and return to the main layout. Cancel is expected to restore the activity's
 * fields and send nothing, and a field that fails to parse keeps the screen open. The helpers read
 * and write views by id on the live activity, and sentToWatch reads back the DataItem the app put,
 * so tests assert what the watch would receive.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telbenor.wearlogger.Host.*;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    static MainActivity options() {
        // Starts as a returning user so that launch lands on the main screen, then opens options
        // through the menu.
        returningUser();
        MainActivity activity = launch().get();
        menu(activity, R.id.action_options);
        return activity;
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Taps the radio button, as the user does. */
    static void choose(MainActivity activity, int group, int button) {
        ((RadioGroup) activity.findViewById(group)).findViewById(button).performClick();
    }

    static DataMap sentToWatch() {
        // The result is read at once; a null result means nothing was put at that path.
        return DataMapItem.fromDataItem(Wearable.getDataClient(app()).getDataItem(Uri.parse("wear://*/wearlogger2")).getResult()).getDataMap();
    }

    @Test
    public void okSavesTheOptionsSendsThemToTheWatchAndARestartKeepsThem() {
        MainActivity activity = options();
        type(activity, R.id.ageEntry, "40");
        type(activity, R.id.nonGpsSamplingRateEditText, "20");
        choose(activity, R.id.radioGroup15, R.id.autoLockYes);
        ((ListView) activity.findViewById(R.id.displayListView)).setItemChecked(5, true);
        activity.findViewById(R.id.okButton).performClick();
        // "Updated" confirms that OK saved, and finding the spinner shows the main layout is back.
        assertEquals("Updated", lastMessage());
        assertNotNull(activity.findViewById(R.id.spinnerFileName));
        assertEquals(40, prefs().getInt("currentAge", 0));
        DataMap sent = sentToWatch();
        assertEquals(20, sent.getInt("nonGpsSamplingRateInSeconds"));
        assertTrue(sent.getBoolean("autoLockScreen"));
        assertTrue(sent.getBoolean("dis50"));
        assertTrue(sent.getBoolean("dis00"));
        assertFalse(sent.getBoolean("dis60"));

        activity.onPause();
        // Overwrites the DataItem with an empty map, so the later sampling-rate check can only
        // pass if the second OK sends again.
        Wearable.getDataClient(app()).putDataItem(com.google.android.gms.wearable.PutDataMapRequest.create("/wearlogger2").asPutDataRequest());
        // options() on a fresh activity re-runs returningUser, which touches only the version and
        // notification keys. The saved options therefore survive and are read back into the
        // fields.
        MainActivity again = options();
        assertEquals("40", text(again, R.id.ageEntry));
        assertEquals("20", text(again, R.id.nonGpsSamplingRateEditText));
        assertTrue(((ListView) again.findViewById(R.id.displayListView)).isItemChecked(5));
        again.findViewById(R.id.okButton).performClick();
        assertEquals(20, sentToWatch().getInt("nonGpsSamplingRateInSeconds"));
    }

    @Test
    public void cancelRestoresEveryValueAndUnitsConvertTheHeight() {
        MainActivity activity = options();
        // Switching to imperial converts the shown height in place: the 70 expected matches 178 /
        // 2.54 ≈ 70.08, and 178 is the currentHeight the activity holds again after Cancel.
        choose(activity, R.id.radioGroup1, R.id.imperial);
        assertEquals("70", text(activity, R.id.heightEntry));
        choose(activity, R.id.radioGroup15, R.id.autoLockYes);
        choose(activity, R.id.radioGroup17, R.id.debugOn);
        // Cancel is expected to restore isMetric, currentHeight, autoLockScreen and isDebugMode to
        // their values on opening, undoing the three radio changes. Nothing should be put on the
        // data client.
        activity.findViewById(R.id.cancelButton).performClick();
        assertEquals("Cancelled", lastMessage());

        assertTrue(activity.isMetric);
        assertEquals(178, activity.currentHeight);
        assertFalse(activity.autoLockScreen);
        assertFalse(activity.isDebugMode);
        assertNull(Wearable.getDataClient(app()).getDataItem(Uri.parse("wear://*/wearlogger2")).getResult());
    }

    @Test
    public void aBadNumberKeepsTheScreenOpenAndSavesNothing() {
        MainActivity activity = options();
        // Parsing fails on a non-numeric rate. The test expects nothing saved: currentAge stays
        // absent from prefs and no DataItem exists.
        type(activity, R.id.gpsSamplingRateEditText, "two");
        activity.findViewById(R.id.okButton).performClick();
        assertEquals("Bad number format, please try again", lastMessage());
        // Finding the OK button shows the options layout stayed in place.
        assertNotNull(activity.findViewById(R.id.okButton));
        assertFalse(prefs().contains("currentAge"));
        assertNull(Wearable.getDataClient(app()).getDataItem(Uri.parse("wear://*/wearlogger2")).getResult());
    }

    @Test
    public void lapAndAutoPauseViewsHideAndComeBack() {
        MainActivity activity = options();
        // The lap views are absent while laps neither vibrate nor speak, so the label lookup
        // returns null.
        View lapLabel = activity.findViewById(R.id.lapDistanceTextView);
        // parent holds the option rows; the checks below compare child indexes after views are put
        // back.
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.distanceText).getParent();
        assertNull(lapLabel);
        assertNull(activity.findViewById(R.id.autoPauseSpeedEditText));

        choose(activity, R.id.radioGroup2, R.id.vibrateOnLapsVibrateOnly);
        // The expected indexes fix where the put-back views land among their siblings.
        assertEquals(17, parent.indexOfChild(activity.findViewById(R.id.lapDistanceTextView)));
        assertEquals(20, parent.indexOfChild(activity.findViewById(R.id.vibrationLengthEditText)));
        choose(activity, R.id.radioGroup8, R.id.autoPauseYes);
        assertEquals(30, parent.indexOfChild(activity.findViewById(R.id.autoPauseTimeInSecondsTextView)));
        // Going back to no vibration removes the lap views again.
        choose(activity, R.id.radioGroup2, R.id.vibrateOnLapsNoVibrationOrSpeech);
        assertNull(activity.findViewById(R.id.lapDistanceEditText));
        // Turning auto-pause off then on checks that its views return directly after radioGroup8
        // even with the lap views gone. The insertion point therefore follows the group, not a
        // fixed index.
        choose(activity, R.id.radioGroup8, R.id.autoPauseNo);
        choose(activity, R.id.radioGroup8, R.id.autoPauseYes);
        assertEquals(parent.indexOfChild(activity.findViewById(R.id.radioGroup8)) + 1,
                parent.indexOfChild(activity.findViewById(R.id.autoPauseTimeInSecondsTextView)));
        // The speed field exists again only because auto-pause is on, and OK saves its value.
        type(activity, R.id.autoPauseSpeedEditText, "5.0");
        activity.findViewById(R.id.okButton).performClick();
        assertTrue(prefs().getBoolean("useAutoPause", false));
        assertFalse(prefs().getBoolean("vibrateOnLap", true));
        assertEquals(5.0f, prefs().getFloat("autoPauseSpeedInKilometresPerHour", 0), 0);
    }
}
