package org.telbenor.wearlogger;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/*
 * Main screen of the phone app: data file and activity type selection,
 * notification permission request and Bluetooth LE device scanning callback.
 */
public class MainActivity extends AppCompatActivity  implements CapabilityClient.OnCapabilityChangedListener {

    final String version = "1.72";
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan duration in milliseconds.
     */
    private static final long SCAN_PERIOD = 10000; // 10 seconds.
    private static final int RC_SIGN_IN = 3;
    private static final int REQUEST_OAUTH_REQUEST_CODE_1 = 1;
    private static final int REQUEST_OAUTH_REQUEST_CODE_2 = 2;
    CapabilityClient capabilityClient;
    NodeClient nodeClient;
    String CAPABILITY_WEAR_APP = "verify_remote_wear_app";
    String ANDROID_MARKET_APP_URI = "market://details?id=org.telbenor.wearlogger";
    Set<Node> wearNodesWithApp;
    List<Node> allConnectedNodes;

    Button scanButton;
    final String TAG = "Wear Logger";
    SharedPreferences preferences;
    String CHANNEL_ID="102";
    String CHANNEL_ID_GFIT="103";
    String fileName = "";  //selected data file

    TextView textView;

    Spinner spinnerFileName;
    String savedVersion;
    LinearLayout buttonLayout;

    EditText editTextActivityName;
    String activityName="";
    Spinner spinnerActivityType;
    /**
     * The starting stride fields below use the running value to match this default type.
     */
    String activityType="running";
    String lastActivity1="";
    String lastActivity2="";
    int previouslySelectedDisplay=0;
    boolean isMetric = true;
    boolean useAmbient=false;
    boolean useWakeLock=false;
    boolean useGps=true;
    boolean useHeartRateMonitor=true;
    boolean gpsPresent=true;
    boolean cadencePresent = false;
    boolean heartRatePresent=true;
    int samplingRateInSeconds=2;
    int nonGpsSamplingRateInSeconds = 10;
    boolean discardIfDistanceLessThanAccuracy = true;
    float lapDistance = 1.0f;
    int vibrationLength = 1000;
    int paceSmoothingInSeconds = 20;
    int currentAge = 30;
    int currentHeight = 178;
    /**
     * The same height as currentHeight, in metres: 178 cm is 1.78 m.
     */
    float currentHeightInMetres = 1.78f;
    int minimumDataPoints = 5;
    Vector loggedData;
    int overallStepCount=0;
    int includedLogSize = 0;
    double overallDistance = 0;
    double editedGoogleFitOverallDistance=0;
    int editedGoogleFitOverallStepCount=0;
    int editedGoogleFitHeartPoints=0;
    String stravaAccessToken="";
    String stravaRefreshToken="";
    long stravaExpiresAt=0;
    boolean autoUploadToGoogleFit = false;
    boolean autoUploadToStrava = false;
    boolean autoUploadToHealthConnect = false;
    boolean isUsingBike = false;
    boolean isRunning = true;
    boolean useAutoPause=false;
    boolean autoStartOnFirstFix=false;
    int autoPauseTimeInSeconds=10;
    float autoPauseSpeedInKilometresPerHour = 3;
    float strideLengthInMetres = 1.068f;
    float walkingStrideLengthInMetres = 0.7369f;
    float runningStrideLengthInMetres = 1.068f;
    float averageStrideLengthForRunning = 1.068f;
    float averageStrideLengthForWalking = 0.7369f;
    float heartPoints = 0;
    boolean show24HourClock = false;
    boolean estimateStepsFromDistance = false;
    boolean autoLockScreen = false;
    boolean isDebugMode = false;
    boolean isDebugModePresent = false;
    boolean vibrateOnLap = false;
    boolean speakLapTime = false;
    boolean hasNotificationRequestBeenShown =false;
    boolean hasDeleteMessageBeenShown = false;
    boolean useChestStrapHRM=false;
    boolean useGnssFullTracking=false;
    int accuracyFilterInMetres=100;
    int id_2=0;
    Uri uri;
    Menu myMenu;

    boolean[][] displayOptions;
    long firstStartTime;
    long lastEndTime;

    DataSet activitySegmentDataSet;
    DataSet cadenceDataSet;
    DataSet distanceDataSet;
    DataSet heartPointDataSet;
    DataSet heartRateDataSet;
    DataSet locationDataSet;
    DataSet stepCountDataSet;

    BluetoothAdapter mBluetoothAdapter;
    boolean mScanning;
    Handler mHandler;
    ListView devicesListView;
    ArrayList<String> deviceNameArrayList;
    ArrayAdapter<String> devicesArrayAdapter;
    ArrayList<String> deviceAddressArrayList;
    String mDeviceAddress = "";
    int gFitGoingAwayCounter;


