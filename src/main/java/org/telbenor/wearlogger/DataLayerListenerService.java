/*
 * Receives workout logs from a watch over the Wearable data layer, stores each session as a file,
 * and can pass it on to Google Fit, Strava and Health Connect. onDataChanged reads the asset under
 * /wearlogger and splits it into per-session files. It then acknowledges on /wearlogger3, posts a
 * notification, reloads settings from shared preferences and starts the enabled uploads when
 * exactly one session arrived. getStoredData parses the file named by the fileName field into
 * loggedData and derives distance, steps, stride length and heart points. readAndInsertGoogleFit
 * builds a Fit session through insertData and insertFitnessData, while readAndInsertStrava writes
 * a TCX file with writeTcxFile and posts it from StravaUploadTask. Results pass between these
 * methods through fields, so fileName and the preference-backed settings must be set before any of
 * them runs.
 */
package org.telbenor.wearlogger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Runs as a WearableListenerService, so the system starts it to deliver data-layer events. One
 * instance's fields carry state from onDataChanged into the parsing and upload methods it calls.
 */
public class DataLayerListenerService extends WearableListenerService {
    final String TAG = "Wear logger";

    /**
     * UI targets touched only on the showLogs and showDetails paths. The automatic uploads started
     * from onDataChanged pass false, so they never reach these.
     */
    EditText editTextActivityName;
    TextView textView;

    /**
     * Filled by getStoredData with one LogDataPoint per record, in file order, including points
     * whose isIncluded flag is false. insertFitnessData and writeTcxFile walk it in order.
     */
    Vector loggedData;
    /**
     * Times of the first and last included point, set by insertFitnessData. insertData uses them
     * as the session span, and they also bound every summary data point.
     */
    long firstStartTime, lastEndTime;

    /**
     * Name of a session file in the app's external files directory. onDataChanged sets it to the
     * last file written; getStoredData, writeTcxFile and StravaUploadTask derive their paths from
     * it.
     */
    String fileName;

    private static final int REQUEST_OAUTH_REQUEST_CODE_1 = 1;
    private static final int REQUEST_OAUTH_REQUEST_CODE_2 = 2;

    /**
     * Channel ids for received-data notices and for Google Fit upload notices;
     * createNotificationChannels registers both.
     */
    String CHANNEL_ID = "102", CHANNEL_ID_GFIT = "103";
    /**
     * Incremented before every notification, so each one gets a new id and does not replace an
     * earlier one still showing.
     */
    int id = 0;

    /**
     * Reloaded from preferences on each event. A type starting with "running" selects the running
     * stride and the Sport="Running" TCX activity, and the type prefix also picks the Strava
     * sport.
     */
    String activityName = "", activityType="";

    /**
     * Strava OAuth state, mirrored in shared preferences. stravaExpiresAt is in seconds since the
     * epoch, and 0 marks the access token as unusable.
     */
    String stravaAccessToken = "";
    long stravaExpiresAt = 0;
    String stravaRefreshToken = "";

    /**
     * Age sets the maximum heart rate as 220 minus age, from which getStoredData derives the
     * moderate and vigorous zones.
     */
    int currentAge = 30;
    int currentHeight = 178;
    int overallStepCount = 0;
    /**
     * Distances are in metres. An edited value above zero replaces the computed total in the next
     * Google Fit upload, and insertFitnessData then resets it to zero so it applies only once.
     */
    double overallDistance = 0, editedGoogleFitOverallDistance=0;
    int editedGoogleFitOverallStepCount=0;
    int editedGoogleFitHeartPoints=0;

    /**
     * Number of points with isIncluded set in the last file read. It thins the Fit data and
     * locates the last included point.
     */
    int includedLogSize=0;
    /**
     * Stride lengths are in metres. The defaults equal a 1.78 m height times 0.6 for running
     * (1.068) and times 0.414 for walking (0.7369), matching the height-based averages
     * getStoredData computes.
     */
    float strideLengthInMetres = 1.068F, currentHeightInMetres=1.78F, walkingStrideLengthInMetres=0.7369F, runningStrideLengthInMetres=1.068F, averageStrideLengthForRunning=1.068F, averageStrideLengthForWalking=0.7369F;
    /**
     * heartPoints is computed by getStoredData. lapDistance is read as kilometres when isMetric is
     * true, otherwise as miles.
     */
    float heartPoints = 0, lapDistance = 1F;
    /**
     * The presence flags describe the file last parsed by getStoredData. They decide which point
     * fields are read and which Fit data sets are created and sent.
     */
    boolean isMetric = true, isRunning = true, isUsingBike = false, gpsPresent=true, cadencePresent=false, heartRatePresent=true;
    boolean autoUploadToGoogleFit = false, autoUploadToStrava = false, autoUploadToHealthConnect = false, estimateStepsFromDistance = false;

    /**
     * Taken from the first boolean of a .wldx file. When true, every point also carries a
     * satellite count and five flags.
     */
    boolean isDebugModePresent = false;

    /**
     * Created by insertFitnessData only for sensors that are present. insertData reads a set only
     * under the same presence flag, so sets for absent sensors are never touched.
     */
    DataSet locationDataSet;
    DataSet stepCountDataSet, cadenceDataSet;
    DataSet distanceDataSet;
    DataSet heartRateDataSet;
    DataSet heartPointDataSet;
    DataSet activitySegmentDataSet;

