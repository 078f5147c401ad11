/*
 * Tests the main screen's Google Fit actions: adding a data file as a session, adding edited
 * totals, deleting sessions by date, and the notice, sign-in and consent steps in front of them.
 * Stored sessions are read back through Fitness.storedSessions. byType and only reduce each
 * SessionInsertRequest to one data set per type, and to one point where a total is expected.
 * withRun seeds the gFitGoingAwayCounter preference, which decides whether the going-away notice
 * comes first, then stores a 30-point run and launches the activity.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.wearlogger.Host.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {
    /**
     * Thirty points 10 s apart put the last one 29 × 10 s = 290 s after START, where the session
     * ends.
     */
    static final long END = Recording.START + 290_000L;

    /**
     * Keyed by the data type's name; if two sets shared a type, only the last one would remain.
     */
    static Map<String, DataSet> byType(SessionInsertRequest stored) {
        Map<String, DataSet> sets = new HashMap<>();
        for (DataSet set : stored.getDataSets()) sets.put(set.getDataType().getName(), set);
        return sets;
    }

    /**
     * Fails unless the set holds exactly one point, the shape of a total such as steps or
     * distance.
     */
    static DataPoint only(Map<String, DataSet> sets, DataType type) {
        List<DataPoint> points = sets.get(type.getName()).getDataPoints();
        assertEquals(1, points.size());
        return points.get(0);
    }

    static MainActivity withRun(int usesSoFar) throws Exception {
        returningUser();
        prefs().edit().putInt("gFitGoingAwayCounter", usesSoFar).commit();
        Recording.run(30, Recording.START).store("run.wldx");
        return launch().get();
    }

    @Test
    public void addSessionSignsInAsksForScopesThenStoresTheFile() throws Exception {
        // The notification permission is granted up front so that the one notification expected
        // after the upload can be counted.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The walk starts an hour before the run, and with cadence off it is used at the end to
        // check the step total.
        Recording walk = Recording.run(12, Recording.START - 3_600_000L);
        walk.cadence = false;
        walk.store("walk.wldx");
        MainActivity activity = withRun(0);
        menu(activity, R.id.action_insert_data);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Fit API going away", shadowOf(notice).getTitle().toString());
        // Accepting the notice carries on to the action, which first needs a Google sign-in.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(lastMessage().startsWith("Google sign-in needed"));
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.hostChooses(app(), "runner@example.com"));
        idle();
        assertTrue(lastMessage().startsWith("Fitness permissions needed"));
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Consent is granted through GoogleSignIn.hostGrants before the consent result is
        // delivered.
        GoogleSignIn.hostGrants(app(), consent.intent);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
        // Finishing sign-in and consent uploads nothing; the file is only stored on the next use
        // of the menu item.
        assertTrue(Fitness.storedSessions(app()).isEmpty());

        menu(activity, R.id.action_insert_data);   // the second use has no notice
        assertEquals("Successfully added to Google Fit!", lastMessage());
        SessionInsertRequest stored = Fitness.storedSessions(app()).get(0);
        assertEquals("running", stored.getSession().getActivity());
        assertEquals("Daily Activity", stored.getSession().getName());
        assertEquals(END, stored.getSession().getEndTime(TimeUnit.MILLISECONDS));
        Map<String, DataSet> sets = byType(stored);
        assertEquals(30, sets.get(DataType.TYPE_LOCATION_SAMPLE.getName()).getDataPoints().size());
        assertEquals(30, sets.get(DataType.TYPE_HEART_RATE_BPM.getName()).getDataPoints().size());
        assertEquals(30, sets.get(DataType.TYPE_STEP_COUNT_CADENCE.getName()).getDataPoints().size());
        assertEquals(Recording.START, sets.get(DataType.TYPE_STEP_COUNT_CADENCE.getName()).getDataPoints().get(0).getStartTime(TimeUnit.MILLISECONDS));
        // Steps 464 and distance 29 × 33.36 ≈ 967 m are totals over the whole run, each a single
        // point, and the heart points must equal the activity's heartPoints field.
        assertEquals(464, only(sets, DataType.TYPE_STEP_COUNT_DELTA).getValue(Field.FIELD_STEPS).asInt());
        assertEquals(29 * 33.36, only(sets, DataType.TYPE_DISTANCE_DELTA).getValue(Field.FIELD_DISTANCE).asFloat(), 1.0);
        assertEquals(only(sets, DataType.TYPE_HEART_POINTS).getValue(Field.FIELD_INTENSITY).asFloat(), activity.heartPoints, 0);
        // One activity segment spans the session from the first point to the last.
        DataPoint segment = only(sets, DataType.TYPE_ACTIVITY_SEGMENT);
        assertEquals(Recording.START, segment.getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(END, segment.getEndTime(TimeUnit.MILLISECONDS));
        assertEquals("running", segment.getValue(Field.FIELD_ACTIVITY).asActivity());
        // A successful upload posts one notification.
        assertEquals(1, shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());

        ((Spinner) activity.findViewById(R.id.spinnerFileName)).setSelection(0);   // walk.wldx, no cadence
        idle();
        menu(activity, R.id.action_insert_data);
        // The second stored session is the walk's, and its 176 steps show that steps are written
        // even without cadence.
        assertEquals(176, only(byType(Fitness.storedSessions(app()).get(1)), DataType.TYPE_STEP_COUNT_DELTA).getValue(Field.FIELD_STEPS).asInt());
    }

    @Test
    public void excludedPointsAreLeftOutOfTheSession() throws Exception {
        signedInToGoogleFit();
        returningUser();
        prefs().edit().putInt("gFitGoingAwayCounter", 1).commit();
        Recording r = new Recording(true);
        // Points 1 and 5 get false as the last argument, leaving points 0, 2, 3 and 4.
        for (int i = 0; i < 6; i++) r.point(51.5f + 0.0003f * i, -0.12f, 120, 160, 16 * i, Recording.START + 10_000L * i, i != 1 && i != 5);
        r.store("debug.wldx");
        MainActivity activity = launch().get();
        menu(activity, R.id.action_insert_data);
        Map<String, DataSet> sets = byType(Fitness.storedSessions(app()).get(0));
        assertEquals(4, sets.get(DataType.TYPE_LOCATION_SAMPLE.getName()).getDataPoints().size());
        // The segment ends at point 4, START + 40 s, because the excluded point 5 no longer counts
        // as the last.
        assertEquals(Recording.START + 40_000L, only(sets, DataType.TYPE_ACTIVITY_SEGMENT).getEndTime(TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedSignInAndRefusedConsentAreReportedAndTheNoticeReturnsOnTheTenthUse() throws Exception {
        // With the counter at 9, the first use reaches sign-in and the next use shows the notice
        // again.
        MainActivity activity = withRun(9);
        menu(activity, R.id.action_insert_data);
        // The message shown on the way to sign-in is read but not checked.
        lastMessage();
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the sign-in screen gives one message; a cancelled result for request code 1,
        // delivered directly below, gives another.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Sign-in failed, you cannot upload data to Google Fit", lastMessage());
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("Google authentication failed", lastMessage());

        menu(activity, R.id.action_insert_data);
        assertEquals("Google Fit API going away", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void editedTotalsAreAddedOnceAndBadNumbersRefused() throws Exception {
        signedInToGoogleFit();
        MainActivity activity = withRun(1);
        menu(activity, R.id.action_edit_data);
        // The edit screen is filled from the file: distance labelled in km and 464 steps.
        assertEquals("Distance in km", ((TextView) activity.findViewById(R.id.distanceGFitTextView)).getText().toString());
        assertEquals("464", ((EditText) activity.findViewById(R.id.stepsGFitEditText)).getText().toString());
        ((EditText) activity.findViewById(R.id.stepsGFitEditText)).setText("many");
        // A word in the steps field is refused with a message, and nothing is stored.
        activity.findViewById(R.id.addButton).performClick();
        assertEquals("Bad number format, please try again", lastMessage());
        assertTrue(Fitness.storedSessions(app()).isEmpty());

        ((EditText) activity.findViewById(R.id.distanceGFitEditText)).setText("5,5");
        ((EditText) activity.findViewById(R.id.stepsGFitEditText)).setText("6000");
        ((EditText) activity.findViewById(R.id.heartPointsGFitEditText)).setText("12");
        // The distance "5,5" uses a comma as decimal separator and is still read as 5.5 km, stored
        // as 5500 m.
        activity.findViewById(R.id.addButton).performClick();
        idle();
        // The spinner being found again shows the main screen is back after a successful add.
        assertNotNull(activity.findViewById(R.id.spinnerFileName));
        Map<String, DataSet> edited = byType(Fitness.storedSessions(app()).get(0));
        assertEquals(5500f, only(edited, DataType.TYPE_DISTANCE_DELTA).getValue(Field.FIELD_DISTANCE).asFloat(), 0.01);
        assertEquals(6000, only(edited, DataType.TYPE_STEP_COUNT_DELTA).getValue(Field.FIELD_STEPS).asInt());
        assertEquals(12f, only(edited, DataType.TYPE_HEART_POINTS).getValue(Field.FIELD_INTENSITY).asFloat(), 0);

        // Adding the file afterwards uses its own totals again (464 steps), so the edits are not
        // carried over.
        menu(activity, R.id.action_insert_data);
        Map<String, DataSet> next = byType(Fitness.storedSessions(app()).get(1));
        assertEquals(464, only(next, DataType.TYPE_STEP_COUNT_DELTA).getValue(Field.FIELD_STEPS).asInt());

        menu(activity, R.id.action_edit_data);
        // Cancel reports a message and leaves the edit screen, so its add button is gone.
        activity.findViewById(R.id.cancelButton).performClick();
        assertEquals("Cancelled", lastMessage());
        assertNull(activity.findViewById(R.id.addButton));
    }

    /**
     * Builds a one-minute walking session from start with a single 200 m distance point, put
     * straight into the sessions client so the delete test has data of its own.
     */
    static SessionInsertRequest session(long start) {
        DataSource source = new DataSource.Builder().setAppPackageName(app()).setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setType(DataSource.TYPE_RAW).build();
        DataSet distance = DataSet.create(source);
        DataPoint point = distance.createDataPoint().setTimeInterval(start, start + 60_000L, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_DISTANCE).setFloat(200f);
        distance.add(point);
        Session session = new Session.Builder().setName("walk").setActivity("walking")
                .setStartTime(start, TimeUnit.MILLISECONDS).setEndTime(start + 60_000L, TimeUnit.MILLISECONDS).build();
        return new SessionInsertRequest.Builder().setSession(session).addDataSet(distance).build();
    }

    @Test
    public void deleteRemovesSessionsAndDataOfTheChosenDaysOnly() throws Exception {
        signedInToGoogleFit();
        long now = System.currentTimeMillis();
        // One session started a minute ago and one three days back; only the recent one should
        // fall within the dates picked below.
        for (long start : new long[] {now - 60_000L, now - 3 * 86_400_000L})
            Fitness.getSessionsClient(app(), GoogleSignIn.getLastSignedInAccount(app())).insertSession(session(start));
        MainActivity activity = withRun(1);
        menu(activity, R.id.action_delete_data);
        DatePicker from = activity.findViewById(R.id.fromDatePicker);
        // Moving the from date a year ahead puts it after the to date, so the request is refused
        // and both sessions remain.
        from.updateDate(from.getYear() + 1, from.getMonth(), from.getDayOfMonth());
        activity.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals("The from date must not be after the to date", lastMessage());
        assertEquals(2, Fitness.storedSessions(app()).size());

        // With the from date back where it was, the range covers the recent session but not the
        // three-day-old one, which keeps its data point.
        from.updateDate(from.getYear() - 1, from.getMonth(), from.getDayOfMonth());
        activity.findViewById(R.id.okButton).performClick();
        idle();

        assertEquals("Successfully deleted data", lastMessage());
        List<SessionInsertRequest> left = Fitness.storedSessions(app());
        assertEquals(1, left.size());
        assertEquals(now - 3 * 86_400_000L, left.get(0).getSession().getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(1, left.get(0).getDataSets().get(0).getDataPoints().size());
    }
}
