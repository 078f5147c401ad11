/*
 * Runs the Strava flows end to end against a local StravaServer that is started before each test
 * and closed after it. The flows are sign-in from the menu, which opens a browser intent, and the
 * redirect that reopens MainActivity with a code. They also cover token storage, TCX uploads with
 * token refresh, error reporting, reset and opening the Strava app. browse plays the browser by
 * requesting the sign-in URL without following redirects. Network work runs off the main thread,
 * so tests poll with waitFor, and signInFromTheMenu, returnFrom and signedIn run in that order to
 * reach a signed-in activity.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.wearlogger.Host.*;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import standin.strava.StravaServer;

@RunWith(RobolectricTestRunner.class)
public class StravaTest {
    /**
     * Created fresh for each test; one test closes it early to simulate a missing server.
     */
    StravaServer strava;

    @Before
    public void strava() throws Exception {
        strava = StravaServer.start();
    }

    @After
    public void stop() {
        strava.close();
    }

    /** The browser: follows the sign-in page the app opened to where Strava sends it back. */
    static Uri browse(Intent opened) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(opened.getDataString()).openConnection();
        // Redirects are not followed, so the 302's Location, which is the app's redirect carrying
        // the code, can be returned instead of loaded.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }

    static MainActivity signInFromTheMenu() throws Exception {
        returningUser();
        // A 30-point data file must exist, or the upload action refuses before asking for sign-in.
        Recording.run(30, Recording.START).store("run.wldx");
        MainActivity activity = launch().get();
        menu(activity, R.id.action_insert_strava);
        assertTrue(lastMessage().startsWith("Strava sign-in needed"));
        // Moving the main looper's clock forward three seconds lets the delayed browser start,
        // posted after the message, take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** Android opens the app with Strava's redirect; the app exchanges the code for tokens. */
    static MainActivity returnFrom(Uri redirect) throws Exception {
        // A new activity receives the redirect as an ACTION_VIEW intent, as Android would deliver
        // it, and setup runs the code that reads it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        // The token exchange completes on another thread, so completion is detected by a non-empty
        // refresh token in prefs.
        waitFor(() -> !prefs().getString("stravaRefreshToken", "").isEmpty());
        return activity;
    }

    static MainActivity signedIn() throws Exception {
        MainActivity first = signInFromTheMenu();
        // getNextStartedActivity yields the browser intent that the first activity started.
        return returnFrom(browse(shadowOf(first).getNextStartedActivity()));
    }

    @Test
    public void signInOpensStravasPageAfterTheMessage() throws Exception {
        MainActivity activity = signInFromTheMenu();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.strava.com/oauth/mobile/authorize?response_type=code"));
        assertTrue(browser.getDataString().contains("redirect_uri=http://localhost/wearlogger"));
    }

    @Test
    public void returningFromSignInStoresTheTokensAndHidesConnect() throws Exception {
        MainActivity activity = signedIn();
        assertEquals(40, prefs().getString("stravaAccessToken", "").length());
        // The expiry is in epoch seconds and must lie more than five hours ahead of now.
        assertTrue(prefs().getLong("stravaExpiresAt", 0) > System.currentTimeMillis() / 1000L + 5 * 3600);
        // Invalidating and idling rebuilds the menu, so item visibility reflects the stored
        // tokens.
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(activity.myMenu.findItem(R.id.action_connect_with_Strava).isVisible());
    }

    @Test
    public void aRedirectWithoutACodeChangesNothing() throws Exception {
        returningUser();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost/wearlogger?state=&error=access_denied"))).setup();
        // With no code in the redirect, the fixed wait gives any exchange time to happen; the
        // refresh token must still be empty.
        Thread.sleep(200);
        idle();
        assertEquals("", prefs().getString("stravaRefreshToken", ""));
    }

    @Test
    public void uploadWithAValidTokenThenWithARefreshedOne() throws Exception {
        MainActivity activity = signedIn();
        String refresh = prefs().getString("stravaRefreshToken", "");
        menu(activity, R.id.action_insert_strava);
        File temp = new File(files(), "run_temp.tcx");
        assertTrue(temp.exists());
        // After the upload, the test expects the access token to be emptied and expiresAt set to
        // 0, so the token is used only once.
        waitFor(() -> strava.uploads().size() == 1 && prefs().getString("stravaAccessToken", "x").isEmpty());
        waitFor(() -> ((TextView) activity.findViewById(R.id.textview)).getText().toString().contains("Data upload was successful!"));
        StravaServer.Upload upload = strava.uploads().get(0);
        assertEquals("run", upload.activityType);
        assertEquals("Daily Activity", upload.name);
        assertEquals("tcx", upload.dataType);
        assertEquals("run_temp.tcx", upload.fileName);
        assertTrue(upload.file.contains("<TrainingCenterDatabase"));
        assertEquals(0, prefs().getLong("stravaExpiresAt", -1));
        // The temp file is removed after a delay; advancing three seconds lets that removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(temp.exists());

        // The upload's activity type follows the current type: run for the first upload, ride
        // after switching to biking.road.
        activity.activityType = "biking.road";   // the access token is spent: a refresh comes first
        menu(activity, R.id.action_insert_strava);
        waitFor(() -> strava.uploads().size() == 2);
        assertEquals("ride", strava.uploads().get(1).activityType);
        // The refresh replaced the refresh token as well as the access token.
        assertNotEquals(refresh, prefs().getString("stravaRefreshToken", ""));
    }

    @Test
    public void withoutTheServerTheErrorIsShown() throws Exception {
        MainActivity activity = signedIn();
        // With the server closed, connections fail and the upload reports a ConnectException.
        strava.close();
        menu(activity, R.id.action_insert_strava);
        waitFor(() -> String.valueOf(lastMessage()).startsWith("Error: java.net.ConnectException"));
        // An expiresAt of 1 forces the refresh path first, and its failure is reported as a Volley
        // error.
        activity.stravaExpiresAt = 1;   // expired: the refresh fails
        menu(activity, R.id.action_insert_strava);
        waitFor(() -> String.valueOf(lastMessage()).startsWith("Error: com.android.volley"));
    }

    @Test
    public void aRefusedUploadIsReportedAndNotShownAsSuccess() throws Exception {
        MainActivity activity = signedIn();
        // The server rejects the stale token with 401. The message carries the status, and the
        // output view must not claim success.
        activity.stravaAccessToken = "stale";
        menu(activity, R.id.action_insert_strava);
        waitFor(() -> String.valueOf(lastMessage()).equals("Error: HTTP 401 Unauthorized"));
        assertFalse(((TextView) activity.findViewById(R.id.textview)).getText().toString().contains("successful"));

        // A stale token with an unexpired time skips the refresh. autoUploadToStrava makes the
        // received recording upload from the service, whose failure is only logged under the "Wear
        // logger" tag.
        prefs().edit().putString("stravaAccessToken", "stale").putLong("stravaExpiresAt", System.currentTimeMillis() / 1000L + 3600)
                .putBoolean("autoUploadToStrava", true).commit();
        WatchTest.receive(Recording.run(20, Recording.START));
        waitFor(() -> ShadowLog.getLogsForTag("Wear logger").stream().anyMatch(l -> l.msg.equals("Strava upload failed: HTTP 401 Unauthorized")));
        assertTrue(strava.uploads().isEmpty());
    }

    @Test
    public void resetClearsTheTokens() throws Exception {
        MainActivity activity = signedIn();
        menu(activity, R.id.action_reset_strava);
        assertTrue(lastMessage().startsWith("Strava access token has been reset"));
        // The cleared tokens reach prefs only at pause.
        activity.onPause();
        assertEquals("", prefs().getString("stravaRefreshToken", "x"));
        assertEquals("", prefs().getString("stravaAccessToken", "x"));
    }

    @Test
    public void viewAndDeleteOpenTheStravaAppOrSayToInstallIt() {
        returningUser();
        MainActivity activity = launch().get();
        // checkActivities(true) makes startActivity fail for intents with no matching activity, so
        // without the Strava app the view action shows the install message.
        shadowOf(app()).checkActivities(true);
        menu(activity, R.id.action_view_on_strava);
        assertEquals("Please install the Strava app to view data", lastMessage());
        // Registering the Strava app's component lets the delete action start it.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.strava", "com.strava.SplashActivity"));
        menu(activity, R.id.action_delete_strava);
        assertEquals("Opening the Strava app to delete data", lastMessage());
        assertEquals("com.strava.SplashActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReceivedRecordingIsUploadedByTheService() throws Exception {
        signedIn();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs().edit().putBoolean("autoUploadToStrava", true).commit();
        // The session starts a day after START, so its file name differs from the run.wldx stored
        // during sign-in. The uploaded name is the received file's name with _temp.tcx in place of
        // .wldx.
        WatchTest.receive(Recording.run(70, Recording.START + 86_400_000L));
        waitFor(() -> strava.uploads().size() == 1);
        assertEquals(WatchTest.nameOf(Recording.START + 86_400_000L).replace(".wldx", "_temp.tcx"), strava.uploads().get(0).fileName);
        // Points are about 33 m and 10 s apart, so a 1000 m lap boundary falls near point 30,
        // about 300 s after the session start; the asserted lap start checks that.
        assertTrue(strava.uploads().get(0).file.contains("<Lap StartTime=\"2023-11-15T22:18:19Z\">"));    // 1000 m, as in the app's export
    }
}
