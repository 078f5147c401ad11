package org.telbenor.wearlogger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

// This file is an excerpt of the MainActivity class. It covers the copying of files,
// list and layout helpers, the help and version screens, distance calculation,
// activity and sign-in result handling, and loading saved preferences.
// Members used here but declared elsewhere in the class:
//   void updateMainView()
//   boolean checkFitnessPermissions(boolean z, GoogleSignInAccount account)
//   void showBluetoothLeDevices()
public class MainActivity extends AppCompatActivity implements
        CapabilityClient.OnCapabilityChangedListener {

    /**
     * Request codes sent through onActivityResult must stay distinct from each other, because that
     * method chooses what to do by comparing them.
     */
    private static final int RC_GET_AUTH_CODE = 3;
    private static final int SAVE_FILE_CODE = 81;
    /**
     * Permission request codes are matched separately in onRequestPermissionsResult, so they only
     * need to differ from each other.
     */
    private static final int BT_PERMISSIONS_GRANTED_CODE = 1;
    private static final int POST_NOTIFICATIONS_PERMISSIONS_GRANTED_CODE = 0;


    EditText editTextActivityName;

    String savedVersion, fileName, activityName, activityType, lastActivity1, lastActivity2, stravaAccessToken, stravaRefreshToken, mDeviceAddress, copiedFile;
    boolean isMetric, useAmbient, useWakeLock, useGps, useHeartRateMonitor, discardIfDistanceLessThanAccuracy, useChestStrapHRM, autoUploadToGoogleFit, autoUploadToStrava, autoUploadToHealthConnect;
    boolean isRunning, isUsingBike, autoStartOnFirstFix, useAutoPause, estimateStepsFromDistance, autoLockScreen, show24HourClock, useGnssFullTracking;
    boolean isDebugMode, vibrateOnLap, speakLapTime;
    int currentAge, currentHeight, samplingRateInSeconds, vibrationLength, paceSmoothingInSeconds, autoPauseTimeInSeconds, minimumDataPoints, accuracyFilterInMetres;
    float lapDistance, autoPauseSpeedInKilometresPerHour, strideLengthInMetres, currentHeightInMetres, runningStrideLengthInMetres, walkingStrideLengthInMetres;
    long stravaExpiresAt;

    /**
     * Indexed as [display value][option column] and filled by getPreferences.
     */
    boolean[][] displayOptions;
    SharedPreferences preferences;

    /**
     * Copies the whole file into o and closes both streams when it succeeds. Returns false on any
     * IOException, and the caller must not write to o after this call.
     */
    boolean copyFileToOutputStream(File aFile, OutputStream o) {    // also closes output stream

        File file = aFile;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            byte[] buffer = new byte[8192];
            int len;

            // read() returns -1 at end of file, which ends the loop. Only the len bytes actually
            // read are written from the buffer.
            while ((len = fis.read(buffer)) > 0) {
                o.write(buffer, 0, len);
            }
            fis.close();
            o.close();
        }

        catch (IOException e) {
            System.out.println("Error " + e.toString());
            return false;
        }
        return true;
    }

    public static void expandListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A zero spec is UNSPECIFIED, so the measured height is taken as the height of one row.
        // This assumes every row has the same height.
        listView.measure(0, 0);
        // The total is each row's height times the row count, plus a divider between each pair of
        // rows. For example, 4 rows of 50 px with 2 px dividers give 4*50 + 2*3 = 206.
        params.height = listView.getMeasuredHeight() * listAdapter.getCount() + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    void showHelp() {
        // The activity name must be read before setContentView swaps the layout, because the edit
        // text is no longer on screen after that.
        activityName = editTextActivityName.getText().toString();
        setContentView(R.layout.help_text_layout);
        TextView tv = (TextView) findViewById(R.id.helpTextView);
        tv.append(HtmlCompat.fromHtml("<b>Introduction:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nWear Logger is an app for logging runs with your Wear OS device, using the in-built GPS receiver and heart rate monitor.\n\n");

        tv.append("The app is designed for when running with your watch but *without* your phone, then uploading the details to Google Fit and/or Strava and/or Garmin. \n\n");

        tv.append(HtmlCompat.fromHtml("<b>Important note:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nThe Google Fit API which Wear Logger uses is being discontinued. At some point, uploading to GFit will stop working and will be removed from this app. Instead, Wear Logger will be updated to use the Health Connect API. You will then be able to view your data in Google Fit and other apps compatible with Health Connect.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Installing the watch app:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nWear Logger should install automatically on your Wear OS watch from the Play Store. Please give the app both Location and Sensors permissions on your watch.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Waiting for a GPS fix:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nWear Logger will wait for a GPS fix on your watch (and deliberately not use your phone). You need to be outdoors with a clear view of the sky. A GPS fix should happen within a minute or two if you've been using Wear Logger fairly frequently. If you've not used Wear Logger for a while, the time to GPS fix may be longer. In the middle of the screen, the number of satellites will be shown in the format 'Fix: (satellites used in fix), Found: (total found satellites)'.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Tracking your activity:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\n* Start Wear Logger on your watch\n* Wait for GPS fix ('Waiting...'; 'Got fix!')\n* On Wear OS 2 devices press the top button to start recording. On Wear OS 3 & 4 devices long tap the top of the display.\n* Press top button or long tap the top of the display again to pause/resume\n* Tap elapsed time to toggle to clock, battery, satellites and back to elapsed time.\n" +
                "Note that pressing the crown will send the app to background, where it will keep running.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>When you are finished:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\n* Press the bottom button to stop recording or long tap the bottom of the display\n* Press the bottom button or long tap the bottom of the display again to write the recorded data from your watch to your phone and quit the app\n* Or press top button again for new activity.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Watches without 2 control buttons (including Wear OS 3 & 4):</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nLong tap the top of the screen to simulate the top button and long tap the bottom of the screen to simulate the bottom button.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>After a refreshing drink:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nOnce phone and watch are reconnected, you will see a WL notification on your phone with the number of data points that have been transferred from watch to phone. Tap on this notification to open the WL phone app.  The name of the newly-created datafile will be shown at the top of the screen. From the main menu (3 vertical dots) select one of the Add Session options. Your data will be uploaded to Google Fit or Strava.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Auto lock screen:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nTo prevent accidental screen taps during a workout, select the option 'Auto lock display' Once you start your workout, the screen will be locked after 10 seconds. Or you can set auto-lock manually by long-tapping the centre display.  To unlock the display, press the top button or crown for two seconds.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Auto start timer on first GPS fix:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nBy default, Wear Logger will start the timer when you press the top control button. With this option selected, the app will automatically start the timer when the first GPS fix is acquired.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Auto-pause:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nWith auto-pause turned on, Wear Logger monitors your steps and will pause the timer if it detects that you are not moving for more than 3 seconds. When you start moving again, the timer will resume (note: this does not work with all watches eg. Galaxy Watch 4). If you are biking, the app monitors your speed every 10 seconds and will automatically pause the timer if your speed is less than 3 kilometres per hour (these settings can be changed in Options).\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Step counting for Google Fit:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nBy default, Wear Logger records your steps using the in-built pedometer, which actually measures arm swings as a proxy for steps.  Some people report that the pedometer under-records their steps. As an alternative, you can estimate your steps for Google Fit from the distance you have covered in your workout.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Automatic uploads:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nOnce you have authenticated to Google Fit, Strava or both (by using the 'Add session' options) you can then tell Wear Logger to upload your activity automatically. There are settings in the Options menu to do this. When you write data from your watch to your phone, your activity will be immediately uploaded to Google Fit and/or Strava. If multiple activities have been recorded on the watch, these must be uploaded manually.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>GPX and CSV files:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nWear Logger can export standard GPX files which can be used with sites like GPSVisualizer.com. Also CSV files can be exported for use with spreadsheet programs. These files are written to directory /Android/data/org.telbenor.wearlogger/files/. If you select a GPX or CSV file in the 'Manage data files' option and tap 'Use', you can open these files on your phone.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Deleting your data:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nYou can delete some or all of your locally stored data by selecting 'Manage data files' from the menu, selecting the file(s) you want to delete and tapping the Delete button. You can also delete data that have been uploaded to Google Fit, Strava, Garmin by selecting those options in the main menu.\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Using Health Connect:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nYou can allow permission for Wear Logger to write fitness data to Health Connect. The data that Wear Logger can write are as follows:\n\n");
        tv.append("1. Details of the route for your run or walk, including the latitude, longitude. This is to allow your route to be shown on a map.\n");
        tv.append("2. Your overall steps and your step cadence during the exercise.\n");
        tv.append("3. The distance that you covered.\n");
        tv.append("4. Your heart rate at various points of the exercise.\n\n");
        tv.append("Wear Logger cannot read data written to Health Connect by other apps. You can delete data written by Wear Logger to Health Connect by opening the Health Connect app, tapping on Wear Logger and selecting 'Delete Wear Logger data'. " +
                "Wear Logger's use of Health Connect fully adheres to the Health Connect Permissions policy including the Limited Use requirements: https://support.google.com/googleplay/android-developer/answer/9888170?sjid=8998901795904597274-NA#ahp\n\n");

        tv.append(HtmlCompat.fromHtml("<b>Using a Bluetooth HRM:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nYou can use a Bluetooth heart rate monitor (eg. chest strap) in preference to the optical HRM in your watch. To do so, ensure that your chest strap is turned on and select 'Pair chest strap' from the menu, then select your chest strap from the list of devices and tap 'Done'. " +
                "In Options for Heart Rate Monitor type select 'chest strap'. Now you can use your chest strap heart rate monitor with your watch. Make sure the chest strap is turned on before starting Wear Logger on the watch. " +
                "On recent devices (both phone and watch) you may be asked to give permission to access nearby devices when you first use a chest strap monitor. " +
                "When the external Bluetooth monitor is active, the Wear Logger will display the heart rate in blue. If there is a connection problem, the app will fall back to using the internal heart rate monitor - in this case the HR display on the watch will be shown in white.\n\n" );

        // The Done button belongs to the help layout, so it must be looked up after
        // setContentView.
        final Button doneButton = (Button) findViewById(R.id.doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMainView();
            }
        });

    }

    void showNewVersionMessage() {
        setContentView(R.layout.new_version_message_layout);
        TextView tv = (TextView) findViewById(R.id.newVersionHeader);
        // Keep this version text equal to the value stored in savedVersion when Done is tapped.
        tv.setText("Wear Logger 1.72");
        tv = (TextView) findViewById(R.id.newVersionTextView);
        tv.append(HtmlCompat.fromHtml("<b>Welcome to Wear Logger:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append("\nIf this is your first time with Wear Logger - welcome! Please read the Help menu section for some useful tips to install and use this app on your watch. For upgraders from earlier versions, please see notes below.\n\n");
        tv.append(HtmlCompat.fromHtml( "<b>Changes in this version:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\n* * Fixed problem when announcing lap times that could cause unexpected crash\n\n");
        tv.append(HtmlCompat.fromHtml( "<b>Please update watch app:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.append( "\nPlease check that Wear Logger on your watch has also been updated to version 1.72. The Play Store on your watch should take care of this update. If in doubt, open Play Store on your watch, scroll to the bottom and open 'Manage apps'.");

        final Button doneButton = (Button) findViewById(R.id.doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is only set when Done is tapped. Keep it equal to the version in the header
                // above.
                savedVersion = "1.72"; //set saved version to current version to prevent this message showing again
                updateMainView();
            }
        });

    }

    /**
     * Inputs are in degrees and the result is great-circle distance in metres on a sphere. For
     * example, 1 degree of latitude at the same longitude gives about 6371000 * 0.017453 = 111195
     * m.
     */
    double haversineDistance(double lat1, double lon1, double lat2, double lon2) {

        double R = 6371e3; // metres
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians((lat2-lat1));
        double Δλ = Math.toRadians((lon2-lon1));

        double a = sin(Δφ/2) * sin(Δφ/2) +
                cos(φ1) * cos(φ2) *
                        sin(Δλ/2) * sin(Δλ/2);
        // The atan2 form stays accurate for very short distances between consecutive GPS points.
        double c = 2 * atan2(sqrt(a), sqrt(1-a));

        return R * c;

    }

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == SAVE_FILE_CODE) {
        // A null intent means no destination document came back, so there is nothing to write to.
        if (intent == null) {
            Toast.makeText(this, "Error: failed to get intent", Toast.LENGTH_LONG).show();
            return;
        }
        OutputStream o;
        try {
            // openOutputStream throws FileNotFoundException if the chosen URI can't be opened, and
            // that is reported by the catch below.
            o = getContentResolver().openOutputStream(intent.getData());

            // The source is the file named by copiedFile in the app's external files directory.
            // That field must be set before the save request is started.
            if (copyFileToOutputStream(new File(getExternalFilesDir(null), copiedFile), o )) {
                Toast.makeText(this, "Copied data to custom folder", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, "Error while copying data to custom folder", Toast.LENGTH_LONG).show();
            }
        }
        catch (FileNotFoundException e) {
            Toast.makeText(this, "Error: file not found", Toast.LENGTH_LONG).show();
        }

        return;
    }

    else if (requestCode == RC_GET_AUTH_CODE) {
        // The result is parsed whatever resultCode is. A cancelled or failed sign-in shows up as
        // an ApiException in handleSignInResult.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        handleSignInResult(task);

    }

    else {

        // Any other request code only reports a non-OK result and takes no further action.
        if (resultCode != RESULT_OK) {

            Toast.makeText(this, "Google authentication failed", 2000).show();
        }

    }

}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    if (requestCode == POST_NOTIFICATIONS_PERMISSIONS_GRANTED_CODE) {

        // grantResults can be empty if the request was interrupted, so the length is checked
        // before indexing.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // notifications will be shown
        } else {  // permission rejected
            Toast.makeText(this, "Notifications will not be shown", 2000).show();
        }

    }

    // Received permission result for Bluetooth permissions.
    else if (requestCode == BT_PERMISSIONS_GRANTED_CODE) {

        // Both Bluetooth permissions must be granted. If either is refused, the device list is
        // simply not shown and no message appears.
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showBluetoothLeDevices();
        }


    }
}