    /*
    * Initialisation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // updateMainView builds both spinners from fileName, activityName, activityType and the
        // two recent types, so it runs after the preferences have been read.
        getPreferences();  //retrieve saved preferences
        updateMainView();

        uri = getIntent().getData();
        // A launch with intent data is treated as a return from the Strava login.
        if (uri != null) {
            processStravaLogin();
        }

        // A differing or absent saved version shows the new-version message.
        if (!version.equals(savedVersion)) {
            showNewVersionMessage();
        }

        askForNotificationPermissionIfNeeded();

        // The clients are created before findAllWearDevices, which runs right after.
        capabilityClient = Wearable.getCapabilityClient(this);
        nodeClient = Wearable.getNodeClient(this);  // Obtain node API handle
        findAllWearDevices();
   }

    void askForNotificationPermissionIfNeeded() {
        // The runtime notification permission exists only from API 33, so older systems skip the
        // dialog.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        hasNotificationRequestBeenShown = preferences.getBoolean("hasNotificationRequestBeenShown", false);
        // The flag is stored only when 'Confirm' is tapped. After 'Skip' the dialog shows again on
        // the next launch.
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
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // Buttons can only be fetched after show(), so the night-mode colour is set here and not
        // on the builder.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.GREEN);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN);
        }
    }

    void updateMainView(){
        setContentView(R.layout.activity_main);
        spinnerFileName = findViewById(R.id.spinnerFileName);
        // Only the file name after the last '/' is kept for the spinner, and fileName is later
        // matched against that bare name.
        File[] files = new File(this.getExternalFilesDir(null), "/").listFiles();
        ArrayList<String> dirContents = new ArrayList<String>();
        if (files.length > 0) {
            for (int i=0; i < files.length; i++) {
                String outFileStr = files[i].toString();
                if (outFileStr.endsWith(".dat") || outFileStr.endsWith(".wld") || outFileStr.endsWith(".wlx") || outFileStr.endsWith(".wldx")) {
                    dirContents.add(files[i].toString().substring(files[i].toString().lastIndexOf("/") + 1));
                }
            }
            // Sorted in reverse order ignoring case, so "b.wld" comes before "A.wld".
            Collections.sort(dirContents, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s2.compareToIgnoreCase(s1);
                }
            });
        } else {
            // The placeholder is a normal list item, so selecting it stores it in fileName.
            dirContents.add("No data file to show");
        }
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line_18sp, dirContents);
        spinnerFileName.setAdapter(spinnerArrayAdapter);
        // Names in one directory are unique, so at most one entry matches. With no match the
        // spinner keeps its first entry.
        for (int i=0; i<dirContents.size(); i++) {  //find the previously selected one
            if (fileName.equals(dirContents.get(i)))
                spinnerFileName.setSelection(i);
        }
        spinnerFileName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Assigning the adapter fires this once for the initial selection, which
                // overwrites fileName with the shown entry.
                fileName = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        editTextActivityName = findViewById(R.id.editTextActivityName);
        editTextActivityName.setText(activityName);

        spinnerActivityType = findViewById(R.id.spinnerActivityType);
        ArrayList<String> activityTypeList = new ArrayList<String>();
        // The list starts with the current type, then up to two recent types. A recent type equal
        // to an earlier entry is cleared rather than listed twice, so the spinner shows no
        // duplicates at the top.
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
        // The current type appears both at the top and in the full list. Breaking at the first
        // match selects the top entry.
        for (int i=0; i<activityTypeList.size(); i++) {  //find the previously selected one
            if (activityType.equals(activityTypeList.get(i))) {
                spinnerActivityType.setSelection(i);
                break;
            }
        }
        spinnerActivityType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
                // biking included, uses the walking stride.
                if (activityType.startsWith("running")) {
                    strideLengthInMetres = runningStrideLengthInMetres;
                    isRunning = true;
                }
                else {
                    strideLengthInMetres = walkingStrideLengthInMetres;
                    isRunning = false;
                }
                // A spinner reporting the type that is already current changes nothing here: no
                // reordering, no save and no write to the watch.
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
                    // The flags and stride are committed before writeSettingsToWatch, so the
                    // stored values already match the new type when it runs.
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

        textView = findViewById(R.id.textview);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // onLeScan is not called on the main thread, so the lists and the adapter are
                    // only touched inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String deviceName = device.getName();
                            if ((deviceName == null) || (deviceName.equals(""))) {
                                deviceName = "Unknown";
                            }
                            // Devices are de-duplicated by name, not by address. Two devices with
                            // the same name, or several unnamed ones shown as "Unknown", appear
                            // only once, with the first address seen.
                            if (!deviceNameArrayList.contains(deviceName)) {
                                // deviceNameArrayList, the adapter and deviceAddressArrayList are
                                // appended together, so a list position also indexes the matching
                                // address.
                                deviceNameArrayList.add(deviceName);
                                devicesArrayAdapter.add(deviceName);
                                devicesArrayAdapter.notifyDataSetChanged();
                                deviceAddressArrayList.add(device.getAddress());
                                expandListViewHeight(devicesListView);
                            }

                        }

                    });
                }
            };
}
