/*
 * Reads activity logs stored as binary files in the app's external files folder, shows a summary,
 * exports them as TCX, GPX or CSV, and uploads them to Google Fit, Strava, Garmin Connect or
 * Health Connect. getPreferences loads every setting from the default SharedPreferences into
 * fields, the options screen edits those fields, and putPreferences and writeSettingsToWatch save
 * them and push them to the watch over the Wearable data layer. Every export or upload first calls
 * getStoredData, which refills loggedData and the derived totals that the writers then read, so it
 * must run before them. Screens are swapped with setContentView on this one activity, and
 * updateMainView rebuilds the main screen and its listeners each time. At start the activity also
 * checks which connected watches advertise the companion capability and opens the store listing on
 * the others.
 */
package org.telbenor.wearlogger;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuCompat;
import androidx.wear.remote.interactions.RemoteActivityHelper;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/*
 * Main screen of the phone app: data file and activity type selection,
 * notification permission request and Bluetooth LE device scanning callback.
 */
public class MainActivity extends AppCompatActivity  implements CapabilityClient.OnCapabilityChangedListener {

    /**
     * Compared with savedVersion in onCreate to decide whether to show the release notes. The
     * notes screen's Done button copies this into savedVersion, and putPreferences stores it.
     */
    final String version = "1.72";
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Delay after which the runnable posted by scanLeDevice stops a Bluetooth LE scan that was
     * started.
     */
    private static final long SCAN_PERIOD = 10000; // 10 seconds.
    /**
     * Identifies the Google sign-in result in onActivityResult. Request codes 1 and 2 reach that
     * method's last branch, which only reports a result other than RESULT_OK.
     */
    private static final int RC_SIGN_IN = 3;
    private static final int REQUEST_OAUTH_REQUEST_CODE_1 = 1;
    private static final int REQUEST_OAUTH_REQUEST_CODE_2 = 2;
    CapabilityClient capabilityClient;
    NodeClient nodeClient;
    /**
     * Capability name looked up by checkIfWatchesHaveApp and watched by the listener registered in
     * onResume. Nodes that declare it are taken to have the app installed.
     */
    String CAPABILITY_WEAR_APP = "verify_remote_wear_app";
    /**
     * Store listing that launchPlayStoreOnRemoteDevice opens on each watch that lacks the
     * capability.
     */
    String ANDROID_MARKET_APP_URI = "market://details?id=org.telbenor.wearlogger";
    /**
     * Nodes that report the app capability. openPlayStoreOnWearDevicesWithoutApp compares their
     * ids against allConnectedNodes, which findAllWearDevices fills asynchronously.
     */
    Set<Node> wearNodesWithApp;
    List<Node> allConnectedNodes;

    /**
     * The button's text also serves as the scan state: "Scan" means idle and "Stop" means a scan
     * is running. The click listener branches on that text.
     */
    Button scanButton; // used for scan, stop
    final String TAG = "Wear Logger";
    SharedPreferences preferences; // reference to shared preferences
    /**
     * Channel ids registered by createNotificationChannels. Upload notifications from insertData
     * are posted on CHANNEL_ID_GFIT.
     */
    String CHANNEL_ID="102";
    String CHANNEL_ID_GFIT="103";
    /**
     * File name relative to the external files folder. The placeholders "", "No file available"
     * and "No data file to show" mean that no file is chosen, and checkForValidFile rejects all
     * three.
     */
    String fileName = "";  //selected data file

    TextView textView;

    Spinner spinnerFileName;
    String savedVersion;
    LinearLayout buttonLayout;

    EditText editTextActivityName; // for user to enter an activity name
    /**
     * Name typed on the main screen. It is read back from editTextActivityName before the main
     * screen is replaced and when settings are saved.
     */
    String activityName=""; // Activity name entered by the user
    Spinner spinnerActivityType;
    /**
     * Current activity type. lastActivity1 and lastActivity2 hold the two types used before it,
     * newest first, and the spinner lists them above the full list.
     */
    String activityType="running";
    String lastActivity1="";
    String lastActivity2="";
    /**
     * Column of displayOptions that the display list is showing at the moment: 0 for top, 1 for
     * middle, 2 for bottom. The list's checks are saved back into this column before another
     * column is loaded.
     */
    int previouslySelectedDisplay=0;
    boolean isMetric = true; // use metric units if true, imperial units if false
    boolean useAmbient=false; // use ambient screen display
    boolean useWakeLock=false; // Stop watch from entering sleep if true
    boolean useGps=true; // use GPS if true, no GPS if false
    boolean useHeartRateMonitor=true; // Use heart rate monitor if true
    /**
     * Set by getStoredData from the file header or from the file extension. They decide which
     * fields each record holds and which data sets are uploaded.
     */
    boolean gpsPresent=true;
    boolean cadencePresent = false;
    boolean heartRatePresent=true;
    /**
     * Ranges accepted from the options screen: 1 to 60 seconds for both sampling rates, 1 to 600
     * for pace smoothing. Values outside a range leave the old value in place.
     */
    int samplingRateInSeconds=2; // GPS sampling interval
    int nonGpsSamplingRateInSeconds = 10; // non GPS sampling interval
    boolean discardIfDistanceLessThanAccuracy = true; // Don't record if the determined distance is less than accuracy
    float lapDistance = 1.0f;
    int vibrationLength = 1000;
    int paceSmoothingInSeconds = 20; // used for pace smoothing on the watch
    int currentAge = 30;
    int currentHeight = 178;
    /**
     * getStoredData multiplies this by 0.6 for the running stride and by 0.414 for the walking
     * stride. The default 1.78 gives 1.068 and 0.7369, which match the stride defaults below.
     */
    float currentHeightInMetres = 1.78f; // used with stride length for GFit distance runs
    /**
     * Loaded from preferences and sent to the watch with the other settings. The options screen
     * does not edit it.
     */
    int minimumDataPoints = 5;
    /**
     * LogDataPoint records in file order, including those not marked as included. getStoredData
     * replaces the Vector on every call.
     */
    Vector loggedData; // the logged data points
    int overallStepCount=0; // shown when editing Google Fit data
    /**
     * Count of records whose isIncluded flag is set. insertFitnessData uses it to thin the upload
     * and to find the last included point.
     */
    int includedLogSize = 0;
    double overallDistance = 0; // shown when editing Google Fit data
    /**
     * A value above zero overrides the computed distance, step count or heart points for the next
     * Google Fit insert, after which insertFitnessData resets it to 0.
     */
    double editedGoogleFitOverallDistance=0; // for editing Google Fit
    int editedGoogleFitOverallStepCount=0; // for editing Google Fit
    int editedGoogleFitHeartPoints=0; // for editing Google Fit
    /**
     * stravaExpiresAt is in seconds since the epoch and is compared with
     * System.currentTimeMillis()/1000. A value of 0 or an empty token makes readAndInsertStrava
     * fetch a new access token.
     */
    String stravaAccessToken="";
    String stravaRefreshToken="";
    long stravaExpiresAt=0;
    boolean autoUploadToGoogleFit = false;
    boolean autoUploadToStrava = false;
    boolean autoUploadToHealthConnect = false;
    boolean isUsingBike = false; // use GFit bike if true, run if false
    boolean isRunning = true;
    boolean useAutoPause=false; // use auto pause feature if true
    boolean autoStartOnFirstFix=false; // use auto start on first gps fix after app starts
    int autoPauseTimeInSeconds=10; // wait time for starting or stopping autoPause
    float autoPauseSpeedInKilometresPerHour = 3; // speed for starting or stopping autoPause
    /**
     * Current stride. getStoredData sets it to the running or walking value below, refines it from
     * GPS distance over pedometer steps, and then stores the result back into that value.
     */
    float strideLengthInMetres = 1.068f; // used with height for GFit distance runs
    float walkingStrideLengthInMetres = 0.7369f;
    float runningStrideLengthInMetres = 1.068f;
    /**
     * Floor used to replace a measured stride more than 10% below it. Both are derived from height
     * in getStoredData.
     */
    float averageStrideLengthForRunning = 1.068f; //in metres, average stride length for running, used as override to avoid weird stride lengths
    float averageStrideLengthForWalking = 0.7369f; //in metres, average stride length for walking, used as override to avoid weird stride lengths
    /**
     * Computed by getStoredData as one point per whole minute of moderate heart rate plus two per
     * whole minute of vigorous heart rate.
     */
    float heartPoints = 0; //amount of heart points earnt whilst doing this session
    boolean show24HourClock = false;
    boolean estimateStepsFromDistance = false;
    boolean autoLockScreen = false; // automatically lock watch screen if auto pause occurs
    boolean isDebugMode = false;
    boolean isDebugModePresent = false;
    boolean vibrateOnLap = false; // vibrate when a lap occurs
    boolean speakLapTime = false; // use text to speech on lap
    boolean hasNotificationRequestBeenShown =false;
    /**
     * The first tap on Delete only sets this. The second tap deletes and clears it, and Cancel
     * also clears it.
     */
    boolean hasDeleteMessageBeenShown = false; // delete selected file: tap twice to prevent accidental deletions
    boolean useChestStrapHRM=false; // use external HR monitor
    boolean useGnssFullTracking=false; // Greater accuracy gps location at faster battery drain
    int accuracyFilterInMetres=100;
    /**
     * Incremented before each post, so every upload notification gets a new id and does not
     * replace the previous one.
     */
    int notificationId=0;
    Uri uri;
    /**
     * Set in onCreateOptionsMenu. updateStravaMenu needs it to find the Strava connect item.
     */
    Menu myMenu;

    /**
     * Sized [11][3] by getPreferences. The row is the display item, in the order of the list built
     * in getOptions, and the column is the screen position. Stored under keys "dis" + row +
     * column.
     */
    boolean[][] displayOptions; // Used for the setup of the data display on the ambient and recording activities
    /**
     * Times of the first and last included records. insertFitnessData sets them, and insertData
     * reads them for the session, so insertFitnessData must run first.
     */
    long firstStartTime;
    long lastEndTime;

    /**
     * Built by insertFitnessData and added to the session request by insertData. Only the data
     * sets whose streams are present in the file are created.
     */
    DataSet activitySegmentDataSet;
    DataSet cadenceDataSet;
    DataSet distanceDataSet;
    DataSet heartPointDataSet;
    DataSet heartRateDataSet;
    DataSet locationDataSet;
    DataSet stepCountDataSet;

    BluetoothAdapter mBluetoothAdapter; // Adapter for bluetooth LE devices
    boolean mScanning; // true during a BLE device scan
    Handler mHandler; // stops the scan after 10 seconds
    ListView devicesListView; // used during BLE scans
    /**
     * Names and addresses are appended together, so an index in the list view matches the same
     * index in deviceAddressArrayList.
     */
    ArrayList<String> deviceNameArrayList; // to hold device names for adapter
    ArrayAdapter<String> devicesArrayAdapter; // for supporting the ListView
    ArrayList<String> deviceAddressArrayList; // to hold device addresses for adapter
    /**
     * Chosen heart rate monitor address. It is saved to preferences and sent to the watch, and an
     * empty value makes choosing the chest strap option show a pairing reminder.
     */
    String mDeviceAddress = ""; // address of the selected BLE heart rate monitor
    /**
     * Stored modulo 10. showGFitGoingAwayMessage shows its notice only when the value is 0.
     */
    int gFitGoingAwayCounter;
    /**
     * Name of the file picked for copying. It is kept here because the save location comes back
     * later in onActivityResult.
     */
    String copiedFile; // File to be copied using manage files screen
    private static final int SAVE_FILE_CODE = 81;
    private static final int BT_PERMISSIONS_GRANTED_CODE = 1;
    private static final int POST_NOTIFICATIONS_PERMISSIONS_GRANTED_CODE = 0;


