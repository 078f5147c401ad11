package org.telbenor.wearlogger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.wear.remote.interactions.RemoteActivityHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MainActivity extends AppCompatActivity implements CapabilityClient.OnCapabilityChangedListener {

    String savedVersion;

    String activityName;

    // Saved preferences
    SharedPreferences preferences;

    // Wear app detection
    List<Node> allConnectedNodes;
    Set<Node> wearNodesWithApp;
    String CAPABILITY_WEAR_APP;
    CapabilityClient capabilityClient;
    String ANDROID_MARKET_APP_URI;
    NodeClient nodeClient;

    boolean[][] displayOptions; // display option preferences, indexed [option 0..10][set 0..2]

    TextView textView;

    EditText editTextActivityName;

    String fileName; // to keep track of the current valid file name for data upload

    // Strava access
    String stravaAccessToken;
    String stravaRefreshToken;
    long stravaExpiresAt;

    Menu myMenu;

    // Notification channels
    String CHANNEL_ID;
    String CHANNEL_ID_GFIT;

    // Preferences
    boolean isMetric;
    int currentAge;
    int currentHeight;
    float currentHeightInMetres;
    int minimumDataPoints;

    float lapDistance;
    int vibrationLength;
    int paceSmoothingInSeconds;

    boolean discardIfDistanceLessThanAccuracy;
    int samplingRateInSeconds;
    boolean useGps;
    boolean useHeartRateMonitor;
    boolean useAmbient;
    boolean useWakeLock;
    boolean autoUploadToGoogleFit;
    boolean autoUploadToStrava;
    boolean autoUploadToHealthConnect;
    boolean isUsingBike;

    boolean isRunning;

    boolean useAutoPause;
    boolean autoStartOnFirstFix;
    int autoPauseTimeInSeconds;
    float autoPauseSpeedInKilometresPerHour;
    float strideLengthInMetres;
    float walkingStrideLengthInMetres;
    float runningStrideLengthInMetres;
    boolean show24HourClock;
    boolean estimateStepsFromDistance;
    boolean autoLockScreen;
    boolean isDebugMode;

    boolean vibrateOnLap;
    boolean speakLapTime;

    boolean useChestStrapHRM;
    boolean useGnssFullTracking;
    int accuracyFilterInMetres;
    String mDeviceAddress;

    String activityType;
    String lastActivity1;
    String lastActivity2;

    // Put preferences
    void putPreferences() {
        SharedPreferences.Editor editor;

        // The current text of the name field is read here so a name typed but not yet saved is
        // persisted too.
        activityName = editTextActivityName.getText().toString();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        editor.putString("savedVersion", savedVersion);
        editor.putString("fileName", fileName);
        editor.putString("activityName", activityName);
        editor.putString("activityType", activityType);
        editor.putString("lastActivity1", lastActivity1);
        editor.putString("lastActivity2", lastActivity2);

        editor.putBoolean("isMetric", isMetric);
        editor.putInt("currentAge", currentAge);
        editor.putInt("currentHeight", currentHeight);
        editor.putFloat("lapDistance", lapDistance);
        editor.putInt("vibrationLength", vibrationLength);
        editor.putInt("paceSmoothingInSeconds", paceSmoothingInSeconds);

        editor.putBoolean("useAmbient", useAmbient);
        editor.putBoolean("useWakeLock", useWakeLock);
        editor.putBoolean("useGps", useGps);
        editor.putBoolean("useHeartRateMonitor", useHeartRateMonitor);
        editor.putInt("samplingRateInSeconds", samplingRateInSeconds);
        editor.putBoolean("discardIfDistanceLessThanAccuracy", discardIfDistanceLessThanAccuracy);

        editor.putString("stravaAccessToken", stravaAccessToken);
        editor.putLong("stravaExpiresAt", stravaExpiresAt);
        editor.putString("stravaRefreshToken", stravaRefreshToken);

        editor.putBoolean("useChestStrapHRM", useChestStrapHRM);
        editor.putString("mDeviceAddress", mDeviceAddress);

        editor.putBoolean("autoUploadToGoogleFit", autoUploadToGoogleFit);
        editor.putBoolean("autoUploadToStrava", autoUploadToStrava);
        editor.putBoolean("autoUploadToHealthConnect", autoUploadToHealthConnect);
        editor.putInt("minimumDataPoints", minimumDataPoints);
        editor.putBoolean("isUsingBike", isUsingBike);
        editor.putBoolean("isRunning", isRunning);

        editor.putBoolean("useAutoPause", useAutoPause);
        editor.putBoolean("autoStartOnFirstFix", autoStartOnFirstFix);
        editor.putInt("autoPauseTimeInSeconds", autoPauseTimeInSeconds);
        editor.putFloat("autoPauseSpeedInKilometresPerHour", autoPauseSpeedInKilometresPerHour);
        editor.putBoolean("show24HourClock", show24HourClock);
        editor.putFloat("strideLengthInMetres", strideLengthInMetres);
        editor.putFloat("currentHeightInMetres", currentHeightInMetres);
        editor.putFloat("runningStrideLengthInMetres", runningStrideLengthInMetres);
        editor.putFloat("walkingStrideLengthInMetres", walkingStrideLengthInMetres);
        editor.putBoolean("estimateStepsFromDistance", estimateStepsFromDistance);
        editor.putBoolean("autoLockScreen", autoLockScreen);
        editor.putBoolean("isDebugMode", isDebugMode);

        editor.putInt("accuracyFilterInMetres", accuracyFilterInMetres);
        editor.putBoolean("vibrateOnLap", vibrateOnLap);
        editor.putBoolean("speakLapTime", speakLapTime);
        editor.putBoolean("useGnssFullTracking", useGnssFullTracking);

        editor.putString("mDeviceAddress",mDeviceAddress);

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 11; j++) {
                // Keys are "dis" + option + set. For example, option 10 in set 2 gives "dis102"
                // and option 1 in set 0 gives "dis10". The set index is always one digit, so keys
                // stay distinct. The loop bounds must match the [11][3] shape of displayOptions.
                editor.putBoolean("dis" + j + i, displayOptions[j][i]);
            }
        }
        // commit() writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }

    // Create the notification channels
    private void createNotificationChannels() {
        int importance;
        NotificationChannel channel;

        CharSequence name = "Wear Logger";
        String description = "Wear Logger notification";
        importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Creating a channel whose id already exists does not add a second one; only its name and
        // description are updated. NotificationChannel needs API level 26 or later.
        channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        name = "Google Fit";
        description = "Google Fit notification (via Wear Logger)";
        importance = NotificationManager.IMPORTANCE_DEFAULT;
        channel = new NotificationChannel(CHANNEL_ID_GFIT, name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up listener for capability changes
        Wearable.getCapabilityClient(MainActivity.this).addListener(MainActivity.this,
                CAPABILITY_WEAR_APP);
        // This is reloaded on every resume so the menu checks see the latest saved file name. The
        // default "No file available" is one of the two values checkForValidFile rejects.
        fileName = PreferenceManager.getDefaultSharedPreferences(this).getString("fileName", "No file available");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.getCapabilityClient(MainActivity.this).removeListener(this,
                CAPABILITY_WEAR_APP);
        // Preferences are saved on every pause, which is also how token and option changes made
        // from the menu get stored.
        putPreferences();
        scanLeDevice(false);
    }

    void findAllWearDevices() {
        try {
            // The node list is fetched first and the capability query second.
            // checkIfWatchesHaveApp compares against allConnectedNodes, so it starts only once
            // that list is known. Failures of either step are ignored silently.
            nodeClient.getConnectedNodes().addOnCompleteListener(new OnCompleteListener<List<Node>>() {
                @Override
                public void onComplete(Task<List<Node>> task) {

                    if (task.isSuccessful()) {
                        allConnectedNodes = task.getResult();
                        checkIfWatchesHaveApp();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    void checkIfWatchesHaveApp() {
        try {
            capabilityClient.getCapability(CAPABILITY_WEAR_APP, 0)
                    .addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                        @Override
                        public void onComplete(Task<CapabilityInfo> task) {
                            if (task.isSuccessful()) {
                                CapabilityInfo capabilityInfo = task.getResult();
                                wearNodesWithApp = capabilityInfo.getNodes();
                                // This is only a count check; the per-node match in
                                // openPlayStoreOnWearDevicesWithoutApp decides which watches get
                                // the store page. allConnectedNodes is already set, because
                                // findAllWearDevices calls this only from its own success
                                // callback.
                                if (wearNodesWithApp.size() < allConnectedNodes.size()) {
                                    openPlayStoreOnWearDevicesWithoutApp();
                                }
                            }
                        }
                    });
        } catch (Exception e) {}
    }

    void openPlayStoreOnWearDevicesWithoutApp() {
        for (int i = 0; i < allConnectedNodes.size(); i++) {
            Node thisNode = allConnectedNodes.get(i);
            // An empty set means no watch has the app, so every node is sent to the store without
            // the id scan.
            if (wearNodesWithApp.size() == 0)
                launchPlayStoreOnRemoteDevice(thisNode.getId());
            else {
                boolean hasApp = false;
                Iterator<Node> iteratorWearNodesWithApp = wearNodesWithApp.iterator();
                // Nodes are matched by id, not by object identity, because the two collections
                // come from separate queries.
                while (iteratorWearNodesWithApp.hasNext())
                    if (iteratorWearNodesWithApp.next().getId().equals(thisNode.getId()))
                        hasApp = true;
                if (hasApp == false)
                    launchPlayStoreOnRemoteDevice(thisNode.getId());
            }
        }
    }

    void launchPlayStoreOnRemoteDevice(String nodeName) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(ANDROID_MARKET_APP_URI));
        try {
            // A new single-thread executor is made for each call. Any exception is swallowed, so
            // one failing node does not stop the loop in the caller.
            new RemoteActivityHelper(this, Executors.newSingleThreadExecutor())
                    .startRemoteActivity(intent, nodeName);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Check for a valid file for later use (e.g. for upload or from menu)
    boolean checkForValidFile() {
        // "" and "No file available" both mean no activity has been recorded yet. Every menu
        // action that reads the data file checks this first and stops if it fails.
        if (fileName.equals("") || fileName.equals("No file available")) {
            Toast.makeText(MainActivity.this, "Not available until you have recorded an activity", 2000).show();
            return false;
        }
        else return true;
    }

    // Inflate the main menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        MenuCompat.setGroupDividerEnabled(menu,true);
        // The menu is kept in myMenu so its entries can be changed after inflation.
        myMenu = menu;
        updateStravaMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_insert_data) {
            if (!checkForValidFile()) return true;
            showGFitGoingAwayMessage(0);
            return true;
        }

        if (id == R.id.action_edit_data) {
            if (!checkForValidFile()) return true;
            showGFitGoingAwayMessage(1);
            return true;
        }

        if (id == R.id.action_delete_data) {
            if (!checkForValidFile()) return true;
            showGFitGoingAwayMessage(2);
            return true;
        }

        if (id == R.id.action_connect_with_Strava) {
            if (!checkForValidFile()) return true;
            readAndInsertStrava(true);
            return true;
        }

        if (id == R.id.action_insert_strava) {
            if (!checkForValidFile()) return true;
            readAndInsertStrava(true);
            return true;
        }

        if (id == R.id.action_view_on_strava) {
            Intent intent = new Intent();
            // The Strava app is opened by explicit component. If it is not installed,
            // startActivity throws ActivityNotFoundException and a hint is shown instead.
            intent.setComponent(new ComponentName("com.strava", "com.strava.SplashActivity"));
            try {
                startActivity(intent);
                Toast.makeText(MainActivity.this, "Opening the Strava app to view data", 2000).show();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "Please install the Strava app to view data", 2000).show();
            }
            return true;
        }

        if (id == R.id.action_delete_strava) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.strava", "com.strava.SplashActivity"));
            try {
                startActivity(intent);
                Toast.makeText(MainActivity.this, "Opening the Strava app to delete data", 2000).show();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "Please install the Strava app to delete data", 2000).show();
            }
            return true;
        }

        if (id == R.id.action_reset_strava) {
            if (!checkForValidFile()) return true;
            // Only the in-memory tokens are cleared here; they are persisted by putPreferences on
            // the next pause.
            stravaAccessToken = "";
            stravaRefreshToken = "";
            stravaExpiresAt = 0;
            Toast.makeText(MainActivity.this, "Strava access token has been reset\nPlease use 'Add session to Strava' option", 2000).show();
            return true;
        }

        if (id == R.id.action_insert_garmin) {
            if (!checkForValidFile()) return true;
            readAndInsertGarmin();
            return true;
        }

        if (id == R.id.action_delete_garmin) {
            Toast.makeText(MainActivity.this, "Please go to the Garmin website to delete data", 2000).show();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.garmin.com/modern/activities"));
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_insert_health_connect) {
            if (!checkForValidFile()) return true;
            addSessionToHealthConnect();
            return true;
        }

        if (id == R.id.action_delete_health_connect) {
            Toast.makeText(MainActivity.this, "Please go to the Health Connect app to delete data", 2000).show();
            // getLaunchIntentForPackage returns null when the Health Connect app is not installed,
            // in which case only the toast is shown.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.healthdata");
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }

        if (id == R.id.action_get_health_connect_permissions) {
            getHealthConnectPermissions();
            return true;
        }

        if (id == R.id.action_write_tcx_file) {
            if (!checkForValidFile()) return true;
            writeTcxFile(true,false,false);
            return true;
        }

        if (id == R.id.action_write_gpx_file) {
            if (!checkForValidFile()) return true;
            writeGpxFile();
            return true;
        }

        if (id == R.id.action_write_csv_file) {
            if (!checkForValidFile()) return true;
            writeCsvFile();
            return true;
        }

        if (id == R.id.action_manage_data_files) {
            manageDataFiles();
            return true;
        }

        if (id == R.id.action_options) {
            getOptions();
            return true;
        }

        if (id == R.id.action_pair_chest_strap) {
            showBluetoothLeDevices();
            return true;
        }

        if (id == R.id.action_help) {
            showHelp();
            return true;
        }

        if (id == R.id.action_clear_screen) {
            textView.setText("");
            return true;
        }

        if (id == R.id.action_about) {
            Toast.makeText(this, "Wear Logger version 1.72\n(c) Alex Sample & Sampleworks 2020-2024\nalex@sampleworks.example", 2000).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Async task for sending data via post to Strava using okhttp
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        File file;
        boolean success = true;
        String errorString = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The temp upload file name comes from the part of fileName before its first dot. For
            // example, "walk.tcx" becomes "walk_temp.tcx" in the app's external files directory,
            // so fileName must contain a dot.
            file = new File(getExternalFilesDir(null), fileName.substring(0, fileName.indexOf(".")) + "_temp.tcx");
            String stravaType;
            // Order matters here. The biking check sets "workout" as the fallback for every other
            // type, and the later checks override it. "hiking" must match exactly, while the
            // others match by prefix.
            if (activityType.startsWith("biking")) stravaType = "ride";
            else stravaType = "workout";
            if (activityType.startsWith("running")) stravaType = "run";
            if (activityType.equals("hiking")) stravaType = "hike";
            if (activityType.startsWith("walking")) stravaType = "walk";

            OkHttpClient client = new OkHttpClient();
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file))
                    .addFormDataPart("activity_type", stravaType)
                    .addFormDataPart("name", activityName)
                    .addFormDataPart("data_type", "tcx")
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Authorization", "Bearer " + stravaAccessToken)
                    .url("https://www.strava.com/api/v3/uploads")
                    .post(requestBody)
                    .build();

            try {
                // Only an IOException sets success to false; the response itself is not read.
                client.newCall(request).execute();
            } catch (IOException e) {
                errorString = e.toString();
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The access token and its expiry are cleared after every upload, whatever the result,
            // while the refresh token is kept. The next upload therefore starts without a usable
            // access token. They are committed at once rather than left for putPreferences in
            // onPause.
            stravaAccessToken = "";
            stravaExpiresAt = 0;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            editor.putString("stravaAccessToken", stravaAccessToken);
            editor.putLong("stravaExpiresAt", stravaExpiresAt);
            editor.putString("stravaRefreshToken", stravaRefreshToken);
            editor.commit();
            // onPostExecute runs on the UI thread, so the text view and toasts can be updated
            // here.
            if (success) {
                textView.append("Data upload was successful!\n");
                Toast.makeText(MainActivity.this, "Successfully added to Strava!", 2000).show();
            } else
                Toast.makeText(MainActivity.this, "Error: " + errorString, 2000).show();
            // The temp file is deleted three seconds after the result is shown; onTick has nothing
            // to do.
            new CountDownTimer(3000, 3000) {
                public void onFinish() {
                    file.delete();
                }

                public void onTick(long millisUntilFinished) {
                }
            }.start();
        }
    }


}
