/*
 * Tests the Health Connect side: the GetHealthConnectPermissions screen, adding a data file or
 * edited totals as records, the delete action, and the upload of a recording received from the
 * watch. Before each test a new HealthConnectService is registered as the "healthconnect" system
 * service, and its records list is what the assertions read. grantHealth marks permissions as
 * granted both as runtime grants and in the package info. The upload tests wait on the records
 * list because records arrive asynchronously.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.wearlogger.Host.*;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsCadenceRecord;
import android.health.connect.datatypes.StepsRecord;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.healthconnect.HealthConnectService;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {
    /**
     * The four write permissions that the screen must request and the upload needs.
     */
    static final String[] WRITE = {"android.permission.health.WRITE_HEART_RATE", "android.permission.health.WRITE_STEPS",
            "android.permission.health.WRITE_DISTANCE", "android.permission.health.WRITE_EXERCISE"};

    HealthConnectService service;

    /** The phone's Health Connect service. */
    @Before
    public void healthConnect() throws Exception {
        // A fresh service per test, so no test sees records from an earlier one.
        service = new HealthConnectService();
        Shadow.<ShadowContextImpl>extract(app().getBaseContext()).setSystemService("healthconnect", service.manager(app()));
    }

    /** The Health Connect permission screen grants the app's health permissions. */
    static void grantHealth(String... permissions) {
        // Grants the runtime permissions and also sets REQUESTED_PERMISSION_GRANTED in the package
        // info, so code reading those flags agrees; a permission the manifest does not request
        // gets no flag.
        shadowOf(app()).grantPermissions(permissions);
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        List<String> granted = Arrays.asList(permissions);
        for (int i = 0; i < info.requestedPermissions.length; i++)
            if (granted.contains(info.requestedPermissions[i]))
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
    }

    Map<Class<?>, Record> stored() throws InterruptedException {
        // Waits until all five records exist (session, heart rate, distance, steps, cadence) and
        // indexes them by class; a second record of the same class would replace the first.
        waitFor(() -> service.records().size() == 5);
        Map<Class<?>, Record> byType = new HashMap<>();
        for (Record r : service.records()) byType.put(r.getClass(), r);
        return byType;
    }

    static GetHealthConnectPermissions openPermissions() {
        returningUser();
        MainActivity main = launch().get();
        menu(main, R.id.action_get_health_connect_permissions);
        // Robolectric only records the started intent, so the screen is built here from that same
        // intent and idled until its start-up work is done.
        Intent intent = shadowOf(main).getNextStartedActivity();
        GetHealthConnectPermissions screen = Robolectric.buildActivity(GetHealthConnectPermissions.class, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void grantedPermissionsFinishTheScreenAtOnce() {
        grantHealth(WRITE);
        GetHealthConnectPermissions screen = openPermissions();
        assertEquals("Permissions already granted", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // With every permission already granted, the screen finishes before any layout is shown,
        // so the rationale view does not exist.
        assertNull(screen.findViewById(R.id.healthConnectRationaleTextView));
    }

    @Test
    public void rationaleThenCancel() {
        GetHealthConnectPermissions screen = openPermissions();
        String rationale = ((TextView) screen.findViewById(R.id.healthConnectRationaleTextView)).getText().toString();
        assertTrue(rationale.startsWith("Information"));
        screen.findViewById(R.id.cancelButton).performClick();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    static PermissionsRequest continueToRequest(GetHealthConnectPermissions screen) {
        screen.findViewById(R.id.continueButton).performClick();
        idle();
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request must hold at least the four write permissions; it may ask for others too.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(WRITE)));
        return request;
    }

    @Test
    public void continueAsksAndAGrantIsReported() {
        GetHealthConnectPermissions screen = openPermissions();
        PermissionsRequest request = continueToRequest(screen);
        // The grant is recorded before the result is delivered, and the result array stays at 0,
        // which is PackageManager.PERMISSION_GRANTED.
        grantHealth(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        assertEquals("Permissions granted", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusalIsReported() {
        GetHealthConnectPermissions screen = openPermissions();
        PermissionsRequest request = continueToRequest(screen);
        int[] results = new int[request.requestedPermissions.length];
        // Every result is denied and nothing is granted, so the screen reports a refusal.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        assertEquals("Permissions not granted", ShadowToast.getTextOfLatestToast());
    }

    static MainActivity withRun() throws Exception {
        returningUser();
        Recording.run(30, Recording.START).store("run.wldx");
        return launch().get();
    }

    @Test
    public void addSessionStoresTheRecordsOfTheFile() throws Exception {
        grantHealth(WRITE);
        MainActivity activity = withRun();
        menu(activity, R.id.action_insert_health_connect);
        // The upload finishes asynchronously, so the toast is awaited first and stored() then
        // waits for the records.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        Map<Class<?>, Record> records = stored();
        assertEquals("Successfully updated Health Connect", ShadowToast.getTextOfLatestToast());
        assertEquals(5, records.size());
        ExerciseSessionRecord session = (ExerciseSessionRecord) records.get(ExerciseSessionRecord.class);
        assertEquals(ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING, session.getExerciseType());
        assertEquals("Daily Activity", session.getTitle().toString());
        // The session reaches 1 ms before the first point and 1 ms after the last, which is START
        // + 290 s.
        assertEquals(Recording.START - 1, session.getStartTime().toEpochMilli());
        assertEquals(Recording.START + 290_001L, session.getEndTime().toEpochMilli());
        List<HeartRateRecord.HeartRateSample> beats = ((HeartRateRecord) records.get(HeartRateRecord.class)).getSamples();
        assertEquals(30, beats.size());
        // 149 is the run's highest heart rate; distance and steps are the same totals Google Fit
        // receives.
        assertEquals(149, beats.stream().mapToLong(HeartRateRecord.HeartRateSample::getBeatsPerMinute).max().getAsLong());
        assertEquals(29 * 33.36, ((DistanceRecord) records.get(DistanceRecord.class)).getDistance().getInMeters(), 1.0);
        assertEquals(464, ((StepsRecord) records.get(StepsRecord.class)).getCount());
        assertEquals(30, ((StepsCadenceRecord) records.get(StepsCadenceRecord.class)).getSamples().size());
    }

    @Test
    public void editedTotalsGoToHealthConnect() throws Exception {
        grantHealth(WRITE);
        // A counter of 1 means no going-away notice comes before the edit screen.
        prefs().edit().putInt("gFitGoingAwayCounter", 1).commit();
        MainActivity activity = withRun();
        menu(activity, R.id.action_edit_data);
        ((EditText) activity.findViewById(R.id.distanceGFitEditText)).setText("5.5");
        ((EditText) activity.findViewById(R.id.stepsGFitEditText)).setText("6000");
        // Distance 5.5 km becomes 5500 m, and the Health Connect add button sends the edits there
        // rather than to Google Fit.
        activity.findViewById(R.id.addHCButton).performClick();
        Map<Class<?>, Record> records = stored();
        assertEquals(5500, ((DistanceRecord) records.get(DistanceRecord.class)).getDistance().getInMeters(), 0.01);
        assertEquals(6000, ((StepsRecord) records.get(StepsRecord.class)).getCount());
    }

    @Test
    public void withoutPermissionsOrFileNothingIsStored() throws Exception {
        MainActivity activity = withRun();
        // Without the write permissions nothing is uploaded, and a toast says so.
        menu(activity, R.id.action_insert_health_connect);
        idle();
        assertEquals("Permissions not granted", ShadowToast.getTextOfLatestToast());

        grantHealth(WRITE);
        // With permissions granted but the data file deleted, the file cannot be read and still
        // nothing is stored.
        assertTrue(new java.io.File(files(), "run.wldx").delete());
        menu(activity, R.id.action_insert_health_connect);
        idle();
        assertEquals("Couldn't get stored data", ShadowToast.getTextOfLatestToast());
        assertTrue(service.records().isEmpty());
    }

    @Test
    public void deleteOpensTheHealthConnectAppWhenInstalled() {
        returningUser();
        MainActivity activity = launch().get();
        menu(activity, R.id.action_delete_health_connect);
        assertEquals("Please go to the Health Connect app to delete data", lastMessage());
        // When no Health Connect app is installed, only a message is shown and no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.google.android.apps.healthdata";
        app.activityInfo.name = "com.google.android.apps.healthdata.HomeActivity";
        // Registering a launcher activity for that package makes it resolvable, so the second try
        // starts it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.google.android.apps.healthdata"), app);
        menu(activity, R.id.action_delete_health_connect);
        assertEquals("com.google.android.apps.healthdata", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aReceivedRecordingIsUploadedWithoutAToast() throws Exception {
        grantHealth(WRITE);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With auto-upload on, a recording received from the watch goes to Health Connect without
        // any menu action and without a toast.
        prefs().edit().putBoolean("autoUploadToHealthConnect", true).commit();
        WatchTest.receive(Recording.run(30, Recording.START));
        assertEquals(5, stored().size());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