    /**
     * Handles only changed items on path /wearlogger, each holding an asset named "data" with one
     * or more sessions back to back. Every session becomes its own file, and the watch is
     * acknowledged only after all of them parsed. Tasks.await blocks the caller, which the
     * listener callbacks allow because they run off the main thread.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Uses the default time zone, so a file's name reflects local time at its first point.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");

        float lat = 0, lon = 0, ele = 0, accuracy = 0;
        // Holders for one point's fields. Each is written back only under the same flag it was
        // read under, so a value left over from another session is never copied out.
        int bpm = 0, cadence=0, steps=0, satellitesInFix = 0;
        boolean isIncluded = true, isFilter1 = false, isFilter2 = false, isPaused = false, isAutoPaused = false;
        long time = 0, firstPointTime = 0;

        for (DataEvent event : dataEvents) {
            // Skips other paths, including the /wearlogger3 acknowledgement this service puts
            // itself, and skips deletions.
            if (event.getDataItem().getUri().getPath().equals("/wearlogger") && event.getType() == DataEvent.TYPE_CHANGED) {
                //  retrieve the data from the event
                Asset asset = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getAsset("data");

                InputStream assetInputStream = null;

                try {
                    // Waits for the asset's file descriptor. Any failure is logged and leaves the
                    // stream null, which the next check turns into a skipped event.
                    assetInputStream = Tasks.await(Wearable.getDataClient(getApplicationContext()).getFdForAsset(asset)).getInputStream();
                } catch (Exception e) {
                    Log.w(TAG, "Error: " + e.toString());
                }

                // With no stream nothing is acknowledged, so the watch is not told this data
                // arrived.
                if (assetInputStream == null) {
                    Log.w(TAG, "Requested an unknown Asset.");
                    continue;
                }

                DataInputStream dataIn;
                DataOutputStream dataOut = null;
                // Totals across all sessions in this asset, shown in the notification text.
                int totalPoints = 0;
                int fileCount = 0;
                File outputFile = null;

                try {
                    // The asset arrives through a pipe, so it is read to its end rather than
                    // by what happens to be buffered.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = assetInputStream.read(chunk)) != -1; )
                        buffer.write(chunk, 0, n);
                    assetInputStream.close();
                    // The whole asset is held in memory and then parsed from the byte array, so a
                    // read never stops partway through a value.
                    byte[] stored = buffer.toByteArray();
                    dataIn = new DataInputStream(new ByteArrayInputStream(stored));
                    boolean moreData = true;
                    while(moreData) {
                        // A new output opens at the start of each session, because dataOut is
                        // nulled after the previous session's file is renamed.
                        if (dataOut == null) {
                            // Every session is first written under the same fixed name and renamed
                            // once complete, so a failed parse leaves at most this temporary file.
                            outputFile = new File(this.getExternalFilesDir(null), "tempfile.wldx");
                            dataOut = new DataOutputStream(new FileOutputStream(outputFile));
                        }

                        // The session header holds four flags (debug, GPS, heart rate, cadence),
                        // then an int only when cadence is present, then the point count. Each
                        // value is copied to the output as read, so the stored file keeps the
                        // watch's layout exactly.
                        boolean isDebugFile = dataIn.readBoolean();
                        dataOut.writeBoolean(isDebugFile);
                        // These locals shadow the fields of the same names, so receiving data
                        // leaves the flags set by the last getStoredData untouched.
                        boolean gpsPresent = dataIn.readBoolean();
                        dataOut.writeBoolean(gpsPresent);
                        boolean heartRatePresent = dataIn.readBoolean();
                        dataOut.writeBoolean(heartRatePresent);
                        boolean cadencePresent = dataIn.readBoolean();
                        dataOut.writeBoolean(cadencePresent);
                        if(cadencePresent) {
                            // getStoredData later reads this int as the session's overall step
                            // count.
                            int realStepsOffset = dataIn.readInt();
                            dataOut.writeInt(realStepsOffset);
                        }
                        int dataSize = dataIn.readInt(); //dataSize
                        dataOut.writeInt(dataSize);
                        // Reset for each session so its name comes from its own first point. With
                        // zero points firstPointTime stays 0 and the name is formatted from time 0.
                        satellitesInFix = 0;
                        firstPointTime = 0;

                        // Per point the order is latitude, longitude, elevation and accuracy
                        // floats, then bpm, then cadence and steps, then the debug fields, then
                        // the time as a long. Reading and writing must keep this order, or every
                        // later value in the stream shifts.
                        for (int i = 0; i < dataSize; i++) {
                            if (gpsPresent) {
                                lat = dataIn.readFloat();
                                lon = dataIn.readFloat();
                                ele = dataIn.readFloat();
                                accuracy = dataIn.readFloat();
                            }
                            if (heartRatePresent) {
                                bpm = dataIn.readInt();
                            }
                            if (cadencePresent) {
                                cadence = dataIn.readInt();
                                steps = dataIn.readInt();
                            }
                            // Debug fields are read and written only when the session's flag is
                            // set.
                            if (isDebugFile) {
                                satellitesInFix = dataIn.readInt();
                                isIncluded = dataIn.readBoolean();
                                isFilter1 = dataIn.readBoolean();
                                isFilter2 = dataIn.readBoolean();
                                isPaused = dataIn.readBoolean();
                                isAutoPaused = dataIn.readBoolean();
                            }
                            // The timestamp is present in every point whatever the flags say.
                            time = dataIn.readLong();

                            if (gpsPresent) {
                                dataOut.writeFloat(lat);
                                dataOut.writeFloat(lon);
                                dataOut.writeFloat(ele);
                                dataOut.writeFloat(accuracy);
                            }
                            if (heartRatePresent) {
                                dataOut.writeInt(bpm);
                            }
                            if (cadencePresent) {
                                dataOut.writeInt(cadence);
                                dataOut.writeInt(steps);
                            }
                            if (isDebugFile) {
                                dataOut.writeInt(satellitesInFix);
                                dataOut.writeBoolean(isIncluded);
                                dataOut.writeBoolean(isFilter1);
                                dataOut.writeBoolean(isFilter2);
                                dataOut.writeBoolean(isPaused);
                                dataOut.writeBoolean(isAutoPaused);
                            }
                            dataOut.writeLong(time);

                            // Only the first point's time is kept; it names the file.
                            if (i == 0)
                                firstPointTime = time;
                        }
                        // Closed before the rename so all bytes reach the file first.
                        dataOut.close();

                        // the file is named after the time of its first point
                        fileName = dateFormat.format(new Date(firstPointTime)) + ".wldx";
                        // Moves the finished session to its final name, freeing tempfile.wldx for
                        // the next session.
                        outputFile.renameTo(new File(this.getExternalFilesDir(null), fileName));
                        fileCount++;
                        totalPoints += dataSize;

                        // After each session a boolean says whether another follows. If the data
                        // ends without it, DataInputStream throws EOFException, an IOException,
                        // and the event is dropped unacknowledged.
                        moreData = dataIn.readBoolean();
                        dataOut = null;
                        outputFile = null;
                    }

                    // When several sessions arrive, only the last one's name is stored under the
                    // fileName preference.
                    dataIn.close();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("fileName", fileName);
                    // commit writes synchronously, so the name is stored before the
                    // acknowledgement is sent.
                    edit.commit();
                } catch (IOException e) {
                    // Nothing is acknowledged or announced, so the watch keeps the data.
                    Log.i(TAG, "IOError:" + e.toString());
                    continue;
                }

                // Signal that the data has been received
                PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/wearlogger3");
                dataMapRequest.getDataMap().putLong("longTime", System.currentTimeMillis());
                PutDataRequest request = dataMapRequest.asPutDataRequest();
                // Marks the item for immediate delivery instead of batched syncing.
                request.setUrgent();
                Wearable.getDataClient(getApplicationContext()).putDataItem(request);

                // Notify the user about the received data
                createNotificationChannels();

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

                // Nothing is posted when the user has turned notifications off, or when
                // POST_NOTIFICATIONS is not granted (checked below).
                if(notificationManager.areNotificationsEnabled()) {
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                            .setSmallIcon(R.drawable.wear_logger_notification_icon)
                            .setContentTitle("Wear Logger")
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                    // Tapping the notification opens MainActivity in a fresh task, replacing any
                    // existing one.
                    Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                            0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.setContentIntent(pendingIntent);

                    // For example, 1200 points in 2 sessions reads "Received 1200 data points from
                    // watch in 2 files"; with a single file the suffix is left off.
                    String contentText = "Received " + totalPoints + " data points from watch";
                    if(fileCount > 1)
                        contentText += " in " + fileCount + " files";
                    notificationBuilder.setContentText(contentText);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
                    id++;

                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(id, notificationBuilder.build());
                    }
                }

                // Settings are reread on every event, so values changed in the app apply to this
                // upload. These fields feed getStoredData, writeTcxFile and the upload methods
                // called next.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                autoUploadToHealthConnect = prefs.getBoolean("autoUploadToHealthConnect", false);
                autoUploadToGoogleFit = prefs.getBoolean("autoUploadToGoogleFit", false);
                autoUploadToStrava = prefs.getBoolean("autoUploadToStrava", false);
                activityName = prefs.getString("activityName", "Daily Activity");
                activityType = prefs.getString("activityType","running");
                currentAge = prefs.getInt("currentAge", 30);
                currentHeight = prefs.getInt("currentHeight", 178);
                lapDistance = prefs.getFloat("lapDistance", 1);
                currentHeightInMetres = prefs.getFloat("currentHeightInMetres", 1.78F);
                strideLengthInMetres = prefs.getFloat("strideLengthInMetres", 1.068F);
                runningStrideLengthInMetres = prefs.getFloat("runningStrideLengthInMetres", 1.068F);
                walkingStrideLengthInMetres = prefs.getFloat("walkingStrideLengthInMetres", 0.7369F);
                isMetric = prefs.getBoolean("isMetric", true);
                isRunning = prefs.getBoolean("isRunning", true);
                isUsingBike = prefs.getBoolean("isUsingBike", false);
                stravaAccessToken = prefs.getString("stravaAccessToken","");
                stravaExpiresAt = prefs.getLong("stravaExpiresAt", 0);
                stravaRefreshToken = prefs.getString("stravaRefreshToken","");
                estimateStepsFromDistance = prefs.getBoolean("estimateStepsFromDistance",false);

                // Auto-upload runs only when exactly one session arrived. With several, fileName
                // names just the last file and nothing is uploaded automatically.
                if(fileCount == 1) {
                    // false keeps the upload quiet and away from the UI fields.
                    if (autoUploadToGoogleFit)
                        readAndInsertGoogleFit(false);

                    if (autoUploadToStrava)
                        readAndInsertStrava(false);

                    if(autoUploadToHealthConnect) {
                        // Passes the current edited overrides; they are zero unless set elsewhere.
                        new AddHealthConnectDataFragment().addDataToHealthConnect(this, false, fileName, activityName, activityType, editedGoogleFitOverallDistance, editedGoogleFitOverallStepCount);
                    }
                }
            }
        }
    }

    /**
     * Parses the file named by fileName into loggedData and sets the presence flags,
     * overallDistance, overallStepCount, stride length and heartPoints that the upload paths read.
     * It returns false on any IOException, including a file that ends early. With showLogs set, a
     * missing file is reported and returns false early; without it, opening the file throws
     * FileNotFoundException, which is caught below.
     */
    boolean getStoredData(boolean showLogs)
    {
        boolean success = true;
        DataInputStream dataIn;

        // Picks the stored stride for the activity and recomputes the height-based average used as
        // a floor. For example, a height of 1.78 m gives 1.068 m for running and about 0.737 m for
        // walking.
        if(activityType.startsWith("running")) {
            isRunning = true;
            strideLengthInMetres = runningStrideLengthInMetres;
            averageStrideLengthForRunning = currentHeightInMetres * 0.6F;
        }
        else {
            isRunning = false;
            strideLengthInMetres = walkingStrideLengthInMetres;
            averageStrideLengthForWalking = currentHeightInMetres * 0.414F;
        }

        // Zones come from 220 minus age. For example, age 30 gives a maximum of 190, so moderate
        // starts at 95 bpm and vigorous at 133 bpm.
        double maxHr = 220 - currentAge;
        int moderateMinHr = (int)Math.round(maxHr * 0.5);
        int vigorousMinHr = (int)Math.round(maxHr * 0.7);

        // Every call starts from an empty list and a zero step count, so nothing from an earlier
        // file carries over.
        loggedData = new Vector();
        overallStepCount = 0;
        int i;
        float oldLat = 0, oldLon = 0;
        int oldSteps = 0;
        long oldTime = 0L, vigorousTime = 0, moderateTime = 0;
        LogDataPoint pt;
        // This local shadows the field until it is copied back at the end, so a failed read leaves
        // the field's earlier value in place.
        double overallDistance = 0;

        File fileToOpen = new File(this.getExternalFilesDir(null), fileName);

        if(showLogs) {
            textView.setText("");

            if (!fileToOpen.exists()) {
                textView.append("File doesn't exist\n");
                Toast toast = Toast.makeText(
                        this, "Please choose a valid data file",
                        Toast.LENGTH_LONG);
                toast.show();
                return false;
            }

            textView.append("File exists\n");
        }

        Date date = new Date();
        date.setTime(0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            dataIn = new DataInputStream(new FileInputStream(fileToOpen));

            // Only .wldx files begin with the debug flag. For every other name, debug fields are
            // assumed absent.
            if( fileName.endsWith(".wldx") )
                isDebugModePresent = dataIn.readBoolean();
            else
                isDebugModePresent = false;

            // These three formats carry the GPS, heart-rate and cadence flags, plus a step count
            // when cadence is present.
            if (fileName.endsWith(".wld") || fileName.endsWith(".wlx") || fileName.endsWith(".wldx")) {
                gpsPresent = dataIn.readBoolean();
                heartRatePresent = dataIn.readBoolean();
                cadencePresent = dataIn.readBoolean();
                if (cadencePresent) {
                    // With cadence, the header int becomes the step count. The distance-based
                    // estimate after the loop then applies only if that int is 0.
                    overallStepCount = dataIn.readInt();
                }
            }
            else {
                // Files with any other extension have no flags; every point holds GPS position and
                // heart rate.
                gpsPresent = heartRatePresent = true;
                cadencePresent = false;
            }

            int dataSize = dataIn.readInt(); //dataSize
            // Counts included points afresh for this file; insertFitnessData relies on the total.
            includedLogSize=0;
            for (i = 0; i < dataSize; i++) {
                pt = new LogDataPoint();
                if(gpsPresent) {
                    pt.latitude = dataIn.readFloat();
                    pt.longitude = dataIn.readFloat();
                    pt.altitude = dataIn.readFloat();
                    // Only .wldx points carry accuracy after the three position floats.
                    if (fileName.endsWith(".wldx"))
                        pt.accuracy = dataIn.readFloat();
                }
                if(heartRatePresent)
                    pt.bpm = dataIn.readInt();
                if(cadencePresent) {
                    pt.cadence = dataIn.readInt();
                    // A per-point step total exists only in .wlx and .wldx. Older cadence files
                    // leave steps at its default.
                    if(fileName.endsWith(".wlx") || fileName.endsWith(".wldx"))
                        pt.steps = dataIn.readInt();
                }
                if(isDebugModePresent) {
                    pt.satellitesInFix = dataIn.readInt();
                    pt.isIncluded = dataIn.readBoolean();
                    pt.isFilter1 = dataIn.readBoolean();
                    pt.isFilter2 = dataIn.readBoolean();
                    pt.isPaused = dataIn.readBoolean();
                    pt.isAutoPaused = dataIn.readBoolean();
                }

                pt.time = dataIn.readLong();
                // Used only for the time shown in the log lines.
                date.setTime(pt.time);

                loggedData.addElement(pt);

                if (showLogs) {
                    // Restrict display to first and last 10 points, to reduce display load
                    if( i < 10 || i >= (dataSize - 10) )
                        textView.append(dateFormat.format(date)
                                + ", lon=" + pt.longitude
                                + ", lat=" + pt.latitude
                                + ", ele=" + pt.altitude
                                + ", bpm=" + pt.bpm
                                + "\n");
                    // Marks the skipped middle once, right after the first ten. For example, with
                    // 25 points, points 0 to 9 and 15 to 24 are shown.
                    if( i == 10 && dataSize > 20 )
                        textView.append("......\n......\n");
                }

                // Only included points add to the totals and become the previous point for the
                // next difference. The first included point only seeds those previous values.
                if(pt.isIncluded) {
                    if (includedLogSize > 0) {
                        // Time between consecutive included points is credited to the zone of the
                        // later point's bpm. For example, at age 30 a 5 s step at 140 bpm adds
                        // 5000 ms of vigorous time.
                        if (heartRatePresent) {
                            // Gaps of one minute or more count toward neither zone.
                            if (pt.bpm >= moderateMinHr && pt.bpm < vigorousMinHr && (pt.time - oldTime) < 60000L)
                                moderateTime += (pt.time - oldTime);
                            if (pt.bpm >= vigorousMinHr && (pt.time - oldTime) < 60000L)
                                vigorousTime += (pt.time - oldTime);
                        }

                        // Check for pauses
                        if ((Math.abs(pt.latitude) < 0.001 && Math.abs(pt.longitude) < 0.001) || (Math.abs(oldLat) < 0.001 && Math.abs(oldLon) < 0.001))
                            overallDistance += (pt.steps - oldSteps) * strideLengthInMetres;
                        else {
                            // When both points lie away from (0,0), the great-circle distance is
                            // used. If either lies within 0.001 degrees of (0,0) on both axes, the
                            // step difference times the current stride is added instead.
                            overallDistance += haversineDistance(oldLat, oldLon, pt.latitude, pt.longitude);

                            // The stride is re-estimated as the distance so far divided by the
                            // point's step count. It is replaced by the height-based average when
                            // it falls more than 10% below it. For example, with a 1.068 m
                            // average, 0.90 m is replaced but 1.00 m is kept.
                            if (pt.steps > 0) {
                                strideLengthInMetres = (float) overallDistance / pt.steps;
                                if (isRunning) {
                                    if (averageStrideLengthForRunning - strideLengthInMetres > 0.1F * averageStrideLengthForRunning)
                                        strideLengthInMetres = averageStrideLengthForRunning;
                                } else {
                                    if (averageStrideLengthForWalking - strideLengthInMetres > 0.1F * averageStrideLengthForWalking)
                                        strideLengthInMetres = averageStrideLengthForWalking;
                                }
                            }
                        }
                    }
                    // The previous values move only on included points, so an excluded point never
                    // splits a distance or time difference.
                    oldLat = pt.latitude;
                    oldLon = pt.longitude;
                    oldTime = pt.time;
                    oldSteps = pt.steps;
                    includedLogSize++;
                }
            }

            dataIn.close();

            // Keeps the final stride as the activity's stride for the rest of this instance's
            // life; it is not written to preferences.
            if(activityType.startsWith("running"))
                runningStrideLengthInMetres = strideLengthInMetres;
            else
                walkingStrideLengthInMetres = strideLengthInMetres;

            // Used only when no step count came from the header. For example, 5340 m with a 1.068
            // m stride gives 5000 steps.
            if(overallStepCount == 0) {
                overallStepCount = (int) Math.round(overallDistance / strideLengthInMetres);
            }

            // Without usable GPS, distance is rebuilt from steps instead.
            if(overallDistance < 0.001)
                overallDistance = overallStepCount * strideLengthInMetres;

            this.overallDistance = overallDistance;
            // One point per moderate minute and two per vigorous minute, each divided separately
            // in whole minutes. For example, 600000 ms moderate and 300000 ms vigorous give 10 +
            // 10 = 20.
            heartPoints = moderateTime / 60000L + vigorousTime * 2L / 60000L;

            if (showLogs) {
                textView.append("Read: " + dataSize + " records\n");

                // Fixes three decimals, so 5.3 km shows as 5.300km.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(3);
                nf.setMinimumFractionDigits(3);

                // Metres to kilometres, or to miles at 0.000621371 miles per metre.
                if(isMetric)
                    textView.append("Distance = " + nf.format(overallDistance * 0.001) + "km\n");
                else
                    textView.append("Distance = " + nf.format(overallDistance * 0.000621371) + "miles\n");
                textView.append("Step count = " + overallStepCount);
                if(cadencePresent)
                    textView.append(" (from pedometer)\n");
                else
                    textView.append(" (estimated from distance)\n");
                textView.append("Exercise intensity = " + heartPoints + "\n");
            }

        } catch (IOException e) {
            // success turns false and the caller skips the upload.
            if (showLogs)
                textView.append("Error: " + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Takes one of three routes. A still-valid access token uploads at once. With no refresh
     * token, it opens the Strava sign-in page, but only when showDetails is set. Otherwise the
     * refresh token is exchanged for new tokens first, and the upload follows in the response
     * callback. Both upload routes first write the _temp TCX file that StravaUploadTask reads.
     */
    public void readAndInsertStrava(boolean showDetails) {
        // stravaExpiresAt is in seconds, so the current time is divided by 1000 before comparing.
        if (stravaExpiresAt > 0 && stravaRefreshToken.length() > 0 && stravaAccessToken.length() > 0 && (stravaExpiresAt > (System.currentTimeMillis() / 1000L))) {
            if (!writeTcxFile(showDetails, true, false))
                return;

            if(showDetails)
                textView.append("Uploading the dataset into Strava\n");

            // AsyncTask runs the network call off the main thread.
            new StravaUploadTask().execute();
        } else if (stravaRefreshToken.length() == 0) {
            if (!showDetails)
                return;

            Toast.makeText(this, "Strava sign-in needed\nAfter signing in, select 'Add session to Strava' again", Toast.LENGTH_LONG).show();
            // Waits 3 s, ignoring the ticks, before opening the authorization page in a browser.
            new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    Uri address = Uri.parse("https://www.strava.com/oauth/mobile/authorize?response_type=code&client_id=YOUR_STRAVA_CLIENT_ID&redirect_uri=http://localhost/wearlogger&approval_prompt=auto&scope=activity:read_all,activity:write");
                    Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(openlink);
                }
            }.start();
        } else {
            // Exchanges the stored refresh token for a new access token through Strava's token
            // endpoint.
            RequestQueue queue = Volley.newRequestQueue(this);
            String url = "https://www.strava.com/api/v3/oauth/token?client_id=YOUR_STRAVA_CLIENT_ID&client_secret=YOUR_STRAVA_CLIENT_SECRET&refresh_token=" + stravaRefreshToken + "&grant_type=refresh_token";

            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // The token is cut out by fixed offsets into the compact JSON text.
                            // "access_token" is 12 characters, and three more cover the quote,
                            // colon and quote, so the value starts at +15. It must end 3
                            // characters before the "expires_at" key.
                            int startPos = response.indexOf("access_token");
                            int endPos = response.indexOf("expires_at");
                            if (startPos >= 0 && endPos >= 0)
                                stravaAccessToken = response.substring(startPos + 15, endPos - 3);

                            // +12 skips "expires_at" plus the quote and colon. The number ends 2
                            // characters before "expires_in", dropping the quote and comma. Text
                            // that is not a number sets the expiry to 0.
                            startPos = response.indexOf("expires_at");
                            endPos = response.indexOf("expires_in");
                            if (startPos >= 0 && endPos >= 0) {
                                try {
                                    stravaExpiresAt = Integer.parseInt(response.substring(startPos + 12, endPos - 2));
                                } catch (NumberFormatException e) {
                                    stravaExpiresAt = 0;
                                }
                            }

                            // +16 skips "refresh_token" plus quote, colon and quote. The value is
                            // taken up to one character before the first closing brace.
                            startPos = response.indexOf("refresh_token");
                            endPos = response.indexOf("}");
                            if (startPos >= 0 && endPos >= 0)
                                stravaRefreshToken = response.substring(startPos + 16, endPos - 1);

                            // Persisted at once so a later event reuses the new tokens.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("stravaAccessToken", stravaAccessToken);
                            edit.putLong("stravaExpiresAt", stravaExpiresAt);
                            edit.putString("stravaRefreshToken", stravaRefreshToken);
                            edit.commit();
                            // Uploads only when all three values parsed; otherwise a toast
                            // explains, shown only when showDetails is set.
                            if (stravaExpiresAt > 0 && stravaRefreshToken.length() > 0 && stravaAccessToken.length() > 0) {
                                if (!writeTcxFile(showDetails, true, false))
                                    return;

                                if (showDetails)
                                    textView.append("Uploading the dataset into Strava\n");

                                new StravaUploadTask().execute();
                            }
                            else if (showDetails) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Could not get Strava access tokens",
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }, new Response.ErrorListener() {
                // Network or HTTP errors are only shown, and only when showDetails is set.
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (showDetails) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Error: " + error.toString(),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            );
            queue.add(stringRequest);
        }
    }

    /**
     * Needs a Google account that has already signed in; without one it returns quietly. The
     * upload proceeds only when checkFitnessPermissions passes and getStoredData parsed the file,
     * after which insertData builds and sends the session.
     */
    private void readAndInsertGoogleFit(boolean showDetails) {
        GoogleSignInOptions fitSignInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

        GoogleSignIn.getClient(this, fitSignInOptions);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if(account == null)
            return;

        if (checkFitnessPermissions(showDetails, account)) {
            if (getStoredData(showDetails))
                insertData(showDetails);
        }
    }

    /**
     * Only checks and never requests access. The account must hold the four fitness OAuth write
     * scopes and write access to the seven data types below. The second check runs only when the
     * first passes.
     */
    boolean checkFitnessPermissions(boolean showDetails, GoogleSignInAccount account){
        Scope activityWriteScope = new Scope("https://www.googleapis.com/auth/fitness.activity.write");
        Scope bodyWriteScope = new Scope("https://www.googleapis.com/auth/fitness.body.write");
        Scope heartRateScope = new Scope("https://www.googleapis.com/auth/fitness.heart_rate.write");
        Scope locationScope = new Scope("https://www.googleapis.com/auth/fitness.location.write");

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

        boolean hasOAuth2Permissions = GoogleSignIn.hasPermissions(account, activityWriteScope, bodyWriteScope, heartRateScope, locationScope);

        if(hasOAuth2Permissions)
            hasOAuth2Permissions = GoogleSignIn.hasPermissions(account, fitnessOptions);

        return hasOAuth2Permissions;
    }

    /**
     * insertFitnessData must run first. It builds the data sets and sets firstStartTime and
     * lastEndTime, which the session spans. The returned task completes once Google Fit answers;
     * on success a notification goes to the Google Fit channel.
     */
    private Task<Void> insertData(boolean showDetails) {

        insertFitnessData(showDetails);
        if(showDetails)
            activityName = editTextActivityName.getText().toString();

        // The identifier includes the current time, so each upload of the same file creates a
        // separate session.
        Session session = new Session.Builder()
            .setName(activityName)
            .setIdentifier("wearlogger_" + System.currentTimeMillis())
            .setActivity(activityType)
            .setDescription("Description")
            .setStartTime(firstStartTime, TimeUnit.MILLISECONDS)
            .setEndTime(lastEndTime, TimeUnit.MILLISECONDS)
            .build();

        SessionInsertRequest.Builder insertRequestBuilder = new SessionInsertRequest.Builder();
        insertRequestBuilder.setSession(session);

        // Each set is added only under the same flag that made insertFitnessData create it, and
        // only when it holds points.
        if(gpsPresent && !locationDataSet.isEmpty())
            insertRequestBuilder.addDataSet(locationDataSet);

        if(gpsPresent || cadencePresent)
        {
            if(!stepCountDataSet.isEmpty())
                insertRequestBuilder.addDataSet(stepCountDataSet);
            if(!distanceDataSet.isEmpty())
                insertRequestBuilder.addDataSet(distanceDataSet);
        }

        if(heartRatePresent) {
            if (!heartRateDataSet.isEmpty())
                insertRequestBuilder.addDataSet(heartRateDataSet);
            if(!heartPointDataSet.isEmpty())
                insertRequestBuilder.addDataSet(heartPointDataSet);
        }

        if(cadencePresent) {
            if (!cadenceDataSet.isEmpty())
                insertRequestBuilder.addDataSet(cadenceDataSet);
        }

        if(!activitySegmentDataSet.isEmpty())
            insertRequestBuilder.addDataSet(activitySegmentDataSet);

        SessionInsertRequest insertRequest = insertRequestBuilder.build();

        if(showDetails)
            textView.append("Inserting the dataset into Google Fit\n");

        // Sends with the last signed-in account, the one checkFitnessPermissions examined.
        return Fitness.getSessionsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .insertSession(insertRequest)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            if (showDetails) {
                                textView.append("\nData insert was successful!\n");
                                Toast toast = Toast.makeText(getApplicationContext(), "Successfully added to Google Fit!", Toast.LENGTH_LONG);
                                toast.show();
                            }

                            createNotificationChannels();
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

                            if (notificationManager.areNotificationsEnabled()) {
                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_GFIT)
                                        .setSmallIcon(R.drawable.google_fit_notification_icon)
                                        .setContentTitle("Google Fit (via WL)")
                                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                                // Targets the Google Fit app's main activity by explicit
                                // component, so tapping the notice opens that app.
                                Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                                notifyIntent.setComponent(new ComponentName("com.google.android.apps.fitness", "com.google.android.apps.fitness.shared.container.MainActivity"));
                                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                        0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                                notificationBuilder.setContentIntent(pendingIntent);

                                notificationBuilder.setContentText("Uploaded activity details from Wear Logger");
                                notificationBuilder.setAutoCancel(true);
                                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Uploaded activity details from Wear Logger"));
                                id++;

                                // Without POST_NOTIFICATIONS the listener returns before posting;
                                // the insert itself has already succeeded.
                                if (ActivityCompat.checkSelfPermission(DataLayerListenerService.this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                notificationManager.notify(id, notificationBuilder.build());

                            }
                        } else {
                            // Failure details reach the UI only when showDetails is set; otherwise
                            // nothing is reported.
                            if (showDetails) {
                                textView.append("There was a problem inserting the dataset" + task.getException() + "\n");
                                Toast toast = Toast.makeText(getApplicationContext(), "There was an error while adding to Google Fit", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                });
    }

    /** Builds the Google Fit data sets for the session from the logged data. */
    private void insertFitnessData(boolean showDetails) {
        if (showDetails)
            textView.append("Creating a new data insert request\n");
        DataSource distanceDataSource;
        DataSource locationDataSource;
        DataSource stepCountDataSource;
        DataSource heartRateDataSource;
        DataSource heartPointsDataSource;
        DataSource cadenceDataSource;
        DataSource activitySegmentDataSource;

        // Each stream gets a source tagged with this app's package. Sets are created fresh on
        // every call, so points from a previous upload do not carry over.
        if(gpsPresent) {
            locationDataSource =
                    new DataSource.Builder()
                            .setAppPackageName(this)
                            .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                            .setStreamName("Wear logger - location")
                            .setType(DataSource.TYPE_RAW)
                            .build();

            locationDataSet = DataSet.create(locationDataSource);
        }

        if(heartRatePresent) {
            heartRateDataSource =
                    new DataSource.Builder()
                            .setAppPackageName(this)
                            .setDataType(DataType.TYPE_HEART_RATE_BPM)
                            .setStreamName("Wear logger - bpm")
                            .setType(DataSource.TYPE_RAW)
                            .build();

            heartRateDataSet = DataSet.create(heartRateDataSource);

            heartPointsDataSource =
                    new DataSource.Builder()
                            .setAppPackageName(this)
                            .setDataType(DataType.TYPE_HEART_POINTS)
                            .setStreamName("Wear logger - heart points")
                            .setType(DataSource.TYPE_RAW)
                            .build();

            heartPointDataSet = DataSet.create(heartPointsDataSource);
        }

        if(gpsPresent || cadencePresent) {
            stepCountDataSource =
                    new DataSource.Builder()
                            .setAppPackageName(this)
                            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                            .setStreamName("Wear logger - step count")
                            .setType(DataSource.TYPE_RAW)
                            .build();

            stepCountDataSet = DataSet.create(stepCountDataSource);

            distanceDataSource =
                    new DataSource.Builder()
                            .setAppPackageName(this)
                            .setDataType(DataType.TYPE_DISTANCE_DELTA)
                            .setStreamName("Wear logger - distance")
                            .setType(DataSource.TYPE_RAW)
                            .build();

            distanceDataSet = DataSet.create(distanceDataSource);
        }

        if(cadencePresent) {
            cadenceDataSource =
                    new DataSource.Builder()
                            .setAppPackageName(this)
                            .setDataType(DataType.TYPE_STEP_COUNT_CADENCE)
                            .setStreamName("Wear logger - cadence")
                            .setType(DataSource.TYPE_RAW)
                            .build();

            cadenceDataSet = DataSet.create(cadenceDataSource);
        }

        activitySegmentDataSource =
            new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setStreamName("Wear logger - activity segment")
                .setType(DataSource.TYPE_RAW)
                .build();

        activitySegmentDataSet = DataSet.create(activitySegmentDataSource);

        // Counts all logged points, while includedLogSize counts only the included ones.
        int logSize = loggedData.size();

        float lat=0;
        float lon=0;
        float ele=0;
        int bpm=0;
        int cadence=0;

        long intervalStartTime = 0;

        // only every sizeAdjuster-th included point is added, so at most about 1000 points per data set
        int sizeAdjuster = includedLogSize/1000 + 1;
        LogDataPoint pt;

        // i walks every point, while i0 counts included points only, so the thinning step and the
        // first and last times all refer to included points. For example, 2500 included points
        // give a step of 3, keeping i0 = 0, 3, 6 up to 2499: 834 points.
        for (int i = 0, i0 = 0; i < logSize; i++) {
            pt = (LogDataPoint)loggedData.elementAt(i);

            if(pt.isIncluded) {

                // The first included point opens both the session and the first cadence interval.
                if (i0 == 0)
                    firstStartTime = intervalStartTime = pt.time;

                // Matches the last included point, since i0 reaches includedLogSize - 1 only
                // there.
                if (i0 == includedLogSize - 1)
                    lastEndTime = pt.time;

                lat = pt.latitude;
                lon = pt.longitude;
                ele = pt.altitude;
                bpm = pt.bpm;
                cadence = pt.cadence;

                // True when i0 is a multiple of sizeAdjuster; integer division drops the
                // remainder, so other values fail the equality.
                if ((i0 / sizeAdjuster) * sizeAdjuster == i0) {
                    // A location is sent only when latitude and longitude both lie more than 0.001
                    // degrees from zero, which drops points with no fix.
                    if (gpsPresent && Math.abs(lat) > 0.001 && Math.abs(lon) > 0.001) {
                        DataPoint locationDP = locationDataSet.createDataPoint().setTimestamp(pt.time, TimeUnit.MILLISECONDS);
                        locationDP.getValue(Field.FIELD_LATITUDE).setFloat(lat);
                        locationDP.getValue(Field.FIELD_LONGITUDE).setFloat(lon);
                        locationDP.getValue(Field.FIELD_ACCURACY).setFloat(0);
                        locationDP.getValue(Field.FIELD_ALTITUDE).setFloat(ele);
                        locationDataSet.add(locationDP);

                    }
                    if (heartRatePresent && bpm > 0) {
                        DataPoint heartRateDP = heartRateDataSet.createDataPoint().setTimestamp(pt.time, TimeUnit.MILLISECONDS);
                        heartRateDP.getValue(Field.FIELD_BPM).setFloat(bpm);
                        heartRateDataSet.add(heartRateDP);
                    }
                    if (cadencePresent && cadence > 0) {
                        // Each cadence point covers the span from the previous sampled point to
                        // this one.
                        DataPoint cadenceDP = cadenceDataSet.createDataPoint().setTimeInterval(intervalStartTime, pt.time, TimeUnit.MILLISECONDS);
                        cadenceDP.getValue(Field.FIELD_RPM).setFloat(cadence);
                        cadenceDataSet.add(cadenceDP);
                    }

                    // The interval start moves only on sampled points, so the next interval spans
                    // the thinned gap.
                    intervalStartTime = pt.time;
                }

                i0++;
            }
        }

        DataPoint distanceDP, stepsDP, heartPointsDP, activityDP;

        if(gpsPresent || cadencePresent) {
            // The distance total is one data point covering the whole session.
            distanceDP = distanceDataSet.createDataPoint().setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS);

            // An edited distance wins once and is then cleared, so the next upload uses the
            // computed value.
            if (editedGoogleFitOverallDistance > 0) {
                distanceDP.getValue(Field.FIELD_DISTANCE).setFloat((float) editedGoogleFitOverallDistance);
                editedGoogleFitOverallDistance = 0;
            } else
                distanceDP.getValue(Field.FIELD_DISTANCE).setFloat((float) overallDistance);
            distanceDataSet.add(distanceDP);
        }

        if(heartRatePresent) {
            heartPointsDP = heartPointDataSet.createDataPoint().setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS);
            if (editedGoogleFitHeartPoints > 0) {
                heartPointsDP.getValue(Field.FIELD_INTENSITY).setFloat(editedGoogleFitHeartPoints);
                editedGoogleFitHeartPoints = 0;
            } else
                heartPointsDP.getValue(Field.FIELD_INTENSITY).setFloat(heartPoints);
            heartPointDataSet.add(heartPointsDP);
        }

        if(gpsPresent || cadencePresent) {
            // Steps are estimated from distance unless cycling, when no count exists or the user
            // asked for it. For example, 5000 m running with a 1.068 m average gives 4682 steps.
            if (!isUsingBike && (overallStepCount == 0 || estimateStepsFromDistance)) {
                if (isRunning)
                    overallStepCount = (int) Math.round(overallDistance / averageStrideLengthForRunning);
                else
                    overallStepCount = (int) Math.round(overallDistance / averageStrideLengthForWalking);
            }

            stepsDP = stepCountDataSet.createDataPoint().setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS);
            // An edited step count wins once and is then cleared.
            if (editedGoogleFitOverallStepCount > 0) {
                stepsDP.getValue(Field.FIELD_STEPS).setInt(editedGoogleFitOverallStepCount);
                editedGoogleFitOverallStepCount = 0;
            } else
                stepsDP.getValue(Field.FIELD_STEPS).setInt(overallStepCount);
            stepCountDataSet.add(stepsDP);
        }