    /*
    * Initialisation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // getPreferences runs before updateMainView because the main screen's spinners are built
        // from fileName, activityType and the two recent types.
        super.onCreate(savedInstanceState);

        getPreferences();  //retrieve saved preferences
        updateMainView();

        // Any data URI the activity was started with is treated as a Strava authorisation reply
        // and searched for its code.
        uri = getIntent().getData();
        if (uri != null) {
            processStravaLogin();
        }

        // An empty or older savedVersion replaces the main screen with the release notes. Their
        // Done button returns to the main screen.
        if (!version.equals(savedVersion)) {
            showNewVersionMessage();
        }

        askForNotificationPermissionIfNeeded();

        // Both clients must be set before findAllWearDevices runs, because its completion callback
        // calls checkIfWatchesHaveApp, which uses capabilityClient.
        capabilityClient = Wearable.getCapabilityClient(this);
        nodeClient = Wearable.getNodeClient(this);  // Obtain node API handle
        findAllWearDevices();
   }

    /**
     * Explains why notifications are wanted before the system prompt appears. Only Confirm stores
     * the flag, so Skip lets the dialog return on the next launch, while Confirm leads to the
     * system request once.
     */
    void askForNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission from API 33 (Tiramisu) onward. On earlier
        // versions nothing is asked.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        hasNotificationRequestBeenShown = preferences.getBoolean("hasNotificationRequestBeenShown", false);
        if(hasNotificationRequestBeenShown) return;
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Receive notifications?");
        builder.setMessage("\nThis app can send a notification showing the number of data points recorded when activities are received from your watch. Tap 'Confirm' if you are OK with this.\n");
        builder.setNeutralButton("Skip", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                hasNotificationRequestBeenShown=true;
                preferencesEditor.putBoolean("hasNotificationRequestBeenShown", true);
                preferencesEditor.commit();
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_PERMISSIONS_GRANTED_CODE);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // getButton returns the dialog's buttons only after show() has built them, so the colours
        // are set after the dialog is shown.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.GREEN);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN);
        }
    }

    /**
     * Inflates the main layout again and rebinds every view field and listener, because each
     * secondary screen replaces the content view. The file spinner lists data files newest name
     * first, and the activity spinner lists the current and recent types above the full list.
     */
    void updateMainView(){
        setContentView(R.layout.activity_main);
        spinnerFileName = findViewById(R.id.spinnerFileName);
        // listFiles returns null if the folder cannot be read, and the null check covers that
        // case. Only the four log extensions are listed, so exports such as .tcx or .csv do not
        // appear.
        File[] files = new File(this.getExternalFilesDir(null), "/").listFiles();
        ArrayList<String> dirContents = new ArrayList<String>();
        if (files != null && files.length > 0) {
            for (int i=0; i < files.length; i++) {
                String outFileStr = files[i].toString();
                if (outFileStr.endsWith(".dat") || outFileStr.endsWith(".wld") || outFileStr.endsWith(".wlx") || outFileStr.endsWith(".wldx")) {
                    dirContents.add(files[i].toString().substring(files[i].toString().lastIndexOf("/") + 1));
                }
            }
            // Sorts in descending order without regard to case, e.g. "b.wld" before "a.wld", so
            // names that start with a timestamp show the newest first.
            Collections.sort(dirContents, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s2.compareToIgnoreCase(s1);
                }
            });
        }
        // Keeps the spinner from being empty. checkForValidFile rejects this placeholder if it
        // becomes fileName.
        if (dirContents.isEmpty()) {
            dirContents.add("No data file to show");
        }
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line_18sp, dirContents);
        spinnerFileName.setAdapter(spinnerArrayAdapter);
        // If the saved name is not in the list, the selection stays at position 0. A Spinner
        // reports its initial selection once it is laid out, so the listener below then sets
        // fileName to the first entry.
        for (int i=0; i<dirContents.size(); i++) {  //find the previously selected one
            if (fileName.equals(dirContents.get(i)))
                spinnerFileName.setSelection(i);
        }
        spinnerFileName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fileName = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        editTextActivityName = findViewById(R.id.editTextActivityName);
        editTextActivityName.setText(activityName);

        // Worked example: type "walking", recent "running" and "biking" gives walking, running,
        // biking, the divider, then the full list. A recent entry equal to the current type, or a
        // second entry equal to the first, is blanked and left out.
        spinnerActivityType = findViewById(R.id.spinnerActivityType);
        ArrayList<String> activityTypeList = new ArrayList<String>();
        if (!activityType.equals("")) {
            activityTypeList.add(activityType);
        }
        if (lastActivity1.equals(activityType)) {
            lastActivity1 = "";
        } else {
            activityTypeList.add(lastActivity1);
        }
        if (lastActivity2.equals(activityType) || lastActivity2.equals(lastActivity1)) {
            lastActivity2 = "";
        } else {
            activityTypeList.add(lastActivity2);
        }
        activityTypeList.add("---------------");
        activityTypeList.add("aerobics");
        activityTypeList.add("badminton");
        activityTypeList.add("baseball");
        activityTypeList.add("basketball");
        activityTypeList.add("biking");
        activityTypeList.add("biking.mountain");
        activityTypeList.add("biking.road");
        activityTypeList.add("boxing");
        activityTypeList.add("calisthenics");
        activityTypeList.add("circuit_training");
        activityTypeList.add("crossfit");
        activityTypeList.add("dancing");
        activityTypeList.add("elliptical");
        activityTypeList.add("fencing");
        activityTypeList.add("football.american");
        activityTypeList.add("football.australian");
        activityTypeList.add("football.soccer");
        activityTypeList.add("golf");
        activityTypeList.add("gymnastics");
        activityTypeList.add("handball");
        activityTypeList.add("interval_training.high_intensity");
        activityTypeList.add("hiking");
        activityTypeList.add("hockey");
        activityTypeList.add("ice_skating");
        activityTypeList.add("interval_training");
        activityTypeList.add("kayaking");
        activityTypeList.add("kickboxing");
        activityTypeList.add("kitesurfing");
        activityTypeList.add("martial_arts");
        activityTypeList.add("other");
        activityTypeList.add("pilates");
        activityTypeList.add("racquetball");
        activityTypeList.add("rock_climbing");
        activityTypeList.add("rowing");
        activityTypeList.add("running");
        activityTypeList.add("running.jogging");
        activityTypeList.add("sailing");
        activityTypeList.add("skateboarding");
        activityTypeList.add("skating");
        activityTypeList.add("skiing");
        activityTypeList.add("squash");
        activityTypeList.add("standup_paddleboarding");
        activityTypeList.add("swimming");
        activityTypeList.add("table_tennis");
        activityTypeList.add("tennis");
        activityTypeList.add("volleyball");
        activityTypeList.add("walking");
        activityTypeList.add("walking.fitness");
        activityTypeList.add("windsurfing");
        final ArrayAdapter<String> activityTypeArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line_18sp,activityTypeList);
        spinnerActivityType.setAdapter(activityTypeArrayAdapter);
        // Stops at the first match, which is index 0 whenever activityType is not empty, even
        // though the same type also appears further down the full list.
        for (int i=0; i<activityTypeList.size(); i++) {  //find the previously selected one
            if (activityType.equals(activityTypeList.get(i))) {
                spinnerActivityType.setSelection(i);
                break;
            }
        }
        spinnerActivityType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The divider is no activity type: the current type stays chosen.
                if (parent.getItemAtPosition(position).equals("---------------")) {
                    parent.setSelection(0);
                    return;
                }
                // Kept so that the recent list can be shuffled after activityType changes.
                String previousType=activityType;
                activityType = (String) parent.getItemAtPosition(position);
                // is it biking or running?
                if (activityType.startsWith("biking")) {
                    isUsingBike = true;
                }
                else {
                    isUsingBike = false;
                }
                // Only "running" and "running.jogging" use the running stride. Every other type,
                // biking included, uses the walking stride and counts as not running.
                if (activityType.startsWith("running")) {
                    strideLengthInMetres = runningStrideLengthInMetres;
                    isRunning = true;
                }
                else {
                    strideLengthInMetres = walkingStrideLengthInMetres;
                    isRunning = false;
                }
                // The spinner's first callback reselects the current type, so nothing is reordered
                // or saved until the user actually picks a different type.
                if(!activityType.equals(previousType)) {
                    // reorder the last 2 activity types array
                    if(activityType.equals(lastActivity1) || activityType.equals(lastActivity2)) {  //was in list
                        if(activityType.equals(lastActivity1)) {
                            lastActivity1 = previousType;
                        }
                        else if(activityType.equals(lastActivity2)){
                            lastActivity2 = lastActivity1;
                            lastActivity1 = previousType;
                        }
                    }
                    else {
                        lastActivity2 = lastActivity1;
                        lastActivity1 = previousType;
                    }
                    // Persists the three values the watch needs right away and sends them with
                    // writeSettingsToWatch. The type and the recent list themselves are saved by
                    // putPreferences in onPause.
                    SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    preferencesEditor.putBoolean("isUsingBike", isUsingBike);
                    preferencesEditor.putBoolean("isRunning", isRunning);
                    preferencesEditor.putFloat("strideLengthInMetres", strideLengthInMetres);
                    preferencesEditor.commit();
                    writeSettingsToWatch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Log output area on the main screen. getStoredData and the upload callbacks append to it.
        textView = findViewById(R.id.textview);
    }

    /**
     * Called for each advertisement received during a scan. The work is moved to the UI thread
     * because the adapter and list view may only be changed there.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String deviceName = device.getName();
                            if ((deviceName == null) || (deviceName.equals(""))) {
                                deviceName = "Unknown";
                            }
                            // Devices are deduplicated by name, so only the first device with a
                            // given name is listed, and this includes the first unnamed one shown
                            // as "Unknown". Names and addresses are appended together to keep
                            // their indexes aligned.
                            if (!deviceNameArrayList.contains(deviceName)) {
                                deviceNameArrayList.add(deviceName);
                                devicesArrayAdapter.add(deviceName);
                                devicesArrayAdapter.notifyDataSetChanged();
                                deviceAddressArrayList.add(device.getAddress());
                                // Grows the list view to the height of all its rows each time a
                                // device is added.
                                expandListViewHeight(devicesListView);
                            }

                        }

                    });
                }
            };


    /**
     * Takes the authorisation code out of the returned URI, exchanges it at the token endpoint
     * with a POST, and reads the fields out of the JSON reply by string offsets instead of parsing
     * it. Nothing happens if the URI lacks "code=" or "&scope=".
     */
    public void processStravaLogin() {
        String s=uri.toString();
        int startPos, endPos;
        startPos=s.indexOf("code=");
        endPos=s.indexOf("&scope=");
        if (startPos>=0 && endPos>=0) {
            // Skips the 5 characters of "code=". For "...&code=abc123&scope=read" the code is
            // "abc123".
            startPos+=5;
            String stravaCode=s.substring(startPos, endPos);
            // Volley delivers the response on the main thread, so the listeners can set fields and
            // show toasts directly.
            RequestQueue queue = Volley.newRequestQueue(this);
            String url ="https://www.strava.com/api/v3/oauth/token?client_id=YOUR_STRAVA_CLIENT_ID&client_secret="+
                "YOUR_STRAVA_CLIENT_SECRET"+"&code="+stravaCode+
                "&grant_type=authorization_code";

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The value starts 12 characters after "expires_at", past the key's 10
                        // characters and the quote and colon, and ends 2 before "expires_in",
                        // before the comma and quote. For "expires_at":12345,"expires_in" this
                        // gives 12345. The reply must list expires_at directly before expires_in.
                        int myPos1, myPos2;
                        myPos1=response.indexOf("expires_at");
                        myPos2=response.indexOf("expires_in");
                        if (myPos1>=0 && myPos2>=0) {
                            try {
                                stravaExpiresAt = Integer.parseInt(response.substring(myPos1+12, myPos2-2));
                            } catch (NumberFormatException e){
                                stravaExpiresAt=0;
                            }
                        }
                        // The value starts 16 characters after "refresh_token", past the key's 13
                        // characters and the three characters quote, colon and quote. It ends 3
                        // before "access_token", before the quote, comma and quote. The reply must
                        // list refresh_token directly before access_token.
                        myPos1=response.indexOf("refresh_token");
                        myPos2=response.indexOf("access_token");
                        if (myPos1>=0 && myPos2>=0) {
                            stravaRefreshToken = response.substring(myPos1+16, myPos2-3);
                        }
                        // Uses the same offsets with the key's 12 characters, 15 in all. The value
                        // runs up to "athlete", so access_token must come directly before athlete
                        // in the reply.
                        myPos1=response.indexOf("access_token");
                        myPos2=response.indexOf("athlete");
                        if (myPos1>=0 && myPos2>=0) {
                            stravaAccessToken = response.substring(myPos1+15, myPos2-3);
                        }
                        // commit writes synchronously, so the tokens are on disk before the
                        // listener returns.
                        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putString("stravaAccessToken", stravaAccessToken);
                        editor.putLong("stravaExpiresAt", stravaExpiresAt);
                        editor.putString("stravaRefreshToken", stravaRefreshToken);
                        editor.commit();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this,"Error: "+error.toString(),Toast.LENGTH_LONG).show();
                    }
                });

            queue.add(stringRequest);

        }
    }

    //if some connected wear devices do not have the Wear Logger application installed,
    //the Play Store is opened on those devices
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Fewer nodes with the capability than connected nodes means that at least one watch lacks
        // the app. allConnectedNodes comes from the asynchronous call in findAllWearDevices.
        wearNodesWithApp = capabilityInfo.getNodes();
        if (wearNodesWithApp.size()<allConnectedNodes.size()) {
            openPlayStoreOnWearDevicesWithoutApp();
        }
    }

    /**
     * Decodes fileName into loggedData and sets the presence flags, includedLogSize,
     * overallDistance, overallStepCount, heartPoints and the refined stride. Returns false for a
     * missing file or a read error. show_messages writes progress and a summary to textView. Every
     * writer and uploader calls this first.
     */
    boolean getStoredData(boolean show_messages) {
        // Resets the stride to the saved value for the type and recomputes the height-based
        // average. For example, 1.78 m gives 1.068 m running and 0.7369 m walking.
        if (activityType.startsWith("running")) {
            isRunning=true;
            strideLengthInMetres=runningStrideLengthInMetres;
            averageStrideLengthForRunning=currentHeightInMetres*0.6f;
        } else {
            isRunning=false;
            strideLengthInMetres=walkingStrideLengthInMetres;
            averageStrideLengthForWalking=currentHeightInMetres*0.414f;
        }
        // Heart rate zones from age. Age 30 gives 220 - 30 = 190, so moderate starts at 95 bpm and
        // vigorous at 133 bpm.
        int moderateMinHeartRate=(int) Math.round((220-currentAge)*0.5);
        int vigorousMinHeartRate=(int) Math.round((220-currentAge)*0.7);
        long moderateTimeInMillis=0;
        long vigorousTimeInMillis=0;
        loggedData=new Vector();
        overallStepCount=0;
        // When show_messages is false the existence check is skipped. A missing file then makes
        // FileInputStream throw FileNotFoundException, which the IOException handler turns into a
        // false return.
        File myFile=new File(getExternalFilesDir(null), fileName);
        if (show_messages) {
            textView.setText("");
            if (!myFile.exists()) {
                textView.append("File doesn't exist\n");
                Toast.makeText(this, "Please choose a valid data file", Toast.LENGTH_LONG).show();
                return false;
            } else {
                textView.append("File exists\n");
            }
        }
        Date myDate=new Date();
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
        long lastTimestamp=0;
        try {
            int i, n;
            // DataInputStream reads fixed-width big-endian values without markers, so the reads
            // below must follow the writer's field order exactly. One field out of place shifts
            // every later value.
            DataInputStream dis=new DataInputStream(new FileInputStream(myFile));
            //only .wldx files start with a flag telling whether debug information is present
            if (fileName.endsWith(".wldx")) {
                isDebugModePresent=dis.readBoolean();
            } else {
                isDebugModePresent=false;
            }
            // Three presence flags follow. A total pedometer step count is stored after them only
            // when cadence is present.
            if (fileName.endsWith(".wld")||fileName.endsWith(".wlx")||fileName.endsWith(".wldx")) {
                gpsPresent=dis.readBoolean();
                heartRatePresent=dis.readBoolean();
                cadencePresent=dis.readBoolean();
                if (cadencePresent) {
                    overallStepCount=dis.readInt();
                }
            } else { //other formats always have GPS and heart rate, but no cadence
                gpsPresent=true;
                heartRatePresent=true;
                cadencePresent=false;
            }
            // Record count. Each record holds, in order: latitude, longitude and altitude floats
            // if GPS is present, an accuracy float in .wldx, bpm, cadence and (in .wlx and .wldx)
            // the running step total, the debug fields, and finally the time in milliseconds.
            n=dis.readInt();
            LogDataPoint ldp;
            double totalDistance=0, lastLatitude=0;
            float lastLongitude=0;
            int lastSteps=0;
            // Counts only included records. insertFitnessData uses it to thin the upload and to
            // spot the last included point.
            includedLogSize=0; //size of log in datapoints, counting only the datapoints flagged as included
            for (i=0; i<n; i++) {
                ldp=new LogDataPoint();
                if (gpsPresent) {
                    ldp.latitude=dis.readFloat();
                    ldp.longitude=dis.readFloat();
                    ldp.altitude=dis.readFloat();
                    if (fileName.endsWith(".wldx")) {
                        ldp.accuracy = dis.readFloat();
                    }
                }
                if (heartRatePresent) ldp.bpm=dis.readInt();
                if (cadencePresent) {
                    ldp.cadence=dis.readInt();
                    if (fileName.endsWith(".wlx")||fileName.endsWith(".wldx")) { //only these formats store an entire step count
                        ldp.steps=dis.readInt();
                    }
                }
                if (isDebugModePresent) {
                    ldp.satellitesInFix=dis.readInt();
                    ldp.isIncluded=dis.readBoolean();
                    ldp.isFilter1=dis.readBoolean();
                    ldp.isFilter2=dis.readBoolean();
                    ldp.isPaused=dis.readBoolean();
                    ldp.isAutoPaused=dis.readBoolean();
                }
                ldp.time=dis.readLong();
                myDate.setTime(ldp.time);
                loggedData.addElement(ldp);
                // Shows the first 10 and the last 10 records, with a "......" marker between them
                // when n exceeds 20. For n = 25, records 0 to 9 and 15 to 24 appear. For n of 20
                // or less, every record appears.
                if (show_messages && ((i<10)||(i>=n-10))) {
                    textView.append(sdf.format(myDate)+", lon="+ldp.longitude+", lat="+ldp.latitude+", ele="+ldp.altitude+", bpm="+ldp.bpm+"\n");
                }
                if (show_messages && i==10 && n>20) {
                    textView.append("......\n......\n");
                }
                // Only included records add to heart points and distance. Others are kept in
                // loggedData for the debug CSV.
                if (ldp.isIncluded) {
                    //get any heart points, if heart rate is required and data collections from new or previous loop are valid
                    if (includedLogSize>0) {
                        if (heartRatePresent) {
                            // Gaps of a minute or more are not counted toward either zone. For
                            // example, at age 30 a reading of 120 bpm two seconds after the
                            // previous one adds 2000 ms of moderate time. The two zone tests
                            // cannot both hold.
                            if (ldp.bpm >= moderateMinHeartRate && ldp.bpm < vigorousMinHeartRate && ldp.time - lastTimestamp < 60000L) {
                                moderateTimeInMillis += ldp.time - lastTimestamp;
                            }
                            if (ldp.bpm >= vigorousMinHeartRate && ldp.time - lastTimestamp < 60000L) {
                                vigorousTimeInMillis += ldp.time - lastTimestamp;
                            }
                        }
                        //get current distance, as long as data collections from new or previous loop are valid
                        if ((Math.abs(ldp.latitude) < 0.001 && Math.abs(ldp.longitude) < 0.001) ||
                            (Math.abs(lastLatitude) < 0.001 && Math.abs(lastLongitude) < 0.001)) {
                            //if there are no GPS coordinates for the current location or the last location, use the step count to
                            //estimate the new distance
                            totalDistance+=(ldp.steps-lastSteps)*strideLengthInMetres;
                        } else {
                            totalDistance+=haversineDistance(lastLatitude, lastLongitude, ldp.latitude, ldp.longitude);
                            // ldp.steps is a running total, so this is the distance so far divided
                            // by the steps so far. For example, 1200 m after 1000 steps gives 1.2
                            // m.
                            if (ldp.steps>0) {
                                strideLengthInMetres=(float)totalDistance/ldp.steps; //work out longer-term stride length
                                //if the estimated stride length is significantly lower than the expected level, substitute
                                //the average stride length - this helps to avoid false readings resulting from wild movements on
                                //the part of the user whilst wearing the watch
                                if (isRunning) {
                                    // Falls back to the average when the estimate is more than 10%
                                    // below it. With an average of 1.068 m, any estimate under
                                    // 0.9612 m is replaced. Estimates above the average are kept.
                                    if (averageStrideLengthForRunning-strideLengthInMetres>0.1f*averageStrideLengthForRunning) {
                                        strideLengthInMetres=averageStrideLengthForRunning;
                                    }
                                } else {
                                    if (averageStrideLengthForWalking-strideLengthInMetres>0.1f*averageStrideLengthForWalking) {
                                        strideLengthInMetres=averageStrideLengthForWalking;
                                    }
                                }
                            }
                        }
                    }
                    //store data from current loop in preparation for working out distances on next loop
                    lastLatitude = ldp.latitude;
                    lastLongitude = ldp.longitude;
                    lastSteps = ldp.steps;
                    lastTimestamp = ldp.time;
                    includedLogSize++;
                }

            }
            dis.close();
            // The refined stride becomes the saved stride for the type. putPreferences stores it
            // in onPause and the next read starts from it.
            if (activityType.startsWith("running")) {
                runningStrideLengthInMetres=strideLengthInMetres;
            } else {
                walkingStrideLengthInMetres=strideLengthInMetres;
            }
            //if no step count was recorded, estimate it from the distance
            if (overallStepCount==0) {
                overallStepCount = (int) Math.round(totalDistance / strideLengthInMetres);
            }
            // With no GPS distance, distance is estimated from steps times stride. For example,
            // 4000 steps at 0.7369 m give 2947.6 m.
            if (totalDistance<0.001) { //if the distance has not been determined so far, estimate it using stride length and step count
                totalDistance=overallStepCount*strideLengthInMetres;
            }
            overallDistance=totalDistance;
            // Each term uses whole minutes by integer division. 150000 ms moderate gives 2 and
            // 90000 ms vigorous gives 180000 / 60000 = 3, so 5 heart points.
            heartPoints=moderateTimeInMillis/60000L+vigorousTimeInMillis*2L/60000L;
            if (show_messages) {
                textView.append("Read: "+n+" records\n");
                NumberFormat decimalFormat= NumberFormat.getInstance();
                decimalFormat.setMaximumFractionDigits(3);
                decimalFormat.setMinimumFractionDigits(3);
                if (isMetric) {
                    textView.append("Distance = "+decimalFormat.format(overallDistance*0.001)+"km\n");
                } else {
                    // 0.621371e-3 miles per metre, so 5000 m shows as 3.107 miles.
                    textView.append("Distance = "+decimalFormat.format(overallDistance*0.621371e-3)+"miles\n");

                }
                textView.append("Step count = "+overallStepCount);
                if (cadencePresent) {
                    textView.append(" (from pedometer)\n");
                } else {
                    textView.append(" (estimated from distance)\n");
                }
                textView.append("Heart points = "+heartPoints+"\n");
            }
            return true;
        } catch (IOException ex) {
            if (show_messages) textView.append("Error: "+ex.toString());
                return false;
        }
    }

    /**
     * Opens the separate activity that asks for Health Connect permissions.
     */
    void getHealthConnectPermissions() {
        Intent intent=new Intent();
        intent.setClass(this, GetHealthConnectPermissions.class);
        startActivity(intent);
    }

    void addSessionToHealthConnect() {
        AddHealthConnectDataFragment addHealthConnectDataFragment=new AddHealthConnectDataFragment();
        // Passes the edited distance and step count as they stand. Unlike insertFitnessData, this
        // path does not reset them to 0.
        addHealthConnectDataFragment.addDataToHealthConnect(this, true, fileName, activityName, activityType, editedGoogleFitOverallDistance, editedGoogleFitOverallStepCount);
    }

    /**
     * The Garmin path needs Android 11 or later. It writes a TCX file with Garmin sport names into
     * the Download folder and then opens the import page in a browser, where the user picks that
     * file.
     */
    void readAndInsertGarmin() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Toast.makeText(this, "This option is only available on Android 11 or later", Toast.LENGTH_LONG).show();
        } else {
            // Messages are off here, but the Garmin flag still makes writeTcxFile show a toast
            // when writing fails.
            if (!writeTcxFile(false, false, true)) return;
            //now start inserting data on the Garmin Connect website
            Toast.makeText(this, "Tap 'Browse' then choose WL_GarminUpload.tcx and finally tap 'Import'", Toast.LENGTH_LONG).show();
            Intent garminConnectRedirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://connect.garmin.com/modern/import-data"));
            startActivity(garminConnectRedirect);
        }
    }

    /**
     * Hides the connect item once a refresh token exists. myMenu must already be set by
     * onCreateOptionsMenu.
     */
    void updateStravaMenu() {
        if (stravaRefreshToken.length() > 0) {
            myMenu.findItem(R.id.action_connect_with_Strava).setVisible(false);
        } else {
            myMenu.findItem(R.id.action_connect_with_Strava).setVisible(true);
        }
        invalidateOptionsMenu();
    }

    /**
     * Uses a valid access token directly. Otherwise it refreshes the token with the refresh token,
     * or, if there is no refresh token, sends the user to Strava's sign-in page. Each path that
     * has a token writes "<name>_temp.tcx" and starts StravaUploadTask.
     */
    public void readAndInsertStrava(boolean show_messages) {
        // Expiry is in seconds since the epoch, so the current time is divided by 1000 before the
        // comparison.
        if (stravaExpiresAt<=0 || stravaRefreshToken.length()<=0 || stravaAccessToken.length() <=0 ||
            stravaExpiresAt <= System.currentTimeMillis()/1000L) {
            if (stravaRefreshToken.length()==0) {
                if (show_messages) {
                    Toast.makeText(this,"Strava sign-in needed\nAfter signing in, select 'Add session to Strava'",Toast.LENGTH_LONG).show();
                    // The three-second timer lets the toast be read before the browser opens.
                    // Silent calls return without signing in.
                    new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            //this redirects to Strava for authorisation
                            Uri stravaLoginURI=Uri.parse("https://www.strava.com/oauth/mobile/authorize?"+
                                "response_type=code"+
                                "&client_id=YOUR_STRAVA_CLIENT_ID"+
                                "&redirect_uri=http://localhost/wearlogger"+
                                "&approval_prompt=auto"+
                                "&scope=activity:read_all,activity:write");
                            Intent stravaLogin = new Intent(Intent.ACTION_VIEW, stravaLoginURI);
                            startActivity(stravaLogin);
                        }
                    }.start();
                }
                return;
            }
            //if an access token is unavailable or the old one is out of date, this function fetches a new one
            RequestQueue queue = Volley.newRequestQueue(this);
            String url = "https://www.strava.com/api/v3/oauth/token?client_id=YOUR_STRAVA_CLIENT_ID&client_secret="+
                "YOUR_STRAVA_CLIENT_SECRET"+"&refresh_token="+stravaRefreshToken+
                "&grant_type=refresh_token";

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The offsets mirror those in processStravaLogin: 15 past "access_token"
                        // up to 3 before "expires_at". The reply must list access_token directly
                        // before expires_at.
                        int myPos1, myPos2;
                        myPos1=response.indexOf("access_token");
                        myPos2=response.indexOf("expires_at");
                        if (myPos1>=0 && myPos2>=0) {
                            stravaAccessToken = response.substring(myPos1 + 15, myPos2 - 3);
                        }
                        myPos1=response.indexOf("expires_at");
                        myPos2=response.indexOf("expires_in");
                        if (myPos1>=0 && myPos2>=0) {
                            try {
                                stravaExpiresAt = Integer.parseInt(response.substring(myPos1+12, myPos2-2));
                            } catch (NumberFormatException e){
                                stravaExpiresAt=0;
                            }
                        }
                        // The refresh token runs from 16 past its key to just before the first
                        // "}", so it must be the last field before the first closing brace.
                        myPos1=response.indexOf("refresh_token");
                        myPos2=response.indexOf("}");
                        if (myPos1 >= 0 && myPos2 >= 0) {
                            stravaRefreshToken = response.substring(myPos1 + 16, myPos2 - 1);
                        }
                        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putString("stravaAccessToken", stravaAccessToken);
                        editor.putLong("stravaExpiresAt", stravaExpiresAt);
                        editor.putString("stravaRefreshToken", stravaRefreshToken);
                        editor.commit();
                        // Stops if any of the three values came back empty or unparsed. They have
                        // already been saved as they are.
                        if (stravaExpiresAt<=0 || stravaRefreshToken.length()<=0 || stravaAccessToken.length() <=0) {
                            if (show_messages) Toast.makeText(MainActivity.this,"Could not get Strava access tokens",Toast.LENGTH_LONG).show();
                            return;
                        }
                        updateStravaMenu();
                        // The true isTemp flag writes "<name>_temp.tcx", the name StravaUploadTask
                        // uploads and later deletes.
                        if (!writeTcxFile(show_messages, true, false)) return;
                        //the following lines upload the file using the new access token
                        if (show_messages) textView.append("Uploading the dataset into Strava\n");
                        // Runs the network upload off the main thread. The result is reported in
                        // onPostExecute.
                        new StravaUploadTask().execute();
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (show_messages) Toast.makeText(MainActivity.this,"Error: "+error.toString(),Toast.LENGTH_LONG).show();
                }
            });

            queue.add(stringRequest);
        } else {
            //now we have an access token, and we can continue to do the upload itself, if everything is in date
            if (!writeTcxFile(show_messages, true, false)) return;
            //the following lines upload the file using the access token
            if (show_messages) textView.append("Uploading the dataset into Strava\n");
            new StravaUploadTask().execute();
        }
    }

    /**
     * Runs the chosen Google Fit action, showing a notice first when the stored counter modulo 10
     * is 0. The notice appears on the 1st, 11th, 21st and later calls. A stored 9 runs at once and
     * saves 10, and the next call then shows the notice and saves 1.
     */
    void showGFitGoingAwayMessage(int gFitAccessType) {
        //GFit_AccessType denotes the following:
        //if =0 then READ activity data from GFit
        //if =1 then EDIT GFit data
        //if =2 then DELETE all edited GFit data
        gFitGoingAwayCounter=preferences.getInt("gFitGoingAwayCounter",0)%10;
        if (gFitGoingAwayCounter==0) {
            AlertDialog.Builder myBuilder=new AlertDialog.Builder(this);
            myBuilder.setTitle("Google Fit API going away");
            myBuilder.setMessage("\nThe Google Fit API which Wear Logger uses is being discontinued. At some point, uploading to GFit will stop working and will be removed from this app. Instead, Wear Logger will be updated to use the Health Connect API. You will then be able to view your data in Google Fit and other apps compatible with Health Connect.\n");
            // The action runs only from OK. Dismissing the dialog any other way runs nothing and
            // does not advance the counter.
            myBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gFitGoingAwayCounter++;
                    SharedPreferences.Editor editor=preferences.edit();
                    editor.putInt("gFitGoingAwayCounter",gFitGoingAwayCounter);
                    editor.commit();
                    if (gFitAccessType==0) readAndInsertGoogleFit(true);
                    if (gFitAccessType==1) editGFitData();
                    if (gFitAccessType==2) deleteGFitData();
                }
            });
            AlertDialog myDialog=myBuilder.create();
            myDialog.show();
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES) {
                Button myButton=myDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                myButton.setTextColor(Color.GREEN);
            }
        } else {
            gFitGoingAwayCounter++;
            SharedPreferences.Editor editor=preferences.edit();
            editor.putInt("gFitGoingAwayCounter",gFitGoingAwayCounter);
            editor.commit();
            if (gFitAccessType==0) readAndInsertGoogleFit(true);
            if (gFitAccessType==1) editGFitData();
            if (gFitAccessType==2) deleteGFitData();
        }
    }


    /**
     * With no signed-in account, message mode starts the sign-in flow and asks the user to pick
     * the menu item again, while silent mode returns. With an account, it checks permissions,
     * reads the file and inserts the data, and each step stops the chain when it returns false.
     */
    private void readAndInsertGoogleFit(boolean showMessages){
        final GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build());
        final GoogleSignInAccount account= GoogleSignIn.getLastSignedInAccount(this);
        if (account==null)
        {
            if (!showMessages) return;
            Toast.makeText(this,"Google sign-in needed\n" +
                    "After signing in, select 'Add session to GFit' again",Toast.LENGTH_LONG).show();
            Intent signInIntent = signInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
        else
        {
            if (checkFitnessPermissions(showMessages,account))
                if (getStoredData(showMessages))
                    insertData(showMessages);
        }

    }

    //returns true if permissions are set
    boolean checkFitnessPermissions(boolean showMessages, GoogleSignInAccount account)
    {
        // Both the OAuth scopes and the FitnessOptions data types must be granted. Only the first
        // missing set is requested, each under its own request code, so a first grant can be
        // followed by a second request on the next attempt. The method returns false while a
        // request is pending.
        Scope scopeActivityWrite = new Scope("https://www.googleapis.com/auth/fitness.activity.write");
        Scope scopeBodyWrite = new Scope("https://www.googleapis.com/auth/fitness.body.write");
        Scope scopeHeartRateWrite = new Scope("https://www.googleapis.com/auth/fitness.heart_rate.write");
        Scope scopeLocationWrite = new Scope("https://www.googleapis.com/auth/fitness.location.write");


        FitnessOptions fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_HEART_POINTS, FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_STEP_COUNT_CADENCE, FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                        .build();
        if (GoogleSignIn.hasPermissions(account,
                scopeActivityWrite, scopeBodyWrite, scopeHeartRateWrite, scopeLocationWrite)
                && GoogleSignIn.hasPermissions(account, fitnessOptions))
            return true;
        else
        {
            if (!showMessages) return false;
            Toast.makeText(this,"Fitness permissions needed\n" +
                    "After signing in, select 'Add session to GFit' again",Toast.LENGTH_LONG).show();
            if (!GoogleSignIn.hasPermissions(account, scopeActivityWrite, scopeBodyWrite,
                    scopeHeartRateWrite, scopeLocationWrite))
                GoogleSignIn.requestPermissions(this,REQUEST_OAUTH_REQUEST_CODE_1,account, scopeActivityWrite,
                        scopeBodyWrite,scopeHeartRateWrite,scopeLocationWrite);
            else if (!GoogleSignIn.hasPermissions(account, fitnessOptions))
                GoogleSignIn.requestPermissions(this,REQUEST_OAUTH_REQUEST_CODE_2,account,fitnessOptions);
            return false;
        }
    }

    /**
     * insertFitnessData must run first because it builds the data sets and sets firstStartTime and
     * lastEndTime. The session identifier uses the current time in milliseconds, so each insert
     * gets a new one. In silent mode the saved activityName is used, not the text box.
     */
    private Task<Void> insertData(boolean showMessages) {
        // Insert the data into the Sessions API and return success or failure
        insertFitnessData(showMessages);
        if (showMessages) activityName=editTextActivityName.getText().toString();
        Session session = new Session.Builder()
                .setName(activityName)
                .setIdentifier("wearlogger_"+System.currentTimeMillis())
                .setActivity(activityType)
                .setDescription("Description")
                .setStartTime(firstStartTime, TimeUnit.MILLISECONDS)
                .setEndTime(lastEndTime, TimeUnit.MILLISECONDS)
                .build();
        SessionInsertRequest.Builder sessionInsertRequestBuilder = new SessionInsertRequest.Builder();
        sessionInsertRequestBuilder.setSession(session);
        // Each data set is added only if its stream exists and it received points, matching the
        // flags insertFitnessData used to create it.
        if (gpsPresent) if (!locationDataSet.isEmpty())  sessionInsertRequestBuilder.addDataSet(locationDataSet);
        if (gpsPresent||cadencePresent)
        {
            if (!stepCountDataSet.isEmpty())  sessionInsertRequestBuilder.addDataSet(stepCountDataSet);
            if (!distanceDataSet.isEmpty())  sessionInsertRequestBuilder.addDataSet(distanceDataSet);

        }
        if (heartRatePresent)
        {
            if (!heartRateDataSet.isEmpty())  sessionInsertRequestBuilder.addDataSet(heartRateDataSet);
            if (!heartPointDataSet.isEmpty())  sessionInsertRequestBuilder.addDataSet(heartPointDataSet);
        }
        if (cadencePresent)
            if (!cadenceDataSet.isEmpty()) sessionInsertRequestBuilder.addDataSet(cadenceDataSet);
        if (!activitySegmentDataSet.isEmpty()) sessionInsertRequestBuilder.addDataSet(activitySegmentDataSet);

        SessionInsertRequest sessionInsertRequest = sessionInsertRequestBuilder.build();
        if (showMessages) textView.append("Inserting the dataset into Google Fit\n");

        // The completion listener runs on the main thread. On success it posts a notification that
        // opens the Google Fit app when tapped.
        return Fitness.getSessionsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .insertSession(sessionInsertRequest)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (showMessages){

                            textView.append("\nData insert was successful!\n");
                            Toast.makeText(MainActivity.this,"Successfully added to Google Fit!",Toast.LENGTH_LONG).show();
                        }
                        // Post a notification for the completed upload
                        createNotificationChannels();
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity.this);
                        // Stops when the user has turned off notifications for this app.
                        if (!notificationManager.areNotificationsEnabled()) return;

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MainActivity.this, CHANNEL_ID_GFIT)
                                .setSmallIcon(R.drawable.google_fit_notification_icon)
                                .setContentTitle("Google Fit (via WL)")
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        Intent applicationIntent = new Intent(Intent.ACTION_MAIN);
                        applicationIntent.setComponent(new ComponentName("com.google.android.apps.fitness","com.google.android.apps.fitness.shared.container.MainActivity"));
                        applicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions,
                        // and the intent needs no changes after it is created.
                        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, applicationIntent, PendingIntent.FLAG_IMMUTABLE);
                        notificationBuilder.setContentIntent(pendingIntent);
                        notificationBuilder.setContentText("Uploaded activity details from Wear Logger");
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Uploaded activity details from Wear Logger"));
                        notificationId++;
                        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                            return;
                        notificationManager.notify(notificationId, notificationBuilder.build());

                    } else {
                        if (showMessages){

                            textView.append("There was a problem inserting the dataset"+task.getException()+"\n");
                            Toast.makeText(MainActivity.this,"There was an error while adding to Google Fit",Toast.LENGTH_LONG).show();
                        }
                    }
                }

                });
    }

    /**
     * Builds the Google Fit data sets from the included records. Location, heart rate and cadence
     * get sampled points. Distance, steps, heart points and the activity segment each get one
     * interval spanning the whole session.
     */
    private void insertFitnessData(boolean showMessages) {
        // Creating a new data insert request
        if (showMessages) textView.append("Creating a new data insert request"+"\n");

        // Data sets are created only for streams present in the file. insertData tests the same
        // flags before it touches them.
        if (gpsPresent) locationDataSet = DataSet.create(new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                .setStreamName("Wear Logger - location")
                .setType(DataSource.TYPE_RAW)
                .build());
        if (heartRatePresent)
        {
            heartRateDataSet = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this)
                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setStreamName("Wear Logger - bpm")
                    .setType(DataSource.TYPE_RAW)
                    .build());
            heartPointDataSet = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this)
                    .setDataType(DataType.TYPE_HEART_POINTS)
                    .setStreamName("Wear Logger - heart points")
                    .setType(DataSource.TYPE_RAW)
                    .build());
        }

        if (gpsPresent||cadencePresent)
        {
            stepCountDataSet = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this)
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setStreamName("Wear Logger - step count")
                    .setType(DataSource.TYPE_RAW)
                    .build());
            distanceDataSet = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this)
                    .setDataType(DataType.TYPE_DISTANCE_DELTA)
                    .setStreamName("Wear Logger - distance")
                    .setType(DataSource.TYPE_RAW)
                    .build());
        }

        if (cadencePresent)
        {
            cadenceDataSet = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this)
                    .setDataType(DataType.TYPE_STEP_COUNT_CADENCE)
                    .setStreamName("Wear Logger - cadence")
                    .setType(DataSource.TYPE_RAW)
                    .build());
        }



        // Activity segment data source
        DataSource dataSourceActivitySegment = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setStreamName("Wear Logger - activity segment")
                .setType(DataSource.TYPE_RAW)
                .build();
        activitySegmentDataSet=DataSet.create(dataSourceActivitySegment);
        long earlierTime=0L;   //time of the previously sampled point


        int size = loggedData.size();
        // Thins the upload to about 1000 points. includedLogSize 2500 gives an interval of 3, so
        // 834 points are sent, 999 gives 1 and keeps all, and 1000 gives 2.
        int interval=(includedLogSize/1000)+1;  //keep the number of uploaded data points to about 1000
        int includedJ=0;    //here we only count points that get included in the upload
        for (int j=0;j<size;j++) {
            LogDataPoint logDataPoint = (LogDataPoint) loggedData.elementAt(j);
            if (!logDataPoint.isIncluded) continue;


            // start and end time taken from the first and last included points
            if (includedJ==0) firstStartTime=earlierTime=logDataPoint.time;
            if (includedJ==includedLogSize-1) lastEndTime=logDataPoint.time;

            // includedJ / interval * interval equals includedJ only for multiples of interval.
            // With interval 3, index 4 gives 3 and is skipped. Skipped points leave earlierTime
            // alone, so the next cadence interval starts at the last kept point.
            if (includedJ/interval*interval!=includedJ) {
                includedJ++;
                continue;
            }

            // Unlike the (0,0) test used elsewhere, both coordinates must exceed 0.001 degrees, so
            // points very near the equator or the prime meridian are left out.
            if (gpsPresent&& Math.abs(logDataPoint.latitude)>0.001&&Math.abs(logDataPoint.longitude)>0.001) {
                DataPoint point = locationDataSet.createDataPoint().setTimestamp(logDataPoint.time,
                        TimeUnit.MILLISECONDS);
                point.getValue(Field.FIELD_LATITUDE).setFloat(logDataPoint.latitude);
                point.getValue(Field.FIELD_LONGITUDE).setFloat(logDataPoint.longitude);
                point.getValue(Field.FIELD_ACCURACY).setFloat(0.0f);   //no accuracy available
                point.getValue(Field.FIELD_ALTITUDE).setFloat(logDataPoint.altitude);
                locationDataSet.add(point);

            }
            // Readings of 0 bpm are left out. Heart rate is sent as a float.
            if (heartRatePresent&&logDataPoint.bpm>0)
            {
                DataPoint point = heartRateDataSet.createDataPoint().setTimestamp(logDataPoint.time,
                        TimeUnit.MILLISECONDS);
                point.getValue(Field.FIELD_BPM).setFloat(logDataPoint.bpm);
                heartRateDataSet.add(point);

            }
            // Cadence is an interval value covering the time since the previous kept point, and
            // readings of 0 are left out.
            if (cadencePresent&&logDataPoint.cadence>0)
            {
                DataPoint point = cadenceDataSet.createDataPoint().
                        setTimeInterval(earlierTime, logDataPoint.time, TimeUnit.MILLISECONDS);
                point.getValue(Field.FIELD_RPM).setFloat(logDataPoint.cadence);
                cadenceDataSet.add(point);

            }
            earlierTime=logDataPoint.time;
            includedJ++;
        }

        if (gpsPresent||cadencePresent)
        {
            // start and end time are the full start and end of the activity; an edited distance takes precedence
            DataPoint point = distanceDataSet.createDataPoint().
                    setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS);
            // An edited distance is used once and then cleared. Entering 5.2 km in the edit screen
            // sends 5200 m, and the next upload uses the computed distance again.
            if (editedGoogleFitOverallDistance>0)
            {
                point.getValue(Field.FIELD_DISTANCE).setFloat((float)editedGoogleFitOverallDistance);
                editedGoogleFitOverallDistance=0;
            }
            else
                point.getValue(Field.FIELD_DISTANCE).setFloat((float)overallDistance);
            distanceDataSet.add(point);
        }
        if (heartRatePresent)
        {
            // start and end time are the full start and end of the activity; edited heart points take precedence

                DataPoint point = heartPointDataSet.createDataPoint().
                        setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS);
                // Edited heart points take the same one-time override path.
                if (editedGoogleFitHeartPoints>0)
                {
                    point.getValue(Field.FIELD_INTENSITY).setFloat(editedGoogleFitHeartPoints);
                    editedGoogleFitHeartPoints=0;
                }
                else
                    point.getValue(Field.FIELD_INTENSITY).setFloat((float) heartPoints);
                heartPointDataSet.add(point);

        }
        if (gpsPresent||cadencePresent)
        {
            // Steps are estimated from distance when not cycling and either no steps were counted
            // or estimation is forced. For example, a distance of 5000 with a stride length of
            // 1.25 gives 4000 steps. The result is written back to overallStepCount, so it stays
            // for later calls until getStoredData reads a file again.
            if (!isUsingBike&&(overallStepCount==0||estimateStepsFromDistance))
            {
                if (isRunning)
                    overallStepCount=(int)Math.round(overallDistance/averageStrideLengthForRunning);
                else
                    overallStepCount=(int)Math.round(overallDistance/averageStrideLengthForWalking);
            }
            // start and end time are the full start and end of the activity; an edited step count takes precedence
            DataPoint point = stepCountDataSet.createDataPoint().
                    setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS);
            // An edited step count is used once and then cleared, like the edited distance.
            if (editedGoogleFitOverallStepCount>0)
            {
                point.getValue(Field.FIELD_STEPS).setInt(editedGoogleFitOverallStepCount);
                editedGoogleFitOverallStepCount=0;
            }
            else
                point.getValue(Field.FIELD_STEPS).setInt(overallStepCount);
            stepCountDataSet.add(point);
        }

        // Activity segment spans the whole activity
        DataPoint point = DataPoint.builder(dataSourceActivitySegment)
                .setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS)
                .setActivityField(Field.FIELD_ACTIVITY, activityType).build();
        activitySegmentDataSet.add(point);

    
    }


	/* writeTcxFile - Dump the log data into a TCX file
    The file goes to the Download folder if the isGarminUpload parameter is true. Otherwise, the file
    goes to the app's external files folder, with "_temp" added to its name if isTemp is true.
     */

    boolean writeTcxFile(boolean isMessageDisplayed, boolean isTemp, boolean isGarminUpload) {
        // Refreshes loggedData and the totals first, and stops without writing if the file cannot
        // be read.
        boolean storedDataOK = getStoredData(isMessageDisplayed);

        if (!storedDataOK)
            return false;

        String tempString = "";
        String filePath;

        if (isTemp) tempString = "_temp";

        File file = null;

        if (isGarminUpload) {
            // Written to the shared Download folder under a fixed name, so each Garmin export
            // replaces the previous one.
            filePath = Environment.getExternalStorageDirectory().getPath() + "/Download/WL_GarminUpload.tcx";
            file = new File(filePath);
        } else {
            // The name is taken up to the first dot. "run.wld" becomes "run.tcx", or
            // "run_temp.tcx" when isTemp is true.
            file = new File(this.getExternalFilesDir(null), fileName.substring(0, fileName.indexOf(".")) + tempString + ".tcx");
        }

        int pointCount = 0;
        double cadenceSum = 0.0;
        int cadenceCount = 0;
        int bpmSum = 0;
        int bpmCount = 0;
        long lapStartTime = 0;
        int maxBpm = 0;
        int avgBpm;
        long lapEndTime = 0;
        int avgCadence = 0;
        long lapAvgCadence;
        long timeSinceLapStart;
        double previousIncrementalDistance = 0.0;
        float previousLatitude = 0.0f;
        float previousLongitude = 0.0f;
        double distanceCovered = 0.0;
        int previousSteps = 0;
        long previousTimeInMillisecs = 0;
        double segmentDistance = 0.0;
        double maxCadence = 0.0;
        double tripSpeed = 0.0;
        double maxSpeed = 0.0;
        double lapSpeedForTcx;
        // One lap is lapDistance kilometres or miles. 1.0 gives 1000 m in metric or 1609.34 m in
        // imperial.
        double lapLengthMetres = (isMetric) ? lapDistance * 1000.0 : lapDistance * 1609.34;
        // The running total at which the current lap ends; it grows by lapLengthMetres each time a
        // lap closes.
        double incrementalDistance = lapLengthMetres;

        // Five-slot rolling windows of segment distance, time and cadence, used to smooth the
        // per-point speed and cadence.
        double[] distanceArray = {0.0, 0.0, 0.0, 0.0, 0.0};
        long[] timeArray = {0, 0, 0, 0, 0};
        int[] cadenceArray = {0, 0, 0, 0, 0};

        Date activityTime = new Date();
        SimpleDateFormat TcxStringFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        TcxStringFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        LogDataPoint dataVector;

        try {

            BufferedWriter bw = new BufferedWriter(new FileWriter(file));

            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bw.write("<TrainingCenterDatabase\n  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n  xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n  xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n  xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\"\n  xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n  <Activities>\n");

            // Sport names are matched with contains(). Garmin uploads use Running, Biking or
            // Other, with walking sent as Other. Other files use lower-case names and fall back to
            // "running" for unmatched types.
            if (activityType.contains("running")) {
                if (isGarminUpload)
                    bw.write("    <Activity Sport=\"Running\">\n");
                else
                    bw.write("    <Activity Sport=\"running\">\n");
            } else if (activityType.contains("walking")) {
                if (isGarminUpload)
                    bw.write("    <Activity Sport=\"Other\">\n");
                else
                    bw.write("    <Activity Sport=\"walking\">\n");
            } else if (activityType.contains("biking")) {
                if (isGarminUpload)
                    bw.write("    <Activity Sport=\"Biking\">\n");
                else
                    bw.write("    <Activity Sport=\"biking\">\n");
            } else {
                if (isGarminUpload)
                    bw.write("    <Activity Sport=\"Other\">\n");
                else
                    bw.write("    <Activity Sport=\"running\">\n");
            }

            int nbrDataPoints = loggedData.size();

            for (int i = 0; i < nbrDataPoints; i++) {
                dataVector = (LogDataPoint) loggedData.elementAt(i);

				// Records marked as not included are left out of the TCX file

                if (!dataVector.isIncluded)
                    continue;

                // The first included record opens the activity and the first lap

                if (pointCount == 0) {
                    // Lap timing starts at the first included record, and the Id and first lap
                    // take its time.
                    lapStartTime = dataVector.time;
                    activityTime.setTime(dataVector.time);
                    bw.write("      <Id>" + TcxStringFormat.format(activityTime) + "</Id>\n");
                    bw.write("      <Lap StartTime=\"" + TcxStringFormat.format(activityTime) + "\">\n");
                    bw.write("        <Track>\n");
                }

				/* Update the segment distance estimate
				* Without a usable position for this or the previous record, the distance is estimated
				* from the steps taken; otherwise it is the distance between the two positions.
				*/

                if (pointCount > 0) {
                    if ((Math.abs(dataVector.latitude) < 0.001 && Math.abs(dataVector.longitude) < 0.001) ||
                            (Math.abs(previousLatitude) < 0.001 && Math.abs(previousLongitude) < 0.001)) {
                        // segmentDistance stays 0 for the first included record, so
                        // distanceCovered starts at 0.
                        segmentDistance = (dataVector.steps - previousSteps) * strideLengthInMetres;
                    } else {
                        segmentDistance = haversineDistance(previousLatitude, previousLongitude, dataVector.latitude, dataVector.longitude);

                        // use the average stride length if the current one is more than 10% below it

                        if (isRunning) {
                            // Only resets the stride field to the average when it is more than 10%
                            // below it. That affects later step-based segments, not this GPS
                            // segment.
                            if (averageStrideLengthForRunning - strideLengthInMetres > 0.1f * averageStrideLengthForRunning) {
                                strideLengthInMetres = averageStrideLengthForRunning;
                            }
                        } else {
                            if (averageStrideLengthForWalking - strideLengthInMetres > 0.1f * averageStrideLengthForWalking) {
                                strideLengthInMetres = averageStrideLengthForWalking;
                            }
                        }
                    }
                }

                // if there are less than 5 samples (indicated by the pointCount counter), just store them in the array
                // otherwise walk the array back by one entry (the first entry drops off) and store the new sample

                if (pointCount >= 5) {

                    // Window worked example: four newest segments of 3 m each with timeArray[4] -
                    // timeArray[0] = 8000 ms give 12 * 1000 / 8000 = 1.5 m/s. The oldest slot's
                    // distance is left out because it ends at timeArray[0]. Speed stays 0 until
                    // the sixth included point.
                    for (int shiftIndex = 0; shiftIndex < 4; shiftIndex++) {
                        distanceArray[shiftIndex] = distanceArray[shiftIndex + 1];
                        timeArray[shiftIndex] = timeArray[shiftIndex + 1];
                        cadenceArray[shiftIndex] = cadenceArray[shiftIndex + 1];
                    }

                    distanceArray[4] = segmentDistance;
                    timeArray[4] = dataVector.time;
                    cadenceArray[4] = dataVector.cadence;

                    // Speed in m/s: the last 4 segment distances divided by the time since the earliest sample
                    tripSpeed = ((distanceArray[4] + distanceArray[3] + distanceArray[2] + distanceArray[1]) * 1000.0 / (timeArray[4] - timeArray[0]));
                    // Doing the same for cadence
                    avgCadence = (cadenceArray[4] + cadenceArray[3] + cadenceArray[2] + cadenceArray[1] + cadenceArray[0]) / 5;
                } else {
                    // The first five included points only fill the windows. tripSpeed and
                    // avgCadence keep their starting value of 0 until the window is full.
                    distanceArray[pointCount] = segmentDistance;
                    timeArray[pointCount] = dataVector.time;
                    cadenceArray[pointCount] = dataVector.cadence;
                }

                // Do the speed & distance calculations

                distanceCovered = distanceCovered + segmentDistance;

                // Check if this reading has put us over the lap distance
                if (distanceCovered >= incrementalDistance) {
					/* The lap end time is interpolated between the previous record and this one,
						in proportion to how far into this segment the lap boundary lies.
					*/

                    lapEndTime = previousTimeInMillisecs + Math.round((dataVector.time - previousTimeInMillisecs) * ((incrementalDistance - previousIncrementalDistance) / (distanceCovered - previousIncrementalDistance)));
                    timeSinceLapStart = lapEndTime - lapStartTime;
                    double timeSinceLapStartDbl = timeSinceLapStart / 1000.0;
                    // Lap cadence is the mean of the smoothed per-point cadence values counted in
                    // this lap.
                    lapAvgCadence = Math.round(cadenceSum / cadenceCount);
                    // bpmSum / bpmCount is integer division, so the average drops any fraction,
                    // e.g. 301 / 2 gives 150.
                    avgBpm = bpmCount > 0 ? Math.round(bpmSum / bpmCount) : 0;

                    // Uses the nominal lap length over the interpolated lap time. 1000 m in 300 s
                    // gives 3.333 m/s.
                    lapSpeedForTcx = lapLengthMetres / timeSinceLapStartDbl; // always in m/s

                    bw.write("        </Track>\n");

                    bw.write("        <TotalTimeSeconds>" + timeSinceLapStartDbl + "</TotalTimeSeconds>\n");

                    bw.write("        <DistanceMeters>" + lapLengthMetres + "</DistanceMeters>\n");
                    bw.write("        <MaximumSpeed>" + maxSpeed + "</MaximumSpeed>\n");
                    bw.write("        <AverageHeartRateBpm>\n");
                    bw.write("          <Value>" + avgBpm + "</Value>\n");
                    bw.write("        </AverageHeartRateBpm>\n");
                    bw.write("        <MaximumHeartRateBpm>\n");
                    bw.write("          <Value>" + maxBpm + "</Value>\n");
                    bw.write("        </MaximumHeartRateBpm>\n");
                    bw.write("        <Extensions>\n");
                    bw.write("          <ns3:LX>\n");
                    bw.write("            <ns3:AvgSpeed>" + lapSpeedForTcx + "</ns3:AvgSpeed>\n");
                    // Cadence is written halved, so a stored 170 is written as 85.
                    bw.write("            <ns3:AvgRunCadence>" + lapAvgCadence / 2.0 + "</ns3:AvgRunCadence>\n");
                    bw.write("            <ns3:MaxRunCadence>" + maxCadence / 2.0 + "</ns3:MaxRunCadence>\n");
                    bw.write("          </ns3:LX>\n");
                    bw.write("        </Extensions>\n");
                    bw.write("      </Lap>\n");
                    // Moves the boundary up by one lap length, so the next lap closes at twice,
                    // then three times, the lap length.
                    incrementalDistance = incrementalDistance + lapLengthMetres;

                    // Start the new lap

                    activityTime.setTime(lapEndTime);
                    bw.write("      <Lap StartTime=\"" + TcxStringFormat.format(activityTime) + "\">\n");
                    bw.write("        <Track>\n");
                    cadenceSum = 0;
                    maxCadence = 0;
                    lapStartTime = lapEndTime;
                    maxSpeed = 0.0;
                    cadenceCount = 0;
                    maxBpm = 0;
                    bpmSum = 0;
                    bpmCount = 0;
                }

                bw.write("          <Trackpoint>\n");
                activityTime.setTime(dataVector.time);
                bw.write("            <Time>" + TcxStringFormat.format(activityTime) + "</Time>\n");
                // Position and altitude are written only when both coordinates exceed 0.001
                // degrees. Distance and speed are still written for every point.
                if (Math.abs(dataVector.latitude) > 0.001 && Math.abs(dataVector.longitude) > 0.001) {
                    bw.write("            <Position>\n");
                    bw.write("              <LatitudeDegrees>" + dataVector.latitude + "</LatitudeDegrees>\n");
                    bw.write("              <LongitudeDegrees>" + dataVector.longitude + "</LongitudeDegrees>\n");
                    bw.write("            </Position>\n");
                    bw.write("            <AltitudeMeters>" + dataVector.altitude + "</AltitudeMeters>\n");
                }
                if (heartRatePresent && dataVector.bpm > 0) {
                    bw.write("            <HeartRateBpm>\n");
                    bw.write("              <Value>" + dataVector.bpm + "</Value>\n");
                    bw.write("            </HeartRateBpm>\n");
                    if (dataVector.bpm > maxBpm)
                        maxBpm = dataVector.bpm;
                    bpmSum = bpmSum + dataVector.bpm;
                    bpmCount++;
                }
                bw.write("            <Extensions>\n");
                bw.write("              <ns3:TPX>\n");
                bw.write("                <ns3:Speed>" + tripSpeed + "</ns3:Speed>\n");
                // Run cadence is written only once the smoothed value exceeds 5, which also skips
                // the first five points while the window fills.
                if (cadencePresent && avgCadence > 5) {
                    bw.write("                <ns3:RunCadence>" + avgCadence / 2 + "</ns3:RunCadence>\n");
                    cadenceSum = cadenceSum + avgCadence;
                    if (avgCadence > maxCadence)
                        maxCadence = avgCadence;
                    cadenceCount++;
                }

                if (tripSpeed > 0.0 && tripSpeed > maxSpeed) {
                    maxSpeed = tripSpeed;
                }

                bw.write("              </ns3:TPX>\n");
                bw.write("            </Extensions>\n");
                bw.write("            <DistanceMeters>" + distanceCovered + "</DistanceMeters>\n");
                bw.write("          </Trackpoint>\n");

                previousLatitude = dataVector.latitude;
                previousLongitude = dataVector.longitude;
                previousSteps = dataVector.steps;
                previousTimeInMillisecs = dataVector.time;
                pointCount++;

                // The distance at this point becomes the lower bound for interpolating the next
                // lap boundary.
                previousIncrementalDistance = distanceCovered;
            }

			// Finished the trip, write out the last lap, which is usually shorter than the lap distance

            timeSinceLapStart = previousTimeInMillisecs - lapStartTime;
            double timeSinceLapStartDbl = timeSinceLapStart / 1000.0;
            lapAvgCadence = Math.round(cadenceSum / cadenceCount);
            double finalLapDistance = distanceCovered + lapLengthMetres - incrementalDistance;
            avgBpm = bpmCount > 0 ? Math.round(bpmSum / bpmCount) : 0;

            lapSpeedForTcx = finalLapDistance / timeSinceLapStartDbl; // always m/s

            bw.write("        </Track>\n");

            bw.write("        <TotalTimeSeconds>" + timeSinceLapStartDbl + "</TotalTimeSeconds>\n");

            bw.write("        <DistanceMeters>" + finalLapDistance + "</DistanceMeters>\n");
            bw.write("        <MaximumSpeed>" + maxSpeed + "</MaximumSpeed>\n");
            bw.write("        <AverageHeartRateBpm>\n");
            bw.write("          <Value>" + avgBpm + "</Value>\n");
            bw.write("        </AverageHeartRateBpm>\n");
            bw.write("        <MaximumHeartRateBpm>\n");
            bw.write("          <Value>" + maxBpm + "</Value>\n");
            bw.write("        </MaximumHeartRateBpm>\n");
            bw.write("        <Extensions>\n");
            bw.write("          <ns3:LX>\n");
            bw.write("            <ns3:AvgSpeed>" + lapSpeedForTcx + "</ns3:AvgSpeed>\n");
            bw.write("            <ns3:AvgRunCadence>" + lapAvgCadence / 2.0 + "</ns3:AvgRunCadence>\n");
            bw.write("            <ns3:MaxRunCadence>" + maxCadence / 2.0 + "</ns3:MaxRunCadence>\n");
            bw.write("          </ns3:LX>\n");
            bw.write("        </Extensions>\n");
            bw.write("      </Lap>\n");

            // Write out the closing tags

            bw.write("    </Activity>\n  </Activities>\n");
            bw.write("  <Author xsi:type=\"Application_t\">\n");
            bw.write("    <Name>Wear Logger</Name>\n");
            bw.write("    <Build>\n");
            bw.write("      <Version>\n");
            bw.write("        <VersionMajor>1</VersionMajor>\n");
            bw.write("        <VersionMinor>0</VersionMinor>\n");
            bw.write("        <BuildMajor>1</BuildMajor>\n");
            bw.write("        <BuildMinor>1</BuildMinor>\n");
            bw.write("      </Version>\n");
            bw.write("    </Build>\n");
            bw.write("    <LangID>en</LangID>\n");
            bw.write("    <PartNumber>1</PartNumber>\n");
            bw.write("  </Author>\n");
            bw.write("</TrainingCenterDatabase>\n");

            bw.close();

            if (isMessageDisplayed) {
                // The path in the message is relative to the shared storage root where the app's
                // external files folder lives.
                Toast.makeText(this, "TCX file successfully written to \n/Android/data/org.telbenor.wearlogger/files/", Toast.LENGTH_LONG).show();
            }
        }
        catch (IOException ex)
        {
            // Garmin exports report write errors even when messages are off, because the user is
            // about to look for the file.
            if (isMessageDisplayed || isGarminUpload) {
                Toast.makeText(this, "Error writing TCX file: " + ex.toString(), Toast.LENGTH_LONG).show();
            }
            return false;
        }

        return true;
    }



    /**
     * Writes collected data to a CSV file
     *
     */
    void writeCsvFile() {

        // Writes a table of included records. When the file has debug data, it also writes a
        // second table of every record with filter flags, gaps and raw speeds.
        if (!getStoredData(true))
            return;

        // The CSV takes the data file's name up to the first dot, in the same folder.
        File file = new File(getExternalFilesDir(null), fileName.substring(0,fileName.indexOf(".")) + ".csv");
        Date date = new Date();
        SimpleDateFormat csvSimpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        // US locale - we probably don't want commas instead of decimal points, etc
        NumberFormat toThreeDecimalPlaces = NumberFormat.getInstance(Locale.US);
        toThreeDecimalPlaces.setMaximumFractionDigits(3);
        // Turns off grouping so large values such as 1234.5 do not gain a comma that would split a
        // column.
        toThreeDecimalPlaces.setGroupingUsed(false);

        // for smoothing speed over 5 data points
        double [] smoothingSpeedDistances = {0,0,0,0,0};
        long [] smoothingSpeedTimes = {0,0,0,0,0};

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));

            // these are the columns written out for this non-technical user
            // option
            writer.write("\"Time\",\"Longitude\",\"Latitude\",\"Elevation\",\"Accuracy\",");
            if (isMetric)
                writer.write("\"Distance (km)\",\"Speed (kph)\",");
            else
                writer.write("\"Distance (ml)\",\"Speed (mph)\",");
            writer.write("\"Cadence\",\"Steps\",\"Heart rate\",");
            writer.write("\r\n");

            double smoothedSpeed = 0;

            double cumulativeDistanceOfIncludedPoints = 0;
            double distanceInThisSegmentINCLUDEDPOINTS = 0;
            float lastIncludedLatitude = 0;
            float lastIncludedLongitude = 0;
            int lastIncludedSteps = 0;
            int nIncluded = 0;

            int i, nEntries = loggedData.size();
            for (i = 0; i < nEntries; i++) {
                LogDataPoint oneDataPoint = (LogDataPoint) loggedData.elementAt(i);
                if (oneDataPoint.isIncluded) {
                    date.setTime(oneDataPoint.time);
                    // The first included row has no predecessor, so its segment distance is 0.
                    if (nIncluded > 0) {
                        // fall back to a step-based distance when either position is at (0,0)
                        if ((Math.abs(oneDataPoint.latitude) < .001 && Math.abs(oneDataPoint.longitude) < .001) ||
                                (Math.abs(lastIncludedLatitude) < .001 && Math.abs(lastIncludedLongitude) < .001)) {
                            int derivedSteps = oneDataPoint.steps - lastIncludedSteps;
                            distanceInThisSegmentINCLUDEDPOINTS = derivedSteps * strideLengthInMetres;
                        }
                        else {
                            distanceInThisSegmentINCLUDEDPOINTS = haversineDistance(lastIncludedLatitude, lastIncludedLongitude, oneDataPoint.latitude, oneDataPoint.longitude);
                        }
                        cumulativeDistanceOfIncludedPoints += distanceInThisSegmentINCLUDEDPOINTS;
                    }
                    // Same five-slot smoothing as the TCX export. Speed stays 0 until the sixth
                    // included point.
                    if (nIncluded >= 5) {
                        for (int j = 0; j <=3; j++) {
                            smoothingSpeedDistances[j] = smoothingSpeedDistances[j+1];
                            smoothingSpeedTimes[j] = smoothingSpeedTimes[j+1];
                        }
                        smoothingSpeedDistances[4] = distanceInThisSegmentINCLUDEDPOINTS;
                        smoothingSpeedTimes[4] = oneDataPoint.time;
                        // the last four segments span the time from the oldest to the newest point
                        smoothedSpeed = ((smoothingSpeedDistances[4] + smoothingSpeedDistances[3] + smoothingSpeedDistances[2] + smoothingSpeedDistances[1]) * 1000) / (smoothingSpeedTimes[4] - smoothingSpeedTimes[0]);
                    }
                    else {
                        smoothingSpeedDistances[nIncluded] = distanceInThisSegmentINCLUDEDPOINTS;
                        smoothingSpeedTimes[nIncluded] = oneDataPoint.time;
                    }

                    writer.write("\"" + csvSimpleDateFormat.format(date) + "\",");

                    // Longitude is written before latitude, matching the header.
                    writer.write(oneDataPoint.longitude + ",");
                    writer.write(oneDataPoint.latitude + ",");
                    writer.write(toThreeDecimalPlaces.format(oneDataPoint.altitude) + ",");
                    writer.write(toThreeDecimalPlaces.format(oneDataPoint.accuracy) + ",");

                    // kilometres and kph if metric, otherwise miles and mph
                    if (isMetric)
                        writer.write(toThreeDecimalPlaces.format(cumulativeDistanceOfIncludedPoints * .001) + "," + toThreeDecimalPlaces.format(smoothedSpeed * 3.6) + ",");
                    else
                        writer.write(toThreeDecimalPlaces.format(cumulativeDistanceOfIncludedPoints * 0.000621371) + "," + toThreeDecimalPlaces.format(smoothedSpeed * 3.6 * 0.621371) + ",");

                    writer.write(oneDataPoint.cadence + "," + oneDataPoint.steps + ",");

                    writer.write(oneDataPoint.bpm + ",");

                    writer.write("\r\n");
                    lastIncludedLatitude = oneDataPoint.latitude;
                    lastIncludedLongitude = oneDataPoint.longitude;
                    lastIncludedSteps = oneDataPoint.steps;
                    nIncluded++;
                }
            }

            // now show the data for the 'nerd' option, if the user chose this
            if (isDebugModePresent) {
                writer.write("\r\n");
                writer.write("Nerd mode data follows:\r\n");
                writer.write("\r\n");
                writer.write("Column A: the time this data point was recorded\r\n");
                writer.write("Column B: the longitude reported by the GPS module\r\n");
                writer.write("Column C: the latitude reported by the GPS module\r\n");
                writer.write("Column D: the elevation reported by the GPS module\r\n");
                writer.write("Column E: the accuracy reported by the GPS module (lower = more accurate; higher = less accurate)\r\n");
                writer.write("Column F: the cumulative distance up to and including this data point\r\n");
                writer.write("Column G: the smoothed speed averaged over the last 5 data points\r\n");
                writer.write("Column H: the cadence (steps per minute) averaged over the last 5 data points\r\n");
                writer.write("Column I: the cumulative steps from the pedometer\r\n");
                writer.write("Column J: the heart rate (beats per minute)\r\n");
                writer.write("Column K: the number of satellites in the GPS fix\r\n");
                writer.write("Column L: true if the data point was included or false otherwise\r\n");
                writer.write("Column M: filter 1 - true if EITHER the distance since last included point was less than the accuracy OR the accuracy was > 100\r\n");
                writer.write("Column N: filter 2 - true if the implied speed since the last included data point > 30kph if running/walking or 60kph if biking\r\n");
                writer.write("Column O: true if manually paused by user otherwise false\r\n");
                writer.write("Column P: true if auto-paused otherwise false\r\n");
                writer.write("Column Q: the duration in seconds since the last data point whether included or not\r\n");
                writer.write("Column R: the duration in seconds since the last included data point\r\n");
                writer.write("Column S: the distance in metres since the last data point whether included or not\r\n");
                writer.write("Column T: the distance in metres since the last included data point\r\n");
                writer.write("Column U: the raw (unsmoothed) speed in kph since the last data point whether included or not\r\n");
                writer.write("Column V: the raw (unsmoothed) speed in kph since the last included data point\r\n");
                writer.write("\r\n");

                writer.write("\"Time\",\"Longitude\",\"Latitude\",\"Elevation\",\"Accuracy\",");
                if (isMetric)
                    writer.write("\"Distance (km)\",\"Speed (kph)\",");
                else
                    writer.write("\"Distance (ml)\",\"Speed (mph)\",");
                writer.write("\"Cadence\",\"Steps\",\"Heart rate\",");
                writer.write("\"Sats\",\"Included\",\"Filter 1\",\"Filter 2\",\"Man Paused\",\"Autopaused\",\"Duration 1\",\"Duration 2\",\"Distance 1\",\"Distance 2\",\"Speed 1\",\"Speed 2\",");
                writer.write("\r\n");

                float lastDataPointLatitude = 0;
                float lastDataPointLongitude = 0;
                float lastIncludedPointLatitude = 0;
                float lastIncludedPointLongitude = 0;
                float speedSinceLastDataPoint = 0;
                float speedSinceLastIncluded = 0;
                double cumulativeDistanceOfAllPoints = 0;
                double distanceInThisSegmentALLPOINTS = 0;
                double smoothedSpeedAllPoints = 0;
                double distanceSinceLastIncluded = 0;
                long lastIncludedDataPointTime = 0;
                long durationSinceLastDataPoint = 0;
                long durationSinceLastIncluded = 0;
                int lastDataPointSteps = 0;
                int lastIncludedPointSteps = 0;
                long lastDataPointTime = 0;

                // Walks every record, included or not. The windows and totals are rebuilt from
                // index 0, so this table is independent of the first.
                for (i = 0; i < nEntries; i++) {
                    LogDataPoint oneDataPoint = (LogDataPoint) loggedData.elementAt(i);
                    date.setTime(oneDataPoint.time);

                    if (i > 0) {
                        // fall back to a step-based distance when either position is at (0,0)
                        if ((Math.abs(oneDataPoint.latitude) < .001 && Math.abs(oneDataPoint.longitude) < .001) ||
                                (Math.abs(lastDataPointLatitude) < .001 && Math.abs(lastDataPointLongitude) < .001)) {
                            int derivedSteps = oneDataPoint.steps - lastDataPointSteps;
                            distanceInThisSegmentALLPOINTS = derivedSteps * strideLengthInMetres;
                        }
                        else {
                            distanceInThisSegmentALLPOINTS = haversineDistance(lastDataPointLatitude, lastDataPointLongitude, oneDataPoint.latitude, oneDataPoint.longitude);
                        }
                        cumulativeDistanceOfAllPoints += distanceInThisSegmentALLPOINTS;
                    }

                    if (i >= 5) {
                        for (int j = 0; j <=3; j++) {
                            smoothingSpeedDistances[j] = smoothingSpeedDistances[j+1];
                            smoothingSpeedTimes[j] = smoothingSpeedTimes[j+1];
                        }
                        smoothingSpeedDistances[4] = distanceInThisSegmentALLPOINTS;
                        smoothingSpeedTimes[4] = oneDataPoint.time;
                        smoothedSpeedAllPoints = ((smoothingSpeedDistances[4] + smoothingSpeedDistances[3] + smoothingSpeedDistances[2] + smoothingSpeedDistances[1]) * 1000) / (smoothingSpeedTimes[4] - smoothingSpeedTimes[0]);
                    } else {
                        smoothingSpeedDistances[i] = distanceInThisSegmentALLPOINTS;
                        smoothingSpeedTimes[i] = oneDataPoint.time;
                    }

                    // write the basic point information
                    writer.write("\"" + csvSimpleDateFormat.format(date) + "\",");

                    writer.write(oneDataPoint.longitude + ",");
                    writer.write(oneDataPoint.latitude + ",");
                    writer.write(toThreeDecimalPlaces.format(oneDataPoint.altitude) + ",");
                    writer.write(toThreeDecimalPlaces.format(oneDataPoint.accuracy) + ",");

                    // kilometres and kph if metric, otherwise miles and mph
                    if (isMetric)
                        writer.write(toThreeDecimalPlaces.format(cumulativeDistanceOfAllPoints * .001) + "," + toThreeDecimalPlaces.format(smoothedSpeedAllPoints * 3.6) + ",");
                    else
                        writer.write(toThreeDecimalPlaces.format(cumulativeDistanceOfAllPoints * 0.000621371) + "," + toThreeDecimalPlaces.format(smoothedSpeedAllPoints * 3.6 * 0.621371) + ",");

                    writer.write(oneDataPoint.cadence + "," + oneDataPoint.steps + ",");

                    writer.write(oneDataPoint.bpm + ",");

                    // write some indicators of whether the data point was included or not
                    writer.write(oneDataPoint.satellitesInFix + "," + oneDataPoint.isIncluded + "," + oneDataPoint.isFilter1
                            + "," + oneDataPoint.isFilter2 + "," + oneDataPoint.isPaused + "," + oneDataPoint.isAutoPaused + ",");

                    if (i > 0) {
                        // Gaps are in whole seconds by integer division. The gap since the last
                        // included record is computed only once such a record has been seen.
                        durationSinceLastDataPoint = (oneDataPoint.time - lastDataPointTime) / 1000L;
                        if (lastIncludedDataPointTime > 0)
                            durationSinceLastIncluded = (oneDataPoint.time - lastIncludedDataPointTime) / 1000L;
                        // Distance since the last included record uses the same rule as the
                        // segments: steps times stride if either end lacks a fix, otherwise the
                        // haversine distance.
                        if ((Math.abs(oneDataPoint.latitude) < .001 && Math.abs(oneDataPoint.longitude) < .001) ||
                                (Math.abs(lastIncludedPointLatitude) < .001 && Math.abs(lastIncludedPointLongitude) < .001)) {
                            int derivedSteps = oneDataPoint.steps - lastIncludedPointSteps;
                            distanceSinceLastIncluded = derivedSteps * strideLengthInMetres;
                        }
                        else {
                            distanceSinceLastIncluded = haversineDistance(lastIncludedPointLatitude, lastIncludedPointLongitude, oneDataPoint.latitude, oneDataPoint.longitude);
                        }
                        // metres per millisecond times 3600 gives kph
                        speedSinceLastDataPoint = (float) (3600.0 * distanceInThisSegmentALLPOINTS / (oneDataPoint.time - lastDataPointTime));
                        // For example, 10 m over 4000 ms gives 3600 * 10 / 4000 = 9 kph.
                        speedSinceLastIncluded = (float) (3600.0 * distanceSinceLastIncluded) / (oneDataPoint.time - lastIncludedDataPointTime);
                    }

                    writer.write(durationSinceLastDataPoint + "," + durationSinceLastIncluded + ","
                            + toThreeDecimalPlaces.format(distanceInThisSegmentALLPOINTS) + ","
                            + toThreeDecimalPlaces.format(distanceSinceLastIncluded) + ","
                            + toThreeDecimalPlaces.format(speedSinceLastDataPoint) + ","
                            + toThreeDecimalPlaces.format(speedSinceLastIncluded) + ",");
                    writer.write("\r\n");

                    lastDataPointLatitude = oneDataPoint.latitude;
                    lastDataPointLongitude = oneDataPoint.longitude;
                    lastDataPointSteps = oneDataPoint.steps;
                    lastDataPointTime = oneDataPoint.time;

                    // An included row becomes the new reference for the "since last included"
                    // columns, and its distance restarts at 0.
                    if (oneDataPoint.isIncluded) {
                        lastIncludedPointLatitude = oneDataPoint.latitude;
                        lastIncludedPointLongitude = oneDataPoint.longitude;
                        lastIncludedDataPointTime = oneDataPoint.time;
                        lastIncludedPointSteps = oneDataPoint.steps;
                        distanceSinceLastIncluded = 0;
                    }
                }
            }

            writer.close();

            Toast.makeText(MainActivity.this,
                    "CSV file successfully written to \n/Android/data/org.telbenor.wearlogger/files/",
                    Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            Toast.makeText(MainActivity.this, "Error writing CSV file: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes collected data to a GPX file
     *
     */
    void writeGpxFile() {

        // Writes a GPX 1.1 track of included records that have a position. Heart rate and cadence
        // go in the track point extension when those streams exist.
        if (!getStoredData(true))
            return;

        File file = new File(getExternalFilesDir(null), fileName.substring(0,fileName.indexOf(".")) + ".gpx");
        Date date = new Date();
        // GPX times are UTC, so the formatter uses GMT and a literal Z.
        SimpleDateFormat gpxTimeSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        gpxTimeSDF.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\r\n");
            writer.write("<gpx version=\"1.1\" creator=\"Wear Logger\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\r\n");

            int i, nEntries = loggedData.size();
            boolean headerWritten = false;
            for (i = 0; i < nEntries; i++) {
                LogDataPoint oneDataPoint = (LogDataPoint) loggedData.elementAt(i);
                if (oneDataPoint.isIncluded) {
                    date.setTime(oneDataPoint.time);
                    // The metadata and track header are written at the first included record. If
                    // there is none, the file holds only the gpx element.
                    if (!headerWritten) {
                        writer.write("  <metadata>\r\n");
                        writer.write("    <time>" + gpxTimeSDF.format(date) + "</time>\r\n");
                        writer.write("  </metadata>\r\n");
                        writer.write("  <trk>\r\n");
                        writer.write("    <name>Wear Logger</name>\r\n");
                        writer.write("    <trkseg>\r\n");
                        headerWritten = true;
                    }

                    // skip points without a position fix
                    if (Math.abs(oneDataPoint.latitude) < 0.001 && Math.abs(oneDataPoint.longitude) < 0.001)
                        continue;

                    writer.write("      <trkpt lon=\"" + oneDataPoint.longitude + "\" lat=\"" + oneDataPoint.latitude + "\">\r\n");
                    writer.write("        <ele>" + oneDataPoint.altitude + "</ele>\r\n");
                    writer.write("        <time>" + gpxTimeSDF.format(date) + "</time>\r\n");
                    // heart rate and cadence go in the Garmin track point extension
                    if (heartRatePresent || cadencePresent) {
                        writer.write("        <extensions>\r\n");
                        writer.write("          <gpxtpx:TrackPointExtension>\r\n");
                    }
                    if (heartRatePresent)
                        writer.write("            <gpxtpx:hr>" + oneDataPoint.bpm + "</gpxtpx:hr>\r\n");
                    if (cadencePresent)
                        writer.write("            <gpxtpx:cad>" + oneDataPoint.cadence + "</gpxtpx:cad>\r\n");
                    if (heartRatePresent || cadencePresent) {
                        writer.write("          </gpxtpx:TrackPointExtension>\r\n");
                        writer.write("        </extensions>\r\n");
                    }
                    writer.write("      </trkpt>\r\n");
                }
            }
            if (headerWritten) {
                writer.write("    </trkseg>\r\n");
                writer.write("  </trk>\r\n");
            }
            writer.write("</gpx>\r\n");

            writer.close();

            Toast.makeText(MainActivity.this, "GPX file successfully written to \n/Android/data/org.telbenor.wearlogger/files/",
                    Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            Toast.makeText(MainActivity.this, "Error writing GPX file: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the computed distance, steps and heart points for editing. Add stores the values in
     * the editedGoogleFit fields and uploads to Google Fit, and the Health Connect button does the
     * same for Health Connect.
     */
    void editGFitData() {
        getStoredData(true);

        setContentView(R.layout.edit_google_fit_layout);

        NumberFormat threeDecimalPlaces = NumberFormat.getInstance();
        threeDecimalPlaces.setMinimumFractionDigits(3);
        threeDecimalPlaces.setMaximumFractionDigits(3);

        TextView distanceGFitTextView = findViewById(R.id.distanceGFitTextView);
        if (isMetric)
            distanceGFitTextView.setText("Distance in km");
        else
            distanceGFitTextView.setText("Distance in miles");

        EditText distanceGFitEditText = findViewById(R.id.distanceGFitEditText);
        EditText stepsGFitEditText = findViewById(R.id.stepsGFitEditText);
        EditText heartPointsGFitEditText = findViewById(R.id.heartPointsGFitEditText);

        double displayOverallDistance = overallDistance;
        // In imperial mode the metres are divided by 1.609344 before display. 5000 m shows as
        // 3.107 miles.
        if (!isMetric)
            displayOverallDistance = displayOverallDistance / 1.609344;

        distanceGFitEditText.setText(threeDecimalPlaces.format(displayOverallDistance / 1000.0));
        stepsGFitEditText.setText("" + overallStepCount);
        heartPointsGFitEditText.setText("" + (int)heartPoints);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "Cancelled", Toast.LENGTH_SHORT).show();
                updateMainView();
            }
        });

        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                double entryDistance = 0;
                try {
                    // A comma is accepted as the decimal separator. "3,107" miles becomes 3.107 *
                    // 1.609344, about 5.0 km, stored as about 5000 m.
                    entryDistance = Double.parseDouble(distanceGFitEditText.getText().toString().replace(",", "."));
                    if (!isMetric)
                        entryDistance = entryDistance * 1.609344;
                    editedGoogleFitOverallDistance = entryDistance * 1000;
                    // If a later field fails to parse, the values already assigned keep their new
                    // value and nothing is uploaded.
                    editedGoogleFitOverallStepCount = Integer.parseInt(stepsGFitEditText.getText().toString());
                    editedGoogleFitHeartPoints = Integer.parseInt(heartPointsGFitEditText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.this, "Bad number format, please try again", Toast.LENGTH_LONG).show();
                    return;
                }
                // readAndInsertGoogleFit rereads the file but does not touch the edited fields.
                // The upload finishes asynchronously after the main screen is shown again.
                readAndInsertGoogleFit(true);
                updateMainView();
            }
        });

        Button addHCButton = (Button) findViewById(R.id.addHCButton);
        addHCButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                double entryDistance = 0;
                try {
                    entryDistance = Double.parseDouble(distanceGFitEditText.getText().toString().replace(",", "."));
                    if (!isMetric)
                        entryDistance = entryDistance * 1.609344;
                    editedGoogleFitOverallDistance = entryDistance * 1000;
                    editedGoogleFitOverallStepCount = Integer.parseInt(stepsGFitEditText.getText().toString());
                    editedGoogleFitHeartPoints = Integer.parseInt(heartPointsGFitEditText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.this, "Bad number format, please try again", Toast.LENGTH_LONG).show();
                    return;
                }
                // Unlike Add, this leaves the edit screen in place.
                addSessionToHealthConnect();
            }
        });
    }



    /**
     * Builds the options screen. Radio listeners write the fields at once. Text fields are read
     * only when OK is tapped, which checks ranges, saves and syncs to the watch. Cancel restores
     * the snapshot below. The activity name is read first because the main screen is about to be
     * replaced.
     */
    void getOptions() {
        activityName = editTextActivityName.getText().toString();

        // Snapshot of every setting that a radio listener below changes at once, and of the numbers
        // that an OK ending in a parse error has already written. Cancel copies these back.
        // displayOptions is not in the snapshot.
        final boolean previousUseAmbient = useAmbient;
        final boolean previousUseWakeLock = useWakeLock;
        final boolean previousIsMetric=isMetric;
        final boolean previousVibrateOnLap = vibrateOnLap;
        final boolean previousSpeakLapTime = speakLapTime;
        final int previousCurrentHeight = currentHeight;
        final int previousCurrentAge = currentAge;
        final float previousLapDistance = lapDistance;
        final int previousVibrationLength = vibrationLength;
        final int previousPaceSmoothingInSeconds = paceSmoothingInSeconds;
        final boolean previousUseGps = useGps;
        final boolean previousUseHeartRateMonitor = useHeartRateMonitor;
        final int previousSamplingRateInSeconds = samplingRateInSeconds;
        final int previousNonGpsSamplingRateInSeconds = nonGpsSamplingRateInSeconds;
        final boolean previousDiscardIfDistanceLessThanAccuracy = discardIfDistanceLessThanAccuracy;
        final boolean previousUseChestStrapHRM = useChestStrapHRM;
        final boolean previousAutoUploadToGoogleFit = autoUploadToGoogleFit;
        final boolean previousAutoUploadToStrava = autoUploadToStrava;
        final boolean previousAutoUploadToHealthConnect=autoUploadToHealthConnect;
        final boolean previousUseAutoPause=useAutoPause;
        final boolean previousAutoStartOnFirstFix=autoStartOnFirstFix;
        final int previousAutoPauseTimeInSeconds=autoPauseTimeInSeconds;
        final float previousAutoPauseSpeedInKilometresPerHour=autoPauseSpeedInKilometresPerHour;
        final boolean previousShow24HourClock=show24HourClock;
        final boolean previousEstimateStepsFromDistance=estimateStepsFromDistance;
        final boolean previousAutoLockScreen=autoLockScreen;
        final boolean previousIsDebugMode=isDebugMode;
        final boolean previousUseGnssFullTracking=useGnssFullTracking;
        final int previousAccuracyFilterInMetres=accuracyFilterInMetres;

        // Lap distance is shown with two decimals and auto-pause speed with one.
        // NumberFormat.getInstance() follows the device locale, so the decimal separator may be a
        // comma. This is why OK replaces "," with "." before Float.parseFloat().
        NumberFormat twoDecimalPlaces=NumberFormat.getInstance();
        twoDecimalPlaces.setMinimumFractionDigits(2);
        twoDecimalPlaces.setMaximumFractionDigits(2);
        final NumberFormat oneDecimalPlace=NumberFormat.getInstance();
        oneDecimalPlace.setMinimumFractionDigits(1);
        oneDecimalPlace.setMaximumFractionDigits(1);

        setContentView(R.layout.options_layout);
        final ListView displayListView = findViewById(R.id.displayListView);

        final TextView displayModeText = findViewById(R.id.displayModeText);
        final TextView distanceLabel = findViewById(R.id.distanceText);
        final TextView heightEntryTextView=findViewById(R.id.heightEntryText);
        final TextView lapDistanceLabel=findViewById(R.id.lapDistanceTextView);
        final TextView autoPauseTimeLabel=findViewById(R.id.autoPauseTimeInSecondsTextView);
        final TextView autoPauseSpeedLabel=findViewById(R.id.autoPauseSpeedTextView);
        final TextView stepsText=findViewById(R.id.stepsText);

        final EditText ageEntry = findViewById(R.id.ageEntry);
        ageEntry.setText(""+currentAge);

        final EditText heightEntry = findViewById(R.id.heightEntry);
        heightEntry.setText(""+currentHeight);

        final EditText autoPauseTimeEntry = findViewById(R.id.autoPauseTimeInSecondsEditText);
        autoPauseTimeEntry.setText(""+autoPauseTimeInSeconds);

        final EditText autoPauseSpeedEditText = findViewById(R.id.autoPauseSpeedEditText);

        // Always-on maps to useAmbient false. Ambient 1 is ambient with the wake lock, and ambient
        // 2 is ambient without it. A stored useAmbient of false shows always-on whatever the wake
        // lock flag is.
        final RadioGroup radioGroup0 = findViewById(R.id.radioGroup0);
        if (!useAmbient) {
            radioGroup0.check(R.id.alwaysOn);
            displayModeText.setText("Always on mode, best for visibility, uses more battery");
        }
        if ((useAmbient) && (useWakeLock)) {
            radioGroup0.check(R.id.ambient_1);
            displayModeText.setText("Ambient mode, screen updates every second, uses less battery than always on");
        }
        if ((useAmbient) && (!useWakeLock)) {
            radioGroup0.check(R.id.ambient_2);
            displayModeText.setText("Ambient mode, processor sleeps periodically, uses least battery");
        }

        radioGroup0.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.alwaysOn) {
                    useAmbient = false;
                    useWakeLock=true;
                    displayModeText.setText("Always on mode, best for visibility, uses more battery");
                }
                if(checkedId==R.id.ambient_1) {
                    useAmbient = true;
                    useWakeLock=true;
                    displayModeText.setText("Ambient mode, screen updates every second, uses less battery than always on");
                }
                if(checkedId==R.id.ambient_2) {
                    useAmbient = true;
                    useWakeLock=false;
                    displayModeText.setText("Ambient mode, processor sleeps periodically, uses least battery");
                }
            }
        });
        final RadioGroup radioGroup15 = findViewById(R.id.radioGroup15);
        final TextView unlockMethodExplanation = findViewById(R.id.unlockMethodExplanation);
        if (autoLockScreen) radioGroup15.check(R.id.autoLockYes);
        else radioGroup15.check(R.id.autoLockNo);

        radioGroup15.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.autoLockNo) {
                    autoLockScreen = false;
               }
                if(checkedId==R.id.autoLockYes) {
                    autoLockScreen = true;
                }


            }
        });
        unlockMethodExplanation.setText("If enabled, display will be locked after ten seconds. To unlock, press the top button or crown for two seconds.");
        if (isMetric) {
            distanceLabel.setText("Distance on watch will be in kilometres");

            heightEntryTextView.setText("Height in cm (to estimate step length)");
            lapDistanceLabel.setText("Lap distance in kilometres");
            autoPauseSpeedLabel.setText("Minimum speed in KPH (biking only)");
            // Speeds are stored in kph. In imperial mode 3 kph is shown as 1.9 mph.
            autoPauseSpeedEditText.setText(oneDecimalPlace.format(autoPauseSpeedInKilometresPerHour));

        } else {
            distanceLabel.setText("Distance on watch will be in miles");
            heightEntryTextView.setText("Height in inches (to estimate step length)");
            lapDistanceLabel.setText("Lap distance in miles");
            autoPauseSpeedLabel.setText("Minimum speed in MPH (biking only)");
            autoPauseSpeedEditText.setText(oneDecimalPlace.format(autoPauseSpeedInKilometresPerHour/1.609344));

        }


        final EditText lapDistanceEntry=findViewById(R.id.lapDistanceEditText);
        final TextView vibrationLengthLabel=findViewById(R.id.vibrationLengthTextView);
        final EditText vibrationLengthEntry=findViewById(R.id.vibrationLengthEditText);
        lapDistanceEntry.setText(twoDecimalPlaces.format(lapDistance));
        vibrationLengthEntry.setText(""+vibrationLength);

        final RadioGroup radioGroup1 = findViewById(R.id.radioGroup1);
        if (isMetric) {
            radioGroup1.check(R.id.metric);
        }
        else {
            radioGroup1.check(R.id.imperial);
        }

        radioGroup1.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching units converts the height field. 70 inches becomes 178 cm and 178 cm
                // becomes 70 inches. The lap distance number is not converted, so the same number
                // is read in the new unit.
                if (checkedId==R.id.metric) {
                    isMetric = true;
                    distanceLabel.setText("Distance on watch will be in kilometres");
                    
                    heightEntryTextView.setText("Height in cm (to estimate step length)");
                    lapDistanceLabel.setText("Lap distance in kilometres");
                    autoPauseSpeedLabel.setText("Minimum speed in KPH (biking only)");
                    autoPauseSpeedEditText.setText(oneDecimalPlace.format(autoPauseSpeedInKilometresPerHour));
                    currentHeight=Math.round(currentHeight*2.54f);
                    heightEntry.setText(""+currentHeight);

                }
                if(checkedId==R.id.imperial) {
                    isMetric = false;
                    distanceLabel.setText("Distance on watch will be in miles");
                    heightEntryTextView.setText("Height in inches (to estimate step length)");
                    lapDistanceLabel.setText("Lap distance in miles");
                    autoPauseSpeedLabel.setText("Minimum speed in MPH (biking only)");
                    autoPauseSpeedEditText.setText(oneDecimalPlace.format(autoPauseSpeedInKilometresPerHour/1.609344));
                    currentHeight=Math.round(currentHeight/2.54f);
                    heightEntry.setText(""+currentHeight);
                }
            }
        });

        final RadioGroup radioGroup13 = findViewById(R.id.radioGroup13);
        if (autoStartOnFirstFix) radioGroup13.check(R.id.autoStartYes);
        else radioGroup13.check(R.id.autoStartNo);
        radioGroup13.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.autoStartNo) autoStartOnFirstFix = false;
                if (checkedId==R.id.autoStartYes) autoStartOnFirstFix = true;
            }
        });
        final RadioGroup radioGroup2 = findViewById(R.id.radioGroup2);
        if ( (vibrateOnLap) && (speakLapTime)) {
            radioGroup2.check(R.id.vibrateOnLapsVibrateAndSpeak);
        }
        else if ( (vibrateOnLap) && (!speakLapTime)) {
            radioGroup2.check(R.id.vibrateOnLapsVibrateOnly);
        }
        else if ( (!vibrateOnLap) && (speakLapTime)) {
            radioGroup2.check(R.id.vibrateOnLapsSpeakOnly);
        }
        else {
            // With neither vibration nor speech on laps, the lap distance and vibration length
            // views are taken out of the layout.
            radioGroup2.check(R.id.vibrateOnLapsNoVibrationOrSpeech);
            ((ViewGroup)lapDistanceLabel.getParent()).removeView(lapDistanceLabel);
            ((ViewGroup)lapDistanceEntry.getParent()).removeView(lapDistanceEntry);
            ((ViewGroup)vibrationLengthLabel.getParent()).removeView(vibrationLengthLabel);
            ((ViewGroup)vibrationLengthEntry.getParent()).removeView(vibrationLengthEntry);
        }
        radioGroup2.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // the lap views are only re-inserted (at their layout positions) if they were removed
                if (checkedId==R.id.vibrateOnLapsVibrateAndSpeak) {
                    // The views are added back only when both flags were false, meaning they are
                    // detached. Adding a view that still has a parent throws an exception.
                    if ((!vibrateOnLap) && (!speakLapTime)) {
                        ((ViewGroup) distanceLabel.getParent()).addView(lapDistanceLabel, 17);
                        ((ViewGroup) distanceLabel.getParent()).addView(lapDistanceEntry, 18);
                        ((ViewGroup) distanceLabel.getParent()).addView(vibrationLengthLabel, 19);
                        ((ViewGroup) distanceLabel.getParent()).addView(vibrationLengthEntry, 20);
                    }
                    vibrateOnLap = true;
                    speakLapTime = true;
                }
                if (checkedId==R.id.vibrateOnLapsVibrateOnly) {
                    if ((!vibrateOnLap) && (!speakLapTime)) {
                        ((ViewGroup) distanceLabel.getParent()).addView(lapDistanceLabel, 17);
                        ((ViewGroup) distanceLabel.getParent()).addView(lapDistanceEntry, 18);
                        ((ViewGroup) distanceLabel.getParent()).addView(vibrationLengthLabel, 19);
                        ((ViewGroup) distanceLabel.getParent()).addView(vibrationLengthEntry, 20);
                    }
                    vibrateOnLap = true;
                    speakLapTime = false;
                }
                if (checkedId==R.id.vibrateOnLapsSpeakOnly) {
                    if ((!vibrateOnLap) && (!speakLapTime)) {
                        ((ViewGroup) distanceLabel.getParent()).addView(lapDistanceLabel, 17);
                        ((ViewGroup) distanceLabel.getParent()).addView(lapDistanceEntry, 18);
                        ((ViewGroup) distanceLabel.getParent()).addView(vibrationLengthLabel, 19);
                        ((ViewGroup) distanceLabel.getParent()).addView(vibrationLengthEntry, 20);
                    }
                    vibrateOnLap = false;
                    speakLapTime = true;
                }
                if (checkedId==R.id.vibrateOnLapsNoVibrationOrSpeech) {
                    ((ViewGroup)lapDistanceLabel.getParent()).removeView(lapDistanceLabel);
                    ((ViewGroup)lapDistanceEntry.getParent()).removeView(lapDistanceEntry);
                    ((ViewGroup)vibrationLengthLabel.getParent()).removeView(vibrationLengthLabel);
                    ((ViewGroup)vibrationLengthEntry.getParent()).removeView(vibrationLengthEntry);
                    vibrateOnLap = false;
                    speakLapTime = false;
                }

            }
        });
        final EditText paceSmoothingEditText = findViewById(R.id.paceSmoothingEditText);
        paceSmoothingEditText.setText(""+paceSmoothingInSeconds);
        final RadioGroup radioGroup3 = findViewById(R.id.radioGroup3);
        // The display list always opens on the top position, matching previouslySelectedDisplay
        // set just below.
        radioGroup3.check(R.id.topDisplay);
        final ArrayList<String> list=new ArrayList<>();
        list.add("Distance");
        list.add("Timer");
        list.add("Heart rate");
        list.add("Clock");
        list.add("Current pace");
        list.add("Lap pace");
        list.add("Overall pace");
        list.add("Cadence");
        list.add("Speed");
        list.add("Battery");
        list.add("Satellites");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.simple_list_item_multiple_choice_18sp, list);
        displayListView.setAdapter(adapter);
        displayListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        expandListViewHeight(displayListView);
        // The 11 list rows match the 11 rows of displayOptions and the "dis" keys, in the order
        // added above.
        for (int i=0; i<11; i++)
            displayListView.setItemChecked(i, displayOptions[i][0]);
        previouslySelectedDisplay = 0;



        radioGroup3.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // save old value
                for (int i=0; i<11; i++)
                    displayOptions[i][previouslySelectedDisplay] = displayListView.isItemChecked(i);
                if (checkedId == R.id.topDisplay) {
                    for (int i=0; i<11; i++)
                        displayListView.setItemChecked(i, displayOptions[i][0]);
                    previouslySelectedDisplay = 0;
                }
                if (checkedId == R.id.middleDisplay) {
                    for (int i=0; i<11; i++)
                        displayListView.setItemChecked(i, displayOptions[i][1]);
                    previouslySelectedDisplay = 1;
               }
                if (checkedId == R.id.bottomDisplay) {
                    for (int i=0; i<11; i++)
                        displayListView.setItemChecked(i, displayOptions[i][2]);
                    previouslySelectedDisplay = 2;
                }

            }
        });


        final RadioGroup radioGroup10 = findViewById(R.id.radioGroup10);
        // The ids are inverted: defaultTimeNo turns the 24-hour clock on and defaultTimeYes turns
        // it off.
        if (show24HourClock) radioGroup10.check(R.id.defaultTimeNo);
        else radioGroup10.check(R.id.defaultTimeYes);
        radioGroup10.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.defaultTimeNo) show24HourClock = true;
                if (checkedId==R.id.defaultTimeYes) show24HourClock = false;

            }
        });
        final RadioGroup radioGroup8 = findViewById(R.id.radioGroup8);
        if (useAutoPause) radioGroup8.check(R.id.autoPauseYes);
        else {
            // With auto-pause off, its time and speed views are taken out of the layout until Yes
            // is chosen.
            radioGroup8.check(R.id.autoPauseNo);
            ((ViewGroup)autoPauseTimeLabel.getParent()).removeView(autoPauseTimeLabel);
            ((ViewGroup)autoPauseTimeEntry.getParent()).removeView(autoPauseTimeEntry);
            ((ViewGroup)autoPauseSpeedLabel.getParent()).removeView(autoPauseSpeedLabel);
            ((ViewGroup)autoPauseSpeedEditText.getParent()).removeView(autoPauseSpeedEditText);

        }
        radioGroup8.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.autoPauseNo) {
                    useAutoPause = false;
                    ((ViewGroup)autoPauseTimeLabel.getParent()).removeView(autoPauseTimeLabel);
                    ((ViewGroup)autoPauseTimeEntry.getParent()).removeView(autoPauseTimeEntry);
                    ((ViewGroup)autoPauseSpeedLabel.getParent()).removeView(autoPauseSpeedLabel);
                    ((ViewGroup)autoPauseSpeedEditText.getParent()).removeView(autoPauseSpeedEditText);
                }
                if (checkedId==R.id.autoPauseYes) {
                    useAutoPause = true;
                    // insertion point shifts when the lap views are present
                    int offset;
                    // Insert position inside the parent layout. It is 30 when the lap views are
                    // attached and 26 when they are not. Both numbers depend on the child order of
                    // options_layout.
                    if (vibrateOnLap||speakLapTime) offset = 30;
                    else offset = 26;
                    ((ViewGroup) distanceLabel.getParent()).addView(autoPauseTimeLabel, offset++);
                    ((ViewGroup) distanceLabel.getParent()).addView(autoPauseTimeEntry, offset++);
                    ((ViewGroup) distanceLabel.getParent()).addView(autoPauseSpeedLabel, offset++);
                    ((ViewGroup) distanceLabel.getParent()).addView(autoPauseSpeedEditText, offset++);
                }
            }
        });

        final RadioGroup radioGroup14 = findViewById(R.id.radioGroup14);
        if (estimateStepsFromDistance) {
            radioGroup14.check(R.id.distanceSteps);
            stepsText.setText("Steps will be estimated from distance");
        }
        else {
            radioGroup14.check(R.id.pedometerSteps);
            stepsText.setText("Pedometer will be used for steps");
        }

        radioGroup14.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.distanceSteps) {
                    estimateStepsFromDistance = true;
                    stepsText.setText("Steps will be estimated from distance");
                }
                if(checkedId==R.id.pedometerSteps) {
                    estimateStepsFromDistance = false;
                    stepsText.setText("Pedometer will be used for steps");
                }

            }
        });
        final RadioGroup radioGroup19 = findViewById(R.id.radioGroup19);
        if (useChestStrapHRM) radioGroup19.check(R.id.chestStrapHRM);
        else radioGroup19.check(R.id.watchHRM);

        radioGroup19.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.chestStrapHRM) {
                    useChestStrapHRM = true;
                    if (mDeviceAddress.equals(""))
                        Toast.makeText(MainActivity.this, "Please pair chest strap", Toast.LENGTH_LONG).show();
                }
                if(checkedId==R.id.watchHRM) {
                    useChestStrapHRM = false;
                }
            }
        });

        final RadioGroup radioGroup6 = findViewById(R.id.radioGroup6);
        if (autoUploadToGoogleFit) radioGroup6.check(R.id.autoGFit);
        else radioGroup6.check(R.id.manualGFit);
        radioGroup6.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId==R.id.autoGFit) {
                    // Automatic Google Fit upload requires an account already granted these data
                    // types. Otherwise the radio is put back to manual, which fires this listener
                    // again and keeps the flag false.
                    FitnessOptions fitnessOptions = FitnessOptions.builder()
                            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_STEP_COUNT_CADENCE, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                            .build();
                    if (!GoogleSignIn.hasPermissions(
                            GoogleSignIn.getLastSignedInAccount(MainActivity.this),
                            fitnessOptions)) {
                        Toast.makeText(MainActivity.this, "You need to sign-in to Google first",Toast.LENGTH_LONG).show();
                        radioGroup6.check(R.id.manualGFit);
                        autoUploadToGoogleFit = false;
                    }
                    else
                        autoUploadToGoogleFit = true;
                }
                if(checkedId==R.id.manualGFit) {
                    autoUploadToGoogleFit = false;
                }
            }
        });

        final RadioGroup radioGroup7 = findViewById(R.id.radioGroup7);
        if (autoUploadToStrava) radioGroup7.check(R.id.autoStrava);
        else radioGroup7.check(R.id.manualStrava);
        radioGroup7.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId==R.id.autoStrava) {
                    // Automatic Strava upload needs a stored refresh token. Otherwise the radio is
                    // put back to manual.
                    if (stravaRefreshToken.length()==0) {
                        Toast.makeText(MainActivity.this, "You need to sign-in to Strava first",Toast.LENGTH_LONG).show();
                        radioGroup7.check(R.id.manualStrava);
                        autoUploadToStrava = false;
                        return;
                    }
                    else
                        autoUploadToStrava = true;
                }
                if(checkedId==R.id.manualStrava) {
                    autoUploadToStrava = false;
                }
            }
        });

        final RadioGroup radioGroup18 = findViewById(R.id.radioGroup18);
        if (autoUploadToHealthConnect) radioGroup18.check(R.id.autoHealthConnect);
        else radioGroup18.check(R.id.manualHealthConnect);
        radioGroup18.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId==R.id.autoHealthConnect) {
                    autoUploadToHealthConnect = true;
                }
                if(checkedId==R.id.manualHealthConnect) {
                    autoUploadToHealthConnect = false;
                }
            }
        });

        final RadioGroup radioGroup4 = findViewById(R.id.radioGroup4);
        if (useHeartRateMonitor) radioGroup4.check(R.id.enableHrMonitor);
        else radioGroup4.check(R.id.disableHrMonitor);
        radioGroup4.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.enableHrMonitor) {
                    useHeartRateMonitor = true;
                }
                if(checkedId==R.id.disableHrMonitor) {
                    useHeartRateMonitor = false;
                }

            }
        });

        final RadioGroup radioGroup12 = findViewById(R.id.radioGroup12);
        if (useGps) radioGroup12.check(R.id.enableGpsTracking);
        else radioGroup12.check(R.id.disableGpsTracking);
        radioGroup12.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.enableGpsTracking) {
                    useGps = true;
                }
                if(checkedId==R.id.disableGpsTracking) {
                    useGps = false;
                }

            }
        });

        final RadioGroup radioGroup20 = findViewById(R.id.radioGroup20);
        if (useGnssFullTracking) radioGroup20.check(R.id.enableGnssFullTracking);
        else radioGroup20.check(R.id.disableGnssFullTracking);
        radioGroup20.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.enableGnssFullTracking) {
                    useGnssFullTracking = true;
                }
                if(checkedId==R.id.disableGnssFullTracking) {
                    useGnssFullTracking = false;
                }

            }
        });

        final EditText samplingRateEditText = findViewById(R.id.gpsSamplingRateEditText);
        samplingRateEditText.setText(""+samplingRateInSeconds);
        final EditText nonGpsSamplingRateEditText = findViewById(R.id.nonGpsSamplingRateEditText);
        nonGpsSamplingRateEditText.setText(""+nonGpsSamplingRateInSeconds);
        final RadioGroup radioGroup5 = findViewById(R.id.radioGroup5);
        if (discardIfDistanceLessThanAccuracy) radioGroup5.check(R.id.discard);
        else radioGroup5.check(R.id.keep);
        radioGroup5.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.discard) discardIfDistanceLessThanAccuracy = true;
                if(checkedId==R.id.keep) discardIfDistanceLessThanAccuracy = false;
            }
        });

        final EditText accuracyFilterEditText = findViewById(R.id.accuracyFilterEditText);
        accuracyFilterEditText.setText(""+accuracyFilterInMetres);
        final RadioGroup radioGroup17 = findViewById(R.id.radioGroup17);
        if (isDebugMode) radioGroup17.check(R.id.debugOn);
        else radioGroup17.check(R.id.debugOff);

        radioGroup17.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.debugOn) isDebugMode=true;
                if (checkedId==R.id.debugOff) isDebugMode=false;
            }

        });

        final Button buttonCancel = findViewById(R.id.cancelButton);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            // Restores every value in the snapshot. Cancel saves nothing, so the stored
            // preferences are unchanged.
            public void onClick(View view) {
                isMetric = previousIsMetric;
                vibrateOnLap = previousVibrateOnLap;
                speakLapTime = previousSpeakLapTime;
                currentHeight=previousCurrentHeight;
                currentAge = previousCurrentAge;
                lapDistance = previousLapDistance;
                vibrationLength = previousVibrationLength;
                paceSmoothingInSeconds = previousPaceSmoothingInSeconds;
                useAmbient = previousUseAmbient;
                useWakeLock = previousUseWakeLock;
                useGps = previousUseGps;
                useHeartRateMonitor= previousUseHeartRateMonitor;
                samplingRateInSeconds = previousSamplingRateInSeconds;
                nonGpsSamplingRateInSeconds = previousNonGpsSamplingRateInSeconds;
                discardIfDistanceLessThanAccuracy = previousDiscardIfDistanceLessThanAccuracy;
                useChestStrapHRM = previousUseChestStrapHRM;
                autoUploadToGoogleFit = previousAutoUploadToGoogleFit;
                autoUploadToStrava = previousAutoUploadToStrava;
                autoUploadToHealthConnect = previousAutoUploadToHealthConnect;
                useAutoPause = previousUseAutoPause;
                autoStartOnFirstFix = previousAutoStartOnFirstFix;
                autoPauseTimeInSeconds = previousAutoPauseTimeInSeconds;
                autoPauseSpeedInKilometresPerHour = previousAutoPauseSpeedInKilometresPerHour;
                show24HourClock = previousShow24HourClock;
                estimateStepsFromDistance = previousEstimateStepsFromDistance;
                autoLockScreen = previousAutoLockScreen;
                isDebugMode = previousIsDebugMode;
                accuracyFilterInMetres = previousAccuracyFilterInMetres;
                useGnssFullTracking = previousUseGnssFullTracking;
                Toast.makeText(MainActivity.this, "Cancelled", Toast.LENGTH_SHORT).show();
                updateMainView();

            }
        });
        final Button buttonOk = findViewById(R.id.okButton);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Saves the list's checks for the position on screen before the text fields are
                // read.
                for (int i=0; i<11; i++)
                    displayOptions[i][previouslySelectedDisplay] = displayListView.isItemChecked(i);

                // Each value is kept only within its range, and otherwise the old value stays
                // without notice: age 5 to 100, height 30 to 300, lap 0 to 25, vibration 100 to
                // 5000 ms, accuracy filter 30 to 9999.
                try {
                    int i = Integer.parseInt(ageEntry.getText().toString());
                    if (i>=5 && i<= 100) currentAge=i;
                    i = Integer.parseInt(heightEntry.getText().toString());
                    if (i>=30 && i<= 300) currentHeight=i;
                    // 178 cm gives 1.78 m, and 70 inches gives 70 / 39.37, about 1.778 m.
                    currentHeightInMetres= (isMetric) ? currentHeight /100.0f : currentHeight /39.37f;
                    // The comma is replaced because the field may have been filled by the
                    // locale-formatted twoDecimalPlaces above.
                    float dist=Float.parseFloat(lapDistanceEntry.getText().toString().replace(",", "."));
                    if (dist>=0.0 && dist<=25.0) lapDistance=dist;
                    i = Integer.parseInt(vibrationLengthEntry.getText().toString());
                    if (i>=100 && i<= 5000) vibrationLength=i;
                    i = Integer.parseInt(paceSmoothingEditText.getText().toString());
                    if (i>=1 && i<= 600) paceSmoothingInSeconds=i;
                    i = Integer.parseInt(samplingRateEditText.getText().toString());
                    if (i>=1 && i<= 60) samplingRateInSeconds=i;
                    i = Integer.parseInt(nonGpsSamplingRateEditText.getText().toString());
                    if (i>=1 && i<= 60) nonGpsSamplingRateInSeconds= i;
                    i = Integer.parseInt(autoPauseTimeEntry.getText().toString());
                    if (i>=1 && i<= 60) autoPauseTimeInSeconds = i;
                    // The speed is in the unit on screen, so the range check below applies to mph in
                    // imperial mode.
                    float autoPauseSpeed=Float.parseFloat(autoPauseSpeedEditText.getText().toString().replace(",", "."));
                    if (autoPauseSpeed>0.0 && autoPauseSpeed<20.0) autoPauseSpeedInKilometresPerHour=autoPauseSpeed;
                    i = Integer.parseInt(accuracyFilterEditText.getText().toString());
                    if (i>=30 && i<= 9999) accuracyFilterInMetres = i;
                    // In imperial mode the mph value is converted back to kph. 2.0 mph is stored
                    // as about 3.219 kph.
                    if (!isMetric && autoPauseSpeed>0.0 && autoPauseSpeed<20.0) autoPauseSpeedInKilometresPerHour=autoPauseSpeed*1.609344f;

                }
                catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.this, "Bad number format, please try again", Toast.LENGTH_LONG).show();
                    return;
                }
                // Saves to preferences first and then sends the same values to the watch.
                putPreferences();
                writeSettingsToWatch();
                Toast.makeText(MainActivity.this, "Updated", Toast.LENGTH_SHORT).show();
                updateMainView();
            }
        });

    }


    /**
     * Sends all watch settings as one data item at "/wearlogger2". The data layer notifies
     * listeners only when an item's content changes, so an unchanged set causes no update on the
     * watch.
     */
    void writeSettingsToWatch(){
        // we'll need a DataMapRequest
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/wearlogger2");

        putDataMapRequest.getDataMap().putBoolean("isMetric", isMetric);
        putDataMapRequest.getDataMap().putFloat("lapDistance", lapDistance);
        putDataMapRequest.getDataMap().putInt("vibrationLength", vibrationLength);
        putDataMapRequest.getDataMap().putInt("paceSmoothingInSeconds", paceSmoothingInSeconds);
        putDataMapRequest.getDataMap().putBoolean("useAmbient", useAmbient);
        putDataMapRequest.getDataMap().putBoolean("useWakeLock", useWakeLock);
        putDataMapRequest.getDataMap().putBoolean("useGps", useGps);
        putDataMapRequest.getDataMap().putBoolean("useHeartRateMonitor", useHeartRateMonitor);
        putDataMapRequest.getDataMap().putBoolean("useChestStrapHRM", useChestStrapHRM);
        putDataMapRequest.getDataMap().putInt("samplingRateInSeconds", samplingRateInSeconds);
        putDataMapRequest.getDataMap().putInt("nonGpsSamplingRateInSeconds", nonGpsSamplingRateInSeconds);
        putDataMapRequest.getDataMap().putBoolean("discardIfDistanceLessThanAccuracy", discardIfDistanceLessThanAccuracy);
        putDataMapRequest.getDataMap().putInt("minimumDataPoints", minimumDataPoints);
        putDataMapRequest.getDataMap().putBoolean("isUsingBike", isUsingBike);
        putDataMapRequest.getDataMap().putBoolean("isRunning", isRunning);
        putDataMapRequest.getDataMap().putBoolean("useAutoPause", useAutoPause);
        putDataMapRequest.getDataMap().putBoolean("autoStartOnFirstFix", autoStartOnFirstFix);
        putDataMapRequest.getDataMap().putInt("autoPauseTimeInSeconds", autoPauseTimeInSeconds);
        putDataMapRequest.getDataMap().putFloat("autoPauseSpeedInKilometresPerHour", autoPauseSpeedInKilometresPerHour);
        putDataMapRequest.getDataMap().putBoolean("show24HourClock", show24HourClock);
        putDataMapRequest.getDataMap().putFloat("strideLengthInMetres", strideLengthInMetres);
        putDataMapRequest.getDataMap().putFloat("currentHeightInMetres", currentHeightInMetres);
        putDataMapRequest.getDataMap().putBoolean("autoLockScreen", autoLockScreen);
        putDataMapRequest.getDataMap().putBoolean("isDebugMode", isDebugMode);
        putDataMapRequest.getDataMap().putInt("accuracyFilterInMetres", accuracyFilterInMetres);
        putDataMapRequest.getDataMap().putBoolean("vibrateOnLap", vibrateOnLap);
        putDataMapRequest.getDataMap().putBoolean("speakLapTime", speakLapTime);
        putDataMapRequest.getDataMap().putBoolean("useGnssFullTracking", useGnssFullTracking);
        putDataMapRequest.getDataMap().putString("mDeviceAddress", mDeviceAddress);

        for (int i = 0; i < 3; i++){
            for (int j = 0; j < 11; j++){
                // Keys are "dis" + row + column. The column is a single digit, so row 10 gives
                // "dis100" to "dis102", which cannot clash with row 1's "dis10" to "dis12".
                putDataMapRequest.getDataMap().putBoolean("dis" + j + i, displayOptions[j][i]);
            }
        }
        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
        // Urgent items are sent right away instead of being batched by the data layer.
        putDataRequest.setUrgent();
        DataClient dataClient = Wearable.getDataClient(MainActivity.this);
        dataClient.putDataItem(putDataRequest);
    }

    /**
     * Deletes every Google Fit data point and session between the start of the from day and
     * 23:59:59 of the to day, local time. The result arrives asynchronously as a toast after the
     * main screen is back.
     */
    private void deleteGFitData(){
        // This method deletes data in Google Fit: no way back!
        // save the activity name entered by the user
        activityName = editTextActivityName.getText().toString();

        // replace the current GUI
        setContentView(R.layout.delete_data_layout);

        // used to get the to and from times
        Calendar calFromTime = Calendar.getInstance();
        Calendar calToTime = Calendar.getInstance();
        calFromTime.setTimeInMillis(System.currentTimeMillis());
        calToTime.setTimeInMillis(System.currentTimeMillis());

        // link the date pickers with local variables
        final DatePicker fromDatePicker = (DatePicker) findViewById(R.id.fromDatePicker);
        final DatePicker toDatePicker = (DatePicker) findViewById(R.id.toDatePicker);
        // Both pickers start at today, so OK with no change clears today only.
        fromDatePicker.updateDate(calFromTime.get(Calendar.YEAR), calFromTime.get(Calendar.MONTH), calFromTime.get(Calendar.DAY_OF_MONTH));
        toDatePicker.updateDate(calToTime.get(Calendar.YEAR), calToTime.get(Calendar.MONTH), calToTime.get(Calendar.DAY_OF_MONTH));

        Button b = (Button) findViewById(R.id.cancelButton);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(MainActivity.this,"Cancelled",Toast.LENGTH_SHORT).show();
                updateMainView();
            }
        });

        b = (Button) findViewById(R.id.okButton);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //Start at midnight for from time
                calFromTime.set(fromDatePicker.getYear(), fromDatePicker.getMonth(),
                        fromDatePicker.getDayOfMonth(), 0, 0, 0);
                //End at 11:59:59 pm for to time
                calToTime.set(toDatePicker.getYear(), toDatePicker.getMonth(),
                        toDatePicker.getDayOfMonth(), 23, 59, 59);
                // A from day after the to day is refused before any request is sent.
                if (calFromTime.after(calToTime)) {
                    Toast.makeText(MainActivity.this, "The from date must not be after the to date", Toast.LENGTH_LONG).show();
                    return;
                }

                DataDeleteRequest deleteRequest = new DataDeleteRequest.Builder()
                        .setTimeInterval(calFromTime.getTimeInMillis(), calToTime.getTimeInMillis(), TimeUnit.MILLISECONDS)
                        .deleteAllData()
                        .deleteAllSessions()
                        .build();

                Fitness.getHistoryClient(MainActivity.this, GoogleSignIn.getLastSignedInAccount(MainActivity.this))
                        .deleteData(deleteRequest)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toast.makeText(MainActivity.this, "Successfully deleted data", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(MainActivity.this, "Failed to delete data" + task.getException(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                updateMainView();
            }
        });
    }

    /**
     * Starts a scan that stops itself after SCAN_PERIOD, or stops one at once. It returns without
     * doing anything if there is no adapter or, on Android 12 and later, if either Bluetooth
     * permission is missing.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter == null)
            return; // can't scan
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)){
                return; // permissions not granted
        }
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                            return; // permission not granted
                    }
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    scanButton.setText("Scan");
                    expandListViewHeight(devicesListView);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            scanButton.setText("Stop");
        } else {
            mScanning = false;
            // onPause calls this even if the device screen was never opened, so scanButton may
            // still be null.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if(scanButton != null){
                scanButton.setText("Scan");
            }
        }
    }

    /**
     * Opens the device list after checking for Bluetooth LE support, an adapter and, on Android 12
     * and later, the scan and connect permissions. If permissions are requested,
     * onRequestPermissionsResult calls this again once both are granted.
     */
    void showBluetoothLeDevices(){
        mHandler = new Handler(); // used for BLE scan

        // verify Bluetooth LE features are present
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            android.widget.Toast.makeText(this, "Bluetooth LE not supported", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // get a reference to the bluetooth adapter on this device
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // check whether bluetooth is supported
        if (mBluetoothAdapter == null) {
            android.widget.Toast.makeText(this, "Bluetooth not supported", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // need the BLUETOOTH_SCAN, and BLUETOOTH_CONNECT permissions from API31 onwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)){
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, BT_PERMISSIONS_GRANTED_CODE);
                return;
            }
        // Fresh lists and adapter each time, so devices from an earlier scan are not shown.
        deviceNameArrayList = new ArrayList<>();  // to hold device names for adapter
        deviceAddressArrayList = new ArrayList<>();  // to hold device addresses for adapter
         // initialise the support for the ListView
        devicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1);
        // set the GUI
        setContentView(R.layout.bt_le_devices_layout);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        devicesListView = (ListView) findViewById(R.id.devicesListView);
        devicesListView.setAdapter(devicesArrayAdapter);
        devicesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        expandListViewHeight(devicesListView);

        // set up a listener for the cancelButton
        Button b = (Button) findViewById(R.id.cancelButton);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(MainActivity.this,"Cancelled",Toast.LENGTH_LONG).show();
                scanLeDevice(false);
                updateMainView();
            }
        });

        // set up a listener for the scanButton
        scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // scan or stop scan
                if(scanButton.getText().equals("Scan"))
                    scanLeDevice(true);
                else if(scanButton.getText().equals("Stop"))
                    scanLeDevice(false);
            }
        });

        // set up a listener for the doneButton
        b = (Button) findViewById(R.id.doneButton);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // iterate across the selected items in the ListView
                int listViewCount = devicesListView.getCount();
                int selectedItem = -1;
                // The list allows only one checked row, and the loop keeps the last checked index.
                for (int i=0; i<listViewCount; i++){
                    if (devicesListView.isItemChecked(i))
                        selectedItem = i;
                }
                // warn user if no items selected and exit
                if (selectedItem < 0){
                    Toast.makeText(MainActivity.this,"No device selected",Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(MainActivity.this,"Sent device details to watch",Toast.LENGTH_LONG).show();
                scanLeDevice(false);
                // get the device address
                mDeviceAddress = deviceAddressArrayList.get(selectedItem);
                // insert the device address into the phone preferences and send it to the watch
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("mDeviceAddress", mDeviceAddress);
                editor.commit();
                // The timestamp makes each item differ, so sending the same address again still
                // reaches the watch as a change.
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/wearlogger4");
                putDataMapRequest.getDataMap().putLong("longTime", System.currentTimeMillis());
                putDataMapRequest.getDataMap().putString("mDeviceAddress", mDeviceAddress);
                PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
                putDataRequest.setUrgent();
                DataClient dataClient = Wearable.getDataClient(MainActivity.this);
                dataClient.putDataItem(putDataRequest);
                // refresh the activity
                updateMainView();
            }
        });
        // Scanning starts as soon as the screen opens.
        scanLeDevice(true);
        Toast.makeText(this,"Select your chest strap then tap Done",Toast.LENGTH_LONG).show();
    }

    /**
     * Lists every file in the external files folder, newest name first, with multiple choice. Use
     * picks a log file or opens another file in a viewer. Delete needs two taps. Copy saves one
     * file to a location chosen through the system picker.
     */
    void manageDataFiles(){
        //First get the external files directory
        File file = new File(getExternalFilesDir(null), "/");
        File [] fileArray = file.listFiles();
        if (fileArray.length == 0){
            Toast.makeText(this, "No stored data files to show", Toast.LENGTH_LONG).show();
            return;
        }

        // Convert the array to a sorted ArrayList
        ArrayList<String> files = new ArrayList<>();
        for (File f : fileArray) {
            String s = f.toString();
            files.add(s.substring(s.lastIndexOf("/") + 1));
        }

        // sort
        Collections.sort(files, new Comparator<String>(){
            public int compare(String obj1, String obj2) {
                // ## Descending order
                return obj2.compareToIgnoreCase(obj1); // To compare string values
            }
        });

        // create an ArrayAdapter - for the ListView
        ArrayAdapter<String> filesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, files);

        setContentView(R.layout.directory_list_layout);
        // create a reference to the ListView and set up the adapter
        final ListView directoryListView = (ListView) findViewById(R.id.directoryListView);
        directoryListView.setAdapter(filesAdapter);
        directoryListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        expandListViewHeight(directoryListView);

        // set up the buttons and attach listeners
        final Button cancelButton = (Button) findViewById(R.id.cancelButton);
        final Button useButton = (Button) findViewById(R.id.useButton);
        final Button selectAllButton = (Button) findViewById(R.id.selectAllButton);
        final Button deleteButton = (Button) findViewById(R.id.deleteButton);
        final Button copyButton = (Button) findViewById(R.id.copyButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(MainActivity.this,"Cancelled", Toast.LENGTH_SHORT).show();
                hasDeleteMessageBeenShown = false;
                updateMainView();
            }
        });

        useButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // iterate across the selected items in the ListView
                int listViewCount = directoryListView.getCount();
                int selectedItems = 0;
                int selectedItem = -1;
                for (int i=0; i<listViewCount; i++){
                    if (directoryListView.isItemChecked(i)){
                        selectedItem = i;
                        selectedItems ++;
                    }
                }
                // warn user if no items selected and exit
                if (selectedItems == 0){
                    Toast.makeText(MainActivity.this,"No file selected",Toast.LENGTH_LONG).show();
                    return;
                }
                // warn user that only one item can be selected and exit
                if (selectedItems > 1){
                    Toast.makeText(MainActivity.this,"Can only use one file", Toast.LENGTH_LONG).show();
                    return;
                }

                // get the item that was clicked
                String thisFile = (String) directoryListView.getItemAtPosition(selectedItem);
                // A log file becomes the current file and is saved to preferences. Other files
                // open in a viewer through a content URI with read permission granted.
                if (thisFile.endsWith(".dat") || thisFile.endsWith(".wld") || thisFile.endsWith(".wlx") || thisFile.endsWith(".wldx")) {
                    fileName = thisFile;
                    //            add the selected option to the preferences
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("fileName", fileName);
                    editor.commit();
                }
                else {
                    File viewedFile = new File(getExternalFilesDir(null) + "/" + thisFile);
                    // The authority must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, "org.telbenor.fileprovider", viewedFile);
                    String mimeType = getContentResolver().getType(uri);
                    // GPX files are opened as plain text.
                    if (thisFile.endsWith(".gpx"))
                        mimeType = "text/plain";
                    Intent viewFileIntent = new Intent();
                    viewFileIntent.setAction(Intent.ACTION_VIEW);
                    viewFileIntent.setDataAndType(uri, mimeType);
                    viewFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(viewFileIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "No app can open " + thisFile, Toast.LENGTH_LONG).show();
                    }
                }
                updateMainView();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // iterate across the selected items in the ListView
                int listViewCount = directoryListView.getCount();
                for (int i=0; i<listViewCount; i++){
                    directoryListView.setItemChecked(i, true);
                }
                Toast.makeText(MainActivity.this,"Selected all files",Toast.LENGTH_LONG).show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ensures that at least two taps are required to delete a file
                if (!hasDeleteMessageBeenShown){
                    Toast.makeText(MainActivity.this,"Tap again to delete selected file(s)",Toast.LENGTH_LONG).show();
                    hasDeleteMessageBeenShown = true; // can now delete
                    return;
                }
                // The flag is cleared before deleting, so the next deletion again needs two taps.
                hasDeleteMessageBeenShown = false; // the next deletion needs two taps again

                // iterate across the selected items in the ListView
                int listViewCount = directoryListView.getCount();
                int selectedItems = 0;
                for (int i=0; i<listViewCount; i++){
                    if (directoryListView.isItemChecked(i)){
                        String thisFile = (String) directoryListView.getItemAtPosition(i);
                        // Get a handle to the file and delete it
                        File file = new File(getExternalFilesDir(null), thisFile);
                        file.delete();
                        selectedItems ++;
                    }
                }
                // warn user if no items selected and exit
                if (selectedItems == 0){
                    Toast.makeText(MainActivity.this,"No file selected",Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(MainActivity.this,"Deleted selected file(s)",Toast.LENGTH_LONG).show();
                // Rebuilds the whole screen to show the shorter list.
                manageDataFiles(); // update the file listing
                return;
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // iterate across the selected items in the ListView
                int listViewCount = directoryListView.getCount();
                int selectedItems = 0;
                int selectedItem = -1;
                for (int i=0; i<listViewCount; i++){
                    if (directoryListView.isItemChecked(i)){
                        selectedItem = i;
                        selectedItems ++;
                    }
                }
                // warn user if no items selected and exit
                if (selectedItems == 0){
                    android.widget.Toast.makeText(MainActivity.this,"No file selected",android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // warn user that only one item can be selected and exit
                if (selectedItems > 1){
                    android.widget.Toast.makeText(MainActivity.this,"Can only copy one file at a time", android.widget.Toast.LENGTH_LONG).show();
                    return;
                }

                // save the item that was selected (for use in onActivityResult)
                copiedFile = (String) directoryListView.getItemAtPosition(selectedItem);
                // let the user choose where to create the copy using a system intent
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, copiedFile);
                try{
                    startActivityForResult(intent, SAVE_FILE_CODE);
                }
                catch (ActivityNotFoundException e){
                    android.widget.Toast.makeText(MainActivity.this,"File manager not found",android.widget.Toast.LENGTH_LONG).show();
                }
            }
        });

    }



    /**
     * Copies in 8 KB chunks and closes both streams when it succeeds. An IOException returns
     * false.
     */
    boolean copyFileToOutputStream(File file, OutputStream o) {    // also closes output stream

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            byte[] buffer = new byte[8192];
            int len;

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

    /**
     * measure(0, 0) uses unspecified sizes, for which a ListView measures to the height of one
     * row. The new height is rows times that plus the dividers between them. For example, 11 rows
     * of 48 px with 2 px dividers give 528 + 20 = 548 px. Rows are assumed to be the same height.
     */
    public static void expandListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        listView.measure(0, 0);
        params.height = listView.getMeasuredHeight() * listAdapter.getCount() + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Saves the typed name before the main screen is replaced, then fills the help text.
     */
    void showHelp() {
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

        final Button doneButton = (Button) findViewById(R.id.doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMainView();
            }
        });

    }

    /**
     * Done sets savedVersion in memory only. putPreferences stores it in onPause, and until then
     * the notes return on the next onCreate.
     */
    void showNewVersionMessage() {
        setContentView(R.layout.new_version_message_layout);
        TextView tv = (TextView) findViewById(R.id.newVersionHeader);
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
                savedVersion = version; //set saved version to current version to prevent this message showing again
                updateMainView();
            }
        });

    }

    /**
     * Great-circle distance in metres on a sphere of mean Earth radius, where a is the haversine
     * of the central angle and c is the angle itself. Two points 0.001 degrees of latitude apart
     * on one meridian are about 111.2 m apart.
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
        double c = 2 * atan2(sqrt(a), sqrt(1-a));

        return R * c;

    }

/**
 * Handles the copy destination, the Google sign-in result, and the two Google Fit permission
 * requests (codes 1 and 2), for which only a failure is reported.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == SAVE_FILE_CODE) {
        // No intent comes back when the picker is closed without choosing a location.
        if (intent == null) {
            Toast.makeText(this, "Error: failed to get intent", Toast.LENGTH_LONG).show();
            return;
        }
        OutputStream o;
        try {
            o = getContentResolver().openOutputStream(intent.getData());

            // copyFileToOutputStream closes the output stream itself.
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

    else if (requestCode == RC_SIGN_IN) {
        // A successful sign-in moves straight on to the fitness permission check.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        handleSignInResult(task);

    }

    else {

        if (resultCode != RESULT_OK) {

            Toast.makeText(this, "Google authentication failed", Toast.LENGTH_LONG).show();
        }

    }

}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    if (requestCode == POST_NOTIFICATIONS_PERMISSIONS_GRANTED_CODE) {

        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // notifications will be shown
        } else {  // permission rejected
            Toast.makeText(this, "Notifications will not be shown", Toast.LENGTH_LONG).show();
        }

    }

    // Received permission result for Bluetooth permissions.
    else if (requestCode == BT_PERMISSIONS_GRANTED_CODE) {

        // Both Bluetooth permissions must be granted, in the order they were requested, before the
        // device screen is opened again.
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showBluetoothLeDevices();
        }


    }
}


/**
 * getResult throws ApiException when sign-in failed. On success, checkFitnessPermissions may ask
 * for more permissions, after which the user picks the menu item again.
 */
