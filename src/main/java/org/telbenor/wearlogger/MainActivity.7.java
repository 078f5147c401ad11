package org.telbenor.wearlogger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements CapabilityClient.OnCapabilityChangedListener {

    // declare global variables
    ArrayAdapter<String> devicesArrayAdapter; // for supporting the ListView
    /**
     * Kept parallel to deviceAddressArrayList: the same index refers to the same device.
     */
    ArrayList<String> deviceNameArrayList; // to hold device names for adapter
    ArrayList<String> deviceAddressArrayList; // to hold device addresses for adapter
    BluetoothAdapter mBluetoothAdapter; // Adapter for bluetooth LE devices
    boolean mScanning; // true during a BLE device scan
    int paceSmoothingInSeconds; // used for pace smoothing on the watch
    float currentHeightInMetres; // used with stride length for GFit distance runs
    int minimumDataPoints;
    boolean isUsingBike; // use GFit bike if true, run if false
    boolean isRunning; // is watch recording?
    boolean useAutoPause; // use auto pause feature if true
    boolean autoStartOnFirstFix; // use auto start on first gps fix after app starts
    int autoPauseTimeInSeconds; // wait time for starting or stopping autoPause
    float autoPauseSpeedInKilometresPerHour; // speed for starting or stopping autoPause
    float strideLengthInMetres;  // used with height for GFit distance runs
    boolean show24HourClock;
    boolean autoLockScreen; // automatically lock watch screen if auto pause occurs
    boolean isDebugMode;
    boolean vibrateOnLap; // vibrate when a lap occurs
    boolean speakLapTime; // use text to speech on lap
    boolean hasDeleteMessageBeenShown; // delete selected file: tap twice to prevent accidental deletions
    boolean useChestStrapHRM; // use external HR monitor
    boolean useGnssFullTracking; // Greater accuracy gps location at faster battery drain
    String fileName; // Selected file for viewing or replaying
    String copiedFile; // File to be copied using manage files screen
    String activityName; // Activity name entered by the user
    SharedPreferences preferences; // reference to shared preferences

    int samplingRateInSeconds; // GPS sampling interval
    int nonGpsSamplingRateInSeconds; // non GPS sampling interval
    boolean discardIfDistanceLessThanAccuracy; // Don't record if the determined distance is less than accuracy
    int vibrationLength;
    int accuracyFilterInMetres;
    float lapDistance; // Length of lap in metres
    boolean useGps; // use GPS if true, no GPS if false
    boolean useAmbient; // use ambient screen display
    boolean useWakeLock; // Stop watch from entering sleep if true
    boolean useHeartRateMonitor; // Use heart rate monitor if true
    boolean isMetric; // use metric units if true, imperial units if false
    String mDeviceAddress; // address of the selected BLE heart rate monitor

    // the GUI
    Button scanButton; // used for scan, stop
    ListView devicesListView; // used during BLE scans
    EditText editTextActivityName; // for user to enter an activity name
    LinearLayout buttonLayout;

    /**
     * Indexed as [column][row] with at least 11 columns and 3 rows, matching the keys built in
     * writeSettingsToWatch.
     */
    boolean[][] displayOptions; // Used for the setup of the data display on the ambient and recording activities

    // used for connecting to a BLE heart rate monitor
    Handler mHandler; // stops the scan after 10 seconds
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Sends every watch-side setting to the watch in one data item. The key names here are the
     * contract with the watch and must not change on one side only.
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
                // Keys are "dis" followed by the column index j and then the row index i, e.g.
                // j=10, i=2 gives "dis102". i is always a single digit, so no two keys collide.
                // The watch must read them with the same scheme, and displayOptions must be at
                // least [11][3].
                putDataMapRequest.getDataMap().putBoolean("dis" + j + i, displayOptions[j][i]);
            }
        }
        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
        // Urgent items are synced to the watch at once rather than batched by the Data Layer.
        putDataRequest.setUrgent();
        DataClient dataClient = Wearable.getDataClient(MainActivity.this);
        dataClient.putDataItem(putDataRequest);
    }

    /**
     * Shows date pickers and, on OK, permanently deletes all Google Fit data and sessions between
     * the start of the first date and the end of the second.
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
        // Both start at now, so the pickers open on today's date.
        calFromTime.setTimeInMillis(System.currentTimeMillis());
        calToTime.setTimeInMillis(System.currentTimeMillis());

        // link the date pickers with local variables
        final DatePicker fromDatePicker = (DatePicker) findViewById(R.id.fromDatePicker);
        final DatePicker toDatePicker = (DatePicker) findViewById(R.id.toDatePicker);
        // DatePicker months are zero-based like Calendar.MONTH, so the values pass through
        // unchanged.
        fromDatePicker.updateDate(calFromTime.get(Calendar.YEAR), calFromTime.get(Calendar.MONTH), calFromTime.get(Calendar.DAY_OF_MONTH));
        toDatePicker.updateDate(calToTime.get(Calendar.YEAR), calToTime.get(Calendar.MONTH), calToTime.get(Calendar.DAY_OF_MONTH));

        Button b = (Button) findViewById(R.id.cancelButton);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(MainActivity.this,"Cancelled",1000).show();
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

                DataDeleteRequest deleteRequest = new DataDeleteRequest.Builder()
                        .setTimeInterval(calFromTime.getTimeInMillis(), calToTime.getTimeInMillis(), TimeUnit.MILLISECONDS)
                        .deleteAllData()
                        .deleteAllSessions()
                        .build();

                MainActivity activity = MainActivity.this;
                Fitness.getHistoryClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                        .deleteData(deleteRequest)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toast.makeText(MainActivity.this, "Successfully deleted data", 2000).show();
                                } else {
                                    Toast.makeText(MainActivity.this, "Failed to delete data" + task.getException(), 2000).show();
                                }
                            }
                        });
                // This runs straight away, before the delete task finishes. The success or failure
                // toast appears later, over the main view.
                updateMainView();
            }
        });
    }

    /**
     * Starts or stops a BLE scan. A started scan stops itself after SCAN_PERIOD. It does nothing
     * without an adapter or, on API 31+, without the scan and connect permissions.
     */
    private void scanLeDevice(final boolean enable) {
        final long SCAN_PERIOD = 10000; // 10 seconds
        // mBluetoothAdapter is only set by showBluetoothLeDevices; until then no scan can start.
        if (mBluetoothAdapter == null)
            return; // can't scan
        // Before API 31 no runtime Bluetooth permissions are needed, so the check is skipped.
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
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // scanButton is only assigned once the device screen is built, so a stop request can
            // arrive while it is still null.
            if(scanButton != null){
                scanButton.setText("Scan");
            }
        }
    }

    /**
     * Builds the heart rate monitor picker. The chosen address is saved to preferences and sent to
     * the watch under "/wearlogger4".
     */
    void showBluetoothLeDevices(){
        // Created here, on the UI thread, before scanLeDevice(true) posts its delayed stop. The
        // stop runnable therefore runs on the UI thread and can touch the views.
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
                // Request code 1 identifies this request in the permission result. The method
                // returns without building the device screen.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
                return;
            }
        // Both lists are recreated on every visit, so devices from an earlier scan are dropped.
        // Index k in deviceAddressArrayList must match position k in the ListView, because the
        // Done handler looks up the address by list position.
        deviceNameArrayList = new ArrayList<>();  // to hold device names for adapter
        deviceAddressArrayList = new ArrayList<>();  // to hold device addresses for adapter
         // initialise the support for the ListView
        devicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1);
        // set the GUI
        setContentView(R.layout.bt_le_devices_layout);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        devicesListView = (ListView) findViewById(R.id.devicesListView);
        devicesListView.setAdapter(devicesArrayAdapter);
        // Single choice leaves at most one checked item. The loop in the Done handler takes the
        // last checked index, and -1 means none.
        devicesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        expandListViewHeight(devicesListView);

        // set up a listener for the cancelButton
        Button b = (Button) findViewById(R.id.cancelButton);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(MainActivity.this,"Cancelled",2000).show();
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
                if(scanButton.getText().equals("Stop"))
                    scanLeDevice(false);
            }
        });

        // set up a listener for the doneButton
        b = (Button) findViewById(R.id.doneButton);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // iterate across the selected items in the ListView
                int listViewCount = devicesListView.getCount();
                // -1 marks that no item is checked.
                int selectedItem = -1;
                for (int i=0; i<listViewCount; i++){
                    if (devicesListView.isItemChecked(i))
                        selectedItem = i;
                }
                // warn user if no items selected and exit
                if (selectedItem < 0){
                    Toast.makeText(MainActivity.this,"No device selected",2000).show();
                    return;
                }
                Toast.makeText(MainActivity.this,"Sent device details to watch",2000).show();
                scanLeDevice(false);
                // get the device address
                mDeviceAddress = deviceAddressArrayList.get(selectedItem);
                // insert the device address into the phone preferences and send it to the watch
                preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("mDeviceAddress", mDeviceAddress);
                // commit writes synchronously, so the address is stored before it is sent to the
                // watch.
                editor.commit();
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/wearlogger4");
                // longTime changes on every send, so the data item always differs from the last
                // one and the watch is notified even when the same device address is chosen again.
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
        // Scanning starts as soon as the screen is shown, with no tap needed.
        scanLeDevice(true);
        Toast.makeText(this,"Select your chest strap then tap Done",2000).show();
    }

    /**
     * Lists the app's external files, newest name first by reverse sort, and lets the user use,
     * view, delete or copy them.
     */
    void manageDataFiles(){
        //First get the external files directory
        File file = new File(getExternalFilesDir(null), "/");
        File [] fileArray = file.listFiles();
        // With an empty directory the method keeps the current screen and only shows a toast.
        if (fileArray.length == 0){
            Toast.makeText(this, "No stored data files to show", 2000).show();
            return;
        }

        // Convert the array to a sorted ArrayList
        ArrayList<String> files = new ArrayList<>();
        for (File f : fileArray) {
            String s = f.toString();
            // Only the part after the last '/' is kept, so list entries are bare file names
            // relative to the external files directory.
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
        // Multiple choice is for Select all and Delete. Use and Copy reject anything other than
        // exactly one checked item.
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
                Toast.makeText(MainActivity.this,"Cancelled", 1000).show();
                // Leaving the screen disarms the two-tap delete.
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
                    Toast.makeText(MainActivity.this,"No file selected",2000).show();
                    return;
                }
                // warn user that only one item can be selected and exit
                if (selectedItems > 1){
                    Toast.makeText(MainActivity.this,"Can only use one file", 2000).show();
                    return;
                }

                // get the item that was clicked
                Object o = directoryListView.getItemAtPosition(selectedItem);
                String thisFile = (String) o;
                // These extensions are recorded as the app's selected data file. Any other file is
                // handed to an external viewer instead.
                if (thisFile.endsWith(".dat") || thisFile.endsWith(".wld") || thisFile.endsWith(".wlx") || thisFile.endsWith(".wldx")) {
                    fileName = thisFile;
                    //            add the selected option to the preferences
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("fileName", fileName);
                    editor.commit();
                }
                else {
                    // The name from the list is joined back onto the external files directory to
                    // rebuild the full path.
                    File viewedFile = new File(getExternalFilesDir(null) + "/" + thisFile);
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, "org.telbenor.fileprovider", viewedFile);
                    String mimeType = getContentResolver().getType(uri);
                    // A .gpx file is always sent as text/plain, whatever type the provider
                    // reports.
                    if (thisFile.endsWith(".gpx"))
                        mimeType = "text/plain";
                    Intent openPdfIntent = new Intent();
                    openPdfIntent.setAction(Intent.ACTION_VIEW);
                    openPdfIntent.setDataAndType(uri, mimeType);
                    // Without this grant the receiving app cannot read the content URI.
                    openPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(openPdfIntent);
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
                Toast.makeText(MainActivity.this,"Selected all files",2000).show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ensures that at least two taps are required to delete a file
                if (!hasDeleteMessageBeenShown){
                    Toast.makeText(MainActivity.this,"Tap again to delete selected file(s)",2000).show();
                    // The first tap only arms the delete. The flag stays set until Cancel or the
                    // next delete tap.
                    hasDeleteMessageBeenShown = true; // can now delete
                    return;
                }
                // The flag is cleared before the selection is checked. A second tap with nothing
                // selected still disarms, and the next delete needs two taps again.
                hasDeleteMessageBeenShown = false; // the next deletion needs two taps again

                // iterate across the selected items in the ListView
                int listViewCount = directoryListView.getCount();
                int selectedItems = 0;
                for (int i=0; i<listViewCount; i++){
                    if (directoryListView.isItemChecked(i)){
                        Object o = directoryListView.getItemAtPosition(i);
                        String thisFile = (String) o;
                        // Get a handle to the file and delete it
                        File file = new File(getExternalFilesDir(null), thisFile);
                        file.delete();
                        selectedItems ++;
                    }
                }
                // warn user if no items selected and exit
                if (selectedItems == 0){
                    Toast.makeText(MainActivity.this,"No file selected",2000).show();
                    return;
                }
                Toast.makeText(MainActivity.this,"Deleted selected file(s)",2000).show();
                // Re-lists the directory from disk. If no files remain, manageDataFiles only shows
                // a toast and returns, so the current layout stays on screen.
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
                    // For android.widget.Toast a duration of 1 is LENGTH_LONG.
                    android.widget.Toast.makeText(MainActivity.this,"No file selected",1).show();
                    return;
                }
                // warn user that only one item can be selected and exit
                if (selectedItems > 1){
                    android.widget.Toast.makeText(MainActivity.this,"Can only copy one file at a time", 1).show();
                    return;
                }

                // save the item that was selected (for use in onActivityResult)
                Object obj = directoryListView.getItemAtPosition(selectedItem);
                copiedFile = (String) obj;
                // let the user choose where to create the copy using a system intent
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // The suggested name for the new document is the selected file's own name.
                intent.putExtra(Intent.EXTRA_TITLE, copiedFile);
                try{
                    // Request code 81 identifies this copy when the chosen destination comes back
                    // to onActivityResult.
                    startActivityForResult(intent, 81);
                }
                catch (android.content.ActivityNotFoundException e){
                    android.widget.Toast.makeText(MainActivity.this,"File manager not found",1).show();
                }
            }
        });

    }

}