        // One segment spans the whole session, typed with the activity type from preferences.
        activityDP =
                DataPoint.builder(activitySegmentDataSource)
                        .setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS)
                        .setActivityField(Field.FIELD_ACTIVITY, activityType)
                        .build();
        activitySegmentDataSet.add(activityDP);
    }

    /**
     * Rebuilds loggedData through getStoredData, then writes a TCX document with one activity, a
     * lap every lapDistance and one trackpoint per included point. tempFile adds _temp to the
     * name, the name StravaUploadTask looks for. isAutoUpload instead writes a fixed name in the
     * public Download folder. Returns false if reading or writing fails.
     */
    boolean writeTcxFile(boolean showMessages, boolean tempFile, boolean isAutoUpload) {
        boolean success = true;

        //read data on local file storage
        success = getStoredData(showMessages);

        if (!success)
            return false;

        File file;
        String addToFileName = "";

        if (tempFile)
            addToFileName = "_temp";

        // The auto-upload file always has the same name, so each write replaces the last.
        if(isAutoUpload)
            file = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/" + "WL_GarminUpload.tcx");
        else
            file = new File(getExternalFilesDir(null), fileName.substring(0, fileName.indexOf(".")) + addToFileName + ".tcx");

        BufferedWriter writer;
        LogDataPoint pt;
        double[] rollingDistanceMetresArray = {0,0,0,0,0};
        long[] rollingTimeMillisArray = {0,0,0,0,0};
        int[] rollingCadenceArray = {0,0,0,0,0};

        Date date = new Date();

        long lastTime = 0, lapStartTime = 0;

        double lapLengthMetres;
        // For example, a lapDistance of 1 gives laps of 1000 m when metric and 1609.34 m
        // otherwise.
        if(isMetric)
            lapLengthMetres = lapDistance * 1000.0;
        else
            lapLengthMetres = lapDistance * 1609.34;

        // distance at which the current lap ends
        double kmInMetres = lapLengthMetres;
        double distanceInSegment = 0, lapAvgTime, lapMaxSpeed = 0, lapDistanceMetres, lapAvgSpeed;
        double totalDistance = 0, previousTotalDistance = 0, rollingSpeed = 0;
        double lapCadenceCum = 0, lapAvgCadence, lapMaxCadence = 0;
        float oldLon = 0, oldLat = 0;
        int lapHrCum = 0, lapHrCumCount = 0, lapMaxBpm = 0, lapAvgBpm;
        int oldSteps = 0, rollingCadence = 0, lapCadenceCount = 0;

        // Times are written in UTC with a literal Z, as the TCX schema expects.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<TrainingCenterDatabase\n" +
                    "  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n" +
                    "  xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n" +
                    "  xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n" +
                    "  xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\"\n" +
                    "  xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n"
                    + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n  <Activities>\n");

            // Only running is named; any other activity is written as Other.
            if(isRunning)
                writer.write("    <Activity Sport=\"Running\">\n");
            else
                writer.write("    <Activity Sport=\"Other\">\n");

            int loggedPointsSize = loggedData.size(), k=0, j;
            for (int i = 0; i < loggedPointsSize; i++) {
                pt = (LogDataPoint)loggedData.elementAt(i);

                if(pt.isIncluded) {
                    // The first included point writes the activity Id and opens the first lap and
                    // its track.
                    if (k == 0) {
                        lapStartTime = pt.time;

                        date.setTime(pt.time);
                        writer.write("      <Id>" + dateFormat.format(date) + "</Id>\n");
                        writer.write("      <Lap StartTime=\"" + dateFormat.format(date) + "\">\n");
                        writer.write("        <Track>\n");
                    }

                    if (k > 0) {
                        // Uses the same rule as getStoredData: near (0,0) the distance comes from
                        // steps times the stride, otherwise from the great-circle distance.
                        if ((Math.abs(pt.latitude) < 0.001 && Math.abs(pt.longitude) < 0.001) || (Math.abs(oldLat) < 0.001 && Math.abs(oldLon) < 0.001))
                            distanceInSegment = (pt.steps - oldSteps) * strideLengthInMetres;
                        else {
                            distanceInSegment = haversineDistance(oldLat, oldLon, pt.latitude, pt.longitude);

                            // Here the stride is only raised to the height-based average, never
                            // re-estimated. The raised value serves later points that lack a
                            // position.
                            if (isRunning) {
                                if (averageStrideLengthForRunning - strideLengthInMetres > 0.1F * averageStrideLengthForRunning)
                                    strideLengthInMetres = averageStrideLengthForRunning;
                            } else {
                                if (averageStrideLengthForWalking - strideLengthInMetres > 0.1F * averageStrideLengthForWalking)
                                    strideLengthInMetres = averageStrideLengthForWalking;
                            }
                        }
                    } else
                        distanceInSegment = 0;

                    // The last five included points form a window. Speed is the sum of the newest
                    // four segments over the time from the oldest to the newest point. For
                    // example, four 3 m segments over 4000 ms give 12 × 1000 / 4000 = 3 m/s.
                    // Cadence is the mean of the five values.
                    if (k >= 5) {
                        for (j = 0; j < 4; j++) {
                            rollingDistanceMetresArray[j] = rollingDistanceMetresArray[j + 1];
                            rollingTimeMillisArray[j] = rollingTimeMillisArray[j + 1];
                            rollingCadenceArray[j] = rollingCadenceArray[j + 1];
                        }
                        rollingDistanceMetresArray[4] = distanceInSegment;
                        rollingTimeMillisArray[4] = pt.time;
                        rollingCadenceArray[4] = pt.cadence;
                        rollingSpeed = (rollingDistanceMetresArray[4] + rollingDistanceMetresArray[3] + rollingDistanceMetresArray[2] + rollingDistanceMetresArray[1]) * 1000.0 / (rollingTimeMillisArray[4] - rollingTimeMillisArray[0]);
                        rollingCadence = (rollingCadenceArray[4] + rollingCadenceArray[3] + rollingCadenceArray[2] + rollingCadenceArray[1] + rollingCadenceArray[0]) / 5;
                    } else {
                        // The first five points only fill the window, so rolling speed and cadence
                        // stay 0 for them.
                        rollingDistanceMetresArray[k] = distanceInSegment;
                        rollingTimeMillisArray[k] = pt.time;
                        rollingCadenceArray[k] = pt.cadence;
                    }

                    totalDistance += distanceInSegment;

                    // A crossed boundary closes the lap at an interpolated time. For example,
                    // going from 990 m at 100000 ms to 1010 m at 105000 ms with a 1000 m boundary
                    // gives half the step, ending the lap at 102500 ms.
                    if (totalDistance >= kmInMetres) {
                        // interpolate the time at which the lap distance was reached
                        long lapEndTime = lastTime + Math.round((pt.time - lastTime) * ((kmInMetres - previousTotalDistance) / (totalDistance - previousTotalDistance)));

                        // Lap time is in seconds, and average speed divides the nominal lap length
                        // by it.
                        lapAvgTime = (lapEndTime - lapStartTime) / 1000.0D;
                        lapAvgCadence = Math.round(lapCadenceCum / lapCadenceCount);
                        lapAvgSpeed = lapLengthMetres / lapAvgTime;

                        if (lapHrCumCount > 0)
                            lapAvgBpm = Math.round(lapHrCum / lapHrCumCount);
                        else
                            lapAvgBpm = 0;

                        writer.write("        </Track>\n");
                        writer.write("        <TotalTimeSeconds>" + lapAvgTime + "</TotalTimeSeconds>\n");
                        writer.write("        <DistanceMeters>" + lapLengthMetres + "</DistanceMeters>\n");
                        writer.write("        <MaximumSpeed>" + lapMaxSpeed + "</MaximumSpeed>\n");
                        writer.write("        <AverageHeartRateBpm>\n");
                        writer.write("          <Value>" + lapAvgBpm + "</Value>\n");
                        writer.write("        </AverageHeartRateBpm>\n");
                        writer.write("        <MaximumHeartRateBpm>\n");
                        writer.write("          <Value>" + lapMaxBpm + "</Value>\n");
                        writer.write("        </MaximumHeartRateBpm>\n");
                        writer.write("        <Extensions>\n");
                        writer.write("          <ns3:LX>\n");
                        writer.write("            <ns3:AvgSpeed>" + lapAvgSpeed + "</ns3:AvgSpeed>\n");
                        // Cadences are written as half the stored values.
                        writer.write("            <ns3:AvgRunCadence>" + lapAvgCadence / 2.0D + "</ns3:AvgRunCadence>\n");
                        writer.write("            <ns3:MaxRunCadence>" + lapMaxCadence / 2.0D + "</ns3:MaxRunCadence>\n");
                        writer.write("          </ns3:LX>\n");
                        writer.write("        </Extensions>\n");
                        writer.write("      </Lap>\n");
                        // Moves the boundary to the next lap. For example, 1000 m laps go on to
                        // 2000 m, and a lap opens at the interpolated end time.
                        kmInMetres += lapLengthMetres;
                        date.setTime(lapEndTime);
                        writer.write("      <Lap StartTime=\"" + dateFormat.format(date) + "\">\n");
                        writer.write("        <Track>\n");
                        lapCadenceCum = 0;
                        lapMaxCadence = 0;
                        lapStartTime = lapEndTime;
                        lapMaxSpeed = 0;
                        lapCadenceCount = 0;
                        lapMaxBpm = 0;
                        lapHrCum = lapHrCumCount = 0;
                    }

                    writer.write("          <Trackpoint>\n");
                    date.setTime(pt.time);

                    writer.write("            <Time>" + dateFormat.format(date) + "</Time>\n");

                    // Position and altitude are written only when both coordinates lie more than
                    // 0.001 degrees from zero.
                    if (Math.abs(pt.latitude) > 0.001 && Math.abs(pt.longitude) > 0.001) {
                        writer.write("            <Position>\n");
                        writer.write("              <LatitudeDegrees>" + pt.latitude + "</LatitudeDegrees>\n");
                        writer.write("              <LongitudeDegrees>" + pt.longitude + "</LongitudeDegrees>\n");
                        writer.write("            </Position>\n");
                        writer.write("            <AltitudeMeters>" + pt.altitude + "</AltitudeMeters>\n");
                    }

                    // Only a positive bpm is written and counted toward the lap average and
                    // maximum.
                    if(heartRatePresent && pt.bpm > 0) {
                        writer.write("            <HeartRateBpm>\n");
                        writer.write("              <Value>" + pt.bpm + "</Value>\n");
                        writer.write("            </HeartRateBpm>\n");

                        if (pt.bpm > lapMaxBpm)
                            lapMaxBpm = pt.bpm;
                        lapHrCum += pt.bpm;
                        lapHrCumCount++;
                    }
                    writer.write("            <Extensions>\n");
                    writer.write("              <ns3:TPX>\n");
                    writer.write("                <ns3:Speed>" + rollingSpeed + "</ns3:Speed>\n");

                    // A rolling cadence of 5 or less is treated as no cadence. Values above it are
                    // written halved and added to the lap statistics.
                    if (cadencePresent && rollingCadence > 5) {
                        writer.write("                <ns3:RunCadence>" + rollingCadence / 2 + "</ns3:RunCadence>\n");
                        lapCadenceCum += rollingCadence;
                        if (rollingCadence > lapMaxCadence)
                            lapMaxCadence = rollingCadence;
                        lapCadenceCount++;
                    }

                    // The lap maximum follows the rolling speed, so spikes within the window are
                    // averaged out.
                    if (rollingSpeed > 0 && rollingSpeed > lapMaxSpeed)
                        lapMaxSpeed = rollingSpeed;

                    writer.write("              </ns3:TPX>\n");
                    writer.write("            </Extensions>\n");
                    writer.write("            <DistanceMeters>" + totalDistance + "</DistanceMeters>\n");
                    writer.write("          </Trackpoint>\n");

                    oldLat = pt.latitude;
                    oldLon = pt.longitude;
                    oldSteps = pt.steps;
                    lastTime = pt.time;
                    k++;
                    // Keeps the total before the next point for the lap interpolation.
                    previousTotalDistance = totalDistance;
                }
            }

            // The final lap covers the distance since the last boundary. For example, a 2500 m
            // total with 1000 m laps leaves kmInMetres at 3000, so the lap is 2500 + 1000 - 3000 =
            // 500 m.
            lapAvgTime = (lastTime - lapStartTime) / 1000.0D;
            lapAvgCadence = Math.round(lapCadenceCum / lapCadenceCount);
            lapDistanceMetres = totalDistance + lapLengthMetres - kmInMetres;
            lapAvgSpeed = lapDistanceMetres / lapAvgTime;

            if(lapHrCumCount > 0)
                lapAvgBpm = Math.round(lapHrCum / lapHrCumCount);
            else
                lapAvgBpm = 0;

            writer.write("        </Track>\n");
            writer.write("        <TotalTimeSeconds>" + lapAvgTime + "</TotalTimeSeconds>\n");
            writer.write("        <DistanceMeters>" + lapDistanceMetres + "</DistanceMeters>\n");
            writer.write("        <MaximumSpeed>" + lapMaxSpeed + "</MaximumSpeed>\n");
            writer.write("        <AverageHeartRateBpm>\n");
            writer.write("          <Value>" + lapAvgBpm + "</Value>\n");
            writer.write("        </AverageHeartRateBpm>\n");
            writer.write("        <MaximumHeartRateBpm>\n");
            writer.write("          <Value>" + lapMaxBpm + "</Value>\n");
            writer.write("        </MaximumHeartRateBpm>\n");
            writer.write("        <Extensions>\n");
            writer.write("          <ns3:LX>\n");
            writer.write("            <ns3:AvgSpeed>" + lapAvgSpeed + "</ns3:AvgSpeed>\n");
            writer.write("            <ns3:AvgRunCadence>" + lapAvgCadence / 2.0D + "</ns3:AvgRunCadence>\n");
            writer.write("            <ns3:MaxRunCadence>" + lapMaxCadence / 2.0D + "</ns3:MaxRunCadence>\n");
            writer.write("          </ns3:LX>\n");
            writer.write("        </Extensions>\n");
            writer.write("      </Lap>\n");

            writer.write("    </Activity>\n  </Activities>\n</TrainingCenterDatabase>\n");

            writer.close();

            if (showMessages) {
                // The path shown is where the non-auto-upload file goes.
                Toast.makeText(this, "TCX file successfully written to \n/Android/data/org.telbenor.wearlogger/files/"
                        , 2000).show();
            }
        } catch (IOException e) {
            if(showMessages)
                Toast.makeText(this, "Error writing TCX file: " + e.toString(), 2000).show();
            success = false;
        }

        return success;
    }

    /** Great-circle distance in metres between two points given in degrees. */
    double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double lat1Radians = Math.toRadians(lat1);
        double lat2Radians = Math.toRadians(lat2);
        double deltaLatRadians = Math.toRadians(lat2 - lat1);
        double deltaLonRadians = Math.toRadians(lon2 - lon1);
        double halfDeltaLat = deltaLatRadians / 2.0;
        double halfDeltaLon = deltaLonRadians / 2.0;
        // a is the squared half-chord between the points. For example, 0.001 degrees of latitude
        // on one meridian gives about 111 m.
        double a = Math.sin(halfDeltaLat) * Math.sin(halfDeltaLat)
                + Math.cos(lat1Radians) * Math.cos(lat2Radians) * Math.sin(halfDeltaLon) * Math.sin(halfDeltaLon);
        // The Earth's mean radius of 6371 km turns the central angle into metres.
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 2.0 * 6.371E06;
    }

    /**
     * Called before every notification. Creating a channel again with an existing id does not add
     * a duplicate, so repeated calls are harmless.
     */
    private void createNotificationChannels() {
        CharSequence name = "Wear Logger";
        String description = "Wear Logger notification";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
// Register the channel with the system. You can't change the importance
// or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        CharSequence nameGFit = "Google Fit";
        String descriptionGFit = "Google Fit notification (via Wear Logger)";
        int importanceGFit = NotificationManager.IMPORTANCE_DEFAULT;
        // The Google Fit notices get their own channel, so users can silence them separately.
        NotificationChannel gFitChannel = new NotificationChannel(CHANNEL_ID_GFIT, nameGFit, importanceGFit);
        gFitChannel.setDescription(descriptionGFit);
        notificationManager.createNotificationChannel(gFitChannel);
    }

    /**
     * Posts the _temp TCX file written by writeTcxFile to Strava's upload endpoint on a background
     * thread. Back on the main thread, it clears the access token whatever the outcome, so the
     * next upload goes through the refresh route, and deletes the file after 3 s.
     */
    class StravaUploadTask extends AsyncTask<Void, Void, Void> {
        File file;
        boolean success = true;
        String errorString ="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Must match the name writeTcxFile builds with tempFile set, or the upload finds no
            // file.
            file = new File(getApplicationContext().getExternalFilesDir(null), fileName.substring(0, fileName.indexOf(".")) + "_temp.tcx");

            // Maps type prefixes to Strava sports: biking to ride, running to run, an exact
            // "hiking" to hike, walking to walk, and anything else to workout.
            String sport = "workout";
            if (activityType.startsWith("biking"))
                sport = "ride";
            if(activityType.startsWith("running"))
                sport = "run";
            if(activityType.equals("hiking"))
                sport = "hike";
            if (activityType.startsWith("walking"))
                sport = "walk";
            OkHttpClient client = new OkHttpClient();
            // The form carries the file, the sport, the activity name from preferences and
            // data_type tcx.
            RequestBody rb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file))
                    .addFormDataPart("activity_type",sport)
                    .addFormDataPart("name", activityName)
                    .addFormDataPart("data_type", "tcx")
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Authorization", "Bearer " + stravaAccessToken)
                    .url("https://www.strava.com/api/v3/uploads")
                    .post(rb)
                    .build();

            // try-with-resources closes the response. A non-2xx status or a network error is
            // recorded for onPostExecute.
            try (okhttp3.Response response = client.newCall(request).execute()) {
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
            // A failure is only logged; the user gets no notice.
            if (!success)
                Log.w(TAG, "Strava upload failed: " + errorString);

            // Only the access token and expiry are cleared; the refresh token is written back
            // unchanged.
            stravaAccessToken = "";
            stravaExpiresAt = 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("stravaAccessToken", stravaAccessToken);
            edit.putLong("stravaExpiresAt", stravaExpiresAt);
            edit.putString("stravaRefreshToken", stravaRefreshToken);
            edit.commit();

            // remove the uploaded file after a short delay
            new CountDownTimer(3000, 3000) {
                public void onTick(long millisUntilFinished) {
                }

                // Deletes the uploaded temporary file once the 3 s timer ends, whether or not the
                // upload succeeded.
                public void onFinish() {
                    file.delete();
                }
            }.start();

        }
    }
}