private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
        GoogleSignInAccount account = completedTask.getResult(ApiException.class);

        checkFitnessPermissions(true,account);

    } catch (ApiException e) {
        Toast.makeText(this, "Sign-in failed, you cannot upload data to Google Fit", Toast.LENGTH_LONG).show();
        updateMainView();
    }
}

/**
 * Loads every setting with its default. fileName defaults to "No file available", which
 * checkForValidFile rejects.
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
    currentHeight = preferences.getInt("currentHeight", 178);
    lapDistance= preferences.getFloat("lapDistance", 1);
    vibrationLength = preferences.getInt("vibrationLength", 1000);
    paceSmoothingInSeconds = preferences.getInt("paceSmoothingInSeconds", 20);
    useAmbient = preferences.getBoolean("useAmbient",false);
    useWakeLock = preferences.getBoolean("useWakeLock",false);
    useGps = preferences.getBoolean("useGps", true);
    useHeartRateMonitor = preferences.getBoolean("useHeartRateMonitor", true);
    samplingRateInSeconds = preferences.getInt("samplingRateInSeconds",2);
    nonGpsSamplingRateInSeconds = preferences.getInt("nonGpsSamplingRateInSeconds",10);
    discardIfDistanceLessThanAccuracy = preferences.getBoolean("discardIfDistanceLessThanAccuracy",true);
    stravaAccessToken = preferences.getString("stravaAccessToken","");
    stravaRefreshToken = preferences.getString("stravaRefreshToken","");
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
    strideLengthInMetres = preferences.getFloat("strideLengthInMetres", 1.068f);
    currentHeightInMetres = preferences.getFloat("currentHeightInMetres",1.78f);
    runningStrideLengthInMetres = preferences.getFloat("runningStrideLengthInMetres",1.068f);
    walkingStrideLengthInMetres = preferences.getFloat("walkingStrideLengthInMetres",0.7369f);
    estimateStepsFromDistance = preferences.getBoolean("estimateStepsFromDistance", false);
    autoLockScreen = preferences.getBoolean("autoLockScreen", false);
    isDebugMode = preferences.getBoolean("isDebugMode", false);
    accuracyFilterInMetres = preferences.getInt("accuracyFilterInMetres",100);
    vibrateOnLap = preferences.getBoolean("vibrateOnLap", false);
    speakLapTime = preferences.getBoolean("speakLapTime", false);
    useGnssFullTracking = preferences.getBoolean("useGnssFullTracking", false);
    mDeviceAddress = preferences.getString("mDeviceAddress", "");

    // Rebuilt on every load from the "dis" keys. They use the same string format as
    // putPreferences, because the empty string adds nothing.
    displayOptions = new boolean[11][3]; // 11 display values with 3 options each

    for (int i = 0; i < 3; i++) {
        int howMany = 0;
        for (int j = 0; j < 11; j++) {
            displayOptions[j][i] = preferences.getBoolean("dis" + j + "" + i, false);
            if (displayOptions[j][i]) {
                howMany++;
            }
        }
        // A position with nothing checked gets the item whose row matches its column: Distance on
        // top, Timer in the middle, Heart rate at the bottom.
        if (howMany == 0) displayOptions[i][i] = true;
    }

}



    // Put preferences
    void putPreferences() {
        SharedPreferences.Editor editor;

        // Takes the name from the last main screen's text box.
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
        editor.putInt("nonGpsSamplingRateInSeconds", nonGpsSamplingRateInSeconds);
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

        // Writes all 33 display flags under the keys getPreferences reads.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 11; j++) {
                editor.putBoolean("dis" + j + i, displayOptions[j][i]);
            }
        }
        editor.commit();
    }

    // Create the notification channels
    private void createNotificationChannels() {
        int importance;
        NotificationChannel channel;

        CharSequence name = "Wear Logger";
        String description = "Wear Logger notification";
        importance = NotificationManager.IMPORTANCE_DEFAULT;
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
        // The capability listener is added here and removed in onPause, so it is active only while
        // the activity is in the foreground.
        super.onResume();
        // Set up listener for capability changes
        Wearable.getCapabilityClient(MainActivity.this).addListener(MainActivity.this,
                CAPABILITY_WEAR_APP);
        // This is reloaded on every resume so the menu checks see the latest saved file name. The
        // default "No file available" is one of the three values checkForValidFile rejects.
        fileName = PreferenceManager.getDefaultSharedPreferences(this).getString("fileName", "No file available");
    }

    @Override
    protected void onPause() {
        // Removes the listener, saves all settings and stops any running scan.
        super.onPause();
        Wearable.getCapabilityClient(MainActivity.this).removeListener(this,
                CAPABILITY_WEAR_APP);
        putPreferences();
        scanLeDevice(false);
    }

    /**
     * Asks for the connected nodes, then checks which of them have the app. Failures are ignored,
     * so no store listing opens.
     */
    void findAllWearDevices() {
        try {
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
            // Filter 0 is FILTER_ALL, which includes nodes with the capability that are not
            // reachable right now.
            capabilityClient.getCapability(CAPABILITY_WEAR_APP, 0)
                    .addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                        @Override
                        public void onComplete(Task<CapabilityInfo> task) {
                            if (task.isSuccessful()) {
                                CapabilityInfo capabilityInfo = task.getResult();
                                wearNodesWithApp = capabilityInfo.getNodes();
                                if (wearNodesWithApp.size() < allConnectedNodes.size()) {
                                    openPlayStoreOnWearDevicesWithoutApp();
                                }
                            }
                        }
                    });
        } catch (Exception e) {}
    }

    /**
     * Opens the store listing on each connected node whose id is not among the nodes that have the
     * app. If no node has it, every node gets the listing.
     */
    void openPlayStoreOnWearDevicesWithoutApp() {
        for (int i = 0; i < allConnectedNodes.size(); i++) {
            Node thisNode = allConnectedNodes.get(i);
            if (wearNodesWithApp.size() == 0)
                launchPlayStoreOnRemoteDevice(thisNode.getId());
            else {
                boolean hasApp = false;
                Iterator<Node> iteratorWearNodesWithApp = wearNodesWithApp.iterator();
                while (iteratorWearNodesWithApp.hasNext())
                    if (iteratorWearNodesWithApp.next().getId().equals(thisNode.getId()))
                        hasApp = true;
                if (hasApp == false)
                    launchPlayStoreOnRemoteDevice(thisNode.getId());
            }
        }
    }

    /**
     * Starts a browsable VIEW of the store listing on the given node. Failures are ignored.
     */
    void launchPlayStoreOnRemoteDevice(String nodeName) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(ANDROID_MARKET_APP_URI));
        try {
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
        // "", "No file available" and the spinner's "No data file to show" all mean no activity
        // has been recorded yet. Every menu action that reads the data file checks this first and
        // stops if it fails.
        if (fileName.equals("") || fileName.equals("No file available") || fileName.equals("No data file to show")) {
            Toast.makeText(MainActivity.this, "Not available until you have recorded an activity", Toast.LENGTH_LONG).show();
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
        myMenu = menu;
        updateStravaMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Every item that reads the data file checks for a valid file first and consumes the
        // selection even when it stops.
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

        // Connect and Add both call readAndInsertStrava. Without a refresh token that starts the
        // sign-in flow.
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
            intent.setComponent(new ComponentName("com.strava", "com.strava.SplashActivity"));
            try {
                startActivity(intent);
                Toast.makeText(MainActivity.this, "Opening the Strava app to view data", Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "Please install the Strava app to view data", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        if (id == R.id.action_delete_strava) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.strava", "com.strava.SplashActivity"));
            try {
                startActivity(intent);
                Toast.makeText(MainActivity.this, "Opening the Strava app to delete data", Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "Please install the Strava app to delete data", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        // Clears the tokens in memory only. putPreferences stores the empty values in onPause.
        if (id == R.id.action_reset_strava) {
            if (!checkForValidFile()) return true;
            stravaAccessToken = "";
            stravaRefreshToken = "";
            stravaExpiresAt = 0;
            Toast.makeText(MainActivity.this, "Strava access token has been reset\nPlease use 'Add session to Strava' option", Toast.LENGTH_LONG).show();
            return true;
        }

        if (id == R.id.action_insert_garmin) {
            if (!checkForValidFile()) return true;
            readAndInsertGarmin();
            return true;
        }

        if (id == R.id.action_delete_garmin) {
            Toast.makeText(MainActivity.this, "Please go to the Garmin website to delete data", Toast.LENGTH_LONG).show();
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
            Toast.makeText(MainActivity.this, "Please go to the Health Connect app to delete data", Toast.LENGTH_LONG).show();
            // The launch intent is null when the Health Connect app is not installed, and then
            // only the toast appears.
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
            Toast.makeText(this, "Wear Logger version 1.72\n(c) Alex Sample & Sampleworks 2020-2024\nalex@sampleworks.example", Toast.LENGTH_LONG).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Async task for sending data via post to Strava using okhttp
    class StravaUploadTask extends AsyncTask<Void, Void, Void> {
        File file;
        boolean success = true;
        String errorString = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            file = new File(getExternalFilesDir(null), fileName.substring(0, fileName.indexOf(".")) + "_temp.tcx");
            String stravaType;
            // The order sets the result: biking gives ride and any other type defaults to workout,
            // then running becomes run, hiking becomes hike and walking becomes walk. "aerobics"
            // stays workout.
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

            // try-with-resources closes the response body. A response that is not 2xx sets success
            // to false, as an IOException does.
            try (okhttp3.Response response = client.newCall(request).execute()) {
                // A refused upload, like an IOException, sets success to false.
                if (!response.isSuccessful()) {
                    errorString = "HTTP " + response.code() + " " + response.message();
                    success = false;
                }
            } catch (IOException e) {
                errorString = e.toString();
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing the access token and expiry makes the next readAndInsertStrava call refresh
            // the token before uploading.
            stravaAccessToken = "";
            stravaExpiresAt = 0;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            editor.putString("stravaAccessToken", stravaAccessToken);
            editor.putLong("stravaExpiresAt", stravaExpiresAt);
            editor.putString("stravaRefreshToken", stravaRefreshToken);
            editor.commit();
            if (success) {
                textView.append("Data upload was successful!\n");
                Toast.makeText(MainActivity.this, "Successfully added to Strava!", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(MainActivity.this, "Error: " + errorString, Toast.LENGTH_LONG).show();
            // The temporary TCX file is deleted three seconds after the result is shown.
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