private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
        // getResult rethrows the task's ApiException if sign-in failed, so only a real account
        // reaches the next line.
        GoogleSignInAccount account = completedTask.getResult(ApiException.class);

        checkFitnessPermissions(true,account);

    } catch (com.google.android.gms.common.api.ApiException e) {
        Toast.makeText(this, "Sign-in failed, you cannot upload data to Google Fit", 2000).show();
        // After a failed sign-in the main view is restored, so the user isn't left on the sign-in
        // flow.
        updateMainView();
    }
}

/**
 * Loads every setting, with defaults for a first run. A key stored earlier with a different type
 * makes its getter throw ClassCastException.
 */
void getPreferences() {

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    savedVersion = preferences.getString("savedVersion", "");

    fileName = preferences.getString("fileName","No file available");
    activityName = preferences.getString("activityName","Daily Activity");
    activityType = preferences.getString("activityType","running");
    lastActivity1 = preferences.getString("lastActivity1","walking");
    lastActivity2 = preferences.getString("lastActivity2","biking");
    isMetric = preferences.getBoolean("isMetric", true);
    currentAge = preferences.getInt("currentAge", 30);
    // Height is kept both in centimetres here and in metres below. The two defaults agree at 178
    // cm and 1.78 m.
    currentHeight = preferences.getInt("currentHeight", 178);
    lapDistance= preferences.getFloat("lapDistance", 1);
    vibrationLength = preferences.getInt("vibrationLength", 1000);
    paceSmoothingInSeconds = preferences.getInt("paceSmoothingInSeconds", 20);
    useAmbient = preferences.getBoolean("useAmbient",false);
    useWakeLock = preferences.getBoolean("useWakeLock",false);
    useGps = preferences.getBoolean("useGps", true);
    useHeartRateMonitor = preferences.getBoolean("useHeartRateMonitor", true);
    samplingRateInSeconds = preferences.getInt("samplingRateInSeconds",2);
    discardIfDistanceLessThanAccuracy = preferences.getBoolean("discardIfDistanceLessThanAccuracy",true);
    stravaAccessToken = preferences.getString("stravaAccessToken","");
    stravaRefreshToken = preferences.getString("stravaRefreshToken","");
    // An expiry of 0 with empty tokens means no Strava authorisation has been stored yet.
    stravaExpiresAt = preferences.getLong("stravaExpiresAt",0);
    useChestStrapHRM = preferences.getBoolean("useChestStrapHRM", false);
    mDeviceAddress = preferences.getString("mDeviceAddress", "");
    autoUploadToGoogleFit = preferences.getBoolean("autoUploadToGoogleFit",false);
    autoUploadToStrava = preferences.getBoolean("autoUploadToStrava",false);
    autoUploadToHealthConnect = preferences.getBoolean("autoUploadToHealthConnect",false);
    minimumDataPoints = preferences.getInt("minimumDataPoints", 5);
    isUsingBike = preferences.getBoolean("isUsingBike", false);
    isRunning = preferences.getBoolean("isRunning", true);    //default is true
    useAutoPause = preferences.getBoolean("useAutoPause", false);
    autoStartOnFirstFix = preferences.getBoolean("autoStartOnFirstFix", false);
    autoPauseTimeInSeconds = preferences.getInt("autoPauseTimeInSeconds",10);
    autoPauseSpeedInKilometresPerHour = preferences.getFloat("autoPauseSpeedInKilometresPerHour",3f);
    show24HourClock = preferences.getBoolean("show24HourClock", false);
    // The general stride defaults to the running stride, and walking has its own shorter default.
    strideLengthInMetres = preferences.getFloat("strideLengthInMetres", 1.068f);
    currentHeightInMetres = preferences.getFloat("currentHeightInMetres",1.78f);
    runningStrideLengthInMetres = preferences.getFloat("runningStrideLengthInMetres",1.068f);
    walkingStrideLengthInMetres = preferences.getFloat("walkingStrideLengthInMetres",0.7379f);
    estimateStepsFromDistance = preferences.getBoolean("estimateStepsFromDistance", false);
    autoLockScreen = preferences.getBoolean("autoLockScreen", false);
    isDebugMode = preferences.getBoolean("isDebugMode", false);
    accuracyFilterInMetres = preferences.getInt("accuracyFilterInMetres",100);
    vibrateOnLap = preferences.getBoolean("vibrateOnLap", false);
    speakLapTime = preferences.getBoolean("speakLapTime", false);
    useGnssFullTracking = preferences.getBoolean("useGnssFullTracking", false);
    mDeviceAddress = preferences.getString("mDeviceAddress", "");

    // Rows are the 11 display values and columns the 3 options, so each column is read and
    // defaulted separately below.
    displayOptions = new boolean[11][3]; // 11 display values with 3 options each

    // Each key is "dis" followed by the row and then the column, for example row 10, column 2
    // gives "dis102". Keys stay unique because the column is always one digit at the end.
    for (int i = 0; i < 3; i++) {
        int howMany = 0;
        for (int j = 0; j < 11; j++) {
            displayOptions[j][i] = preferences.getBoolean("dis" + j + "" + i, false);
            if (displayOptions[j][i]) {
                howMany++;
            }
        }
        // If a column has nothing switched on, it falls back to the row with its own index. Column
        // 0 shows value 0, column 1 shows value 1 and column 2 shows value 2, so no column is ever
        // left empty.
        if (howMany == 0) displayOptions[i][i] = true;
    }

}

}
