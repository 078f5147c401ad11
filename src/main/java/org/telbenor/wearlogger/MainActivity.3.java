package org.telbenor.wearlogger;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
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
import com.google.android.gms.wearable.CapabilityClient;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements
        CapabilityClient.OnCapabilityChangedListener {
    /**
     * These flags decide which data sets are built and which are added to the session.
     */
    boolean gpsPresent=false, heartRatePresent=false, cadencePresent=false;
    /**
     * includedLogSize drives both the sampling interval and when lastEndTime gets set.
     */
    int includedLogSize, overallStepCount;
    double overallDistance;
    boolean isUsingBike,isRunning;
    float heartPoints;
    String activityName, activityType;
    Vector loggedData;
    EditText editTextActivityName;
    TextView textView;
    long firstStartTime, lastEndTime;
    int id_2;
    String CHANNEL_ID_GFIT;

    DataSet locationDataSet,heartRateDataSet,heartPointDataSet,
            stepCountDataSet,cadenceDataSet,distanceDataSet,activitySegmentDataSet;
    float averageStrideLengthForRunning,averageStrideLengthForWalking;
    boolean estimateStepsFromDistance;
    double editedGoogleFitOverallDistance;
    int editedGoogleFitOverallStepCount,editedGoogleFitHeartPoints;
    /**
     * With showMessages false, nothing is shown and no sign-in or permission screen is started.
     * The method just returns when something is missing.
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
            // The user is asked to start the upload again once sign-in is done.
            Toast.makeText(this,"Google sign-in needed\n" +
                    "After signing in, select 'Add session to GFit' again",2000).show();
            Intent signInIntent = signInClient.getSignInIntent();
            startActivityForResult(signInIntent, 3);
        }
        else
        {
            // Data is uploaded only when the permissions are present and the stored data has
            // loaded.
            if (checkFitnessPermissions(showMessages,account))
                if (getStoredData(showMessages))
                    insertData(showMessages);
        }

    }

    //returns true if permissions are set
    boolean checkFitnessPermissions(boolean showMessages, GoogleSignInAccount account)
    {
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
        // Both the OAuth scopes and the FitnessOptions data types must be granted.
        if (GoogleSignIn.hasPermissions(account,
                scopeActivityWrite, scopeBodyWrite, scopeHeartRateWrite, scopeLocationWrite)
                && GoogleSignIn.hasPermissions(account, fitnessOptions))
            return true;
        else
        {
            if (!showMessages) return false;
            Toast.makeText(this,"Fitness permissions needed\n" +
                    "After signing in, select 'Add session to GFit' again",2000).show();
            // Only one permission request is made per attempt: the scopes first (request code 1),
            // then the data types (request code 2) on a later attempt.
            if (!GoogleSignIn.hasPermissions(account, scopeActivityWrite, scopeBodyWrite,
                    scopeHeartRateWrite, scopeLocationWrite))
                GoogleSignIn.requestPermissions(this,1,account, scopeActivityWrite,
                        scopeBodyWrite,scopeHeartRateWrite,scopeLocationWrite);
            else if (!GoogleSignIn.hasPermissions(account, fitnessOptions))
                GoogleSignIn.requestPermissions(this,2,account,fitnessOptions);
            // Returning false here stops this upload even when a request was just started.
            return false;
        }
    }

    /**
     * insertFitnessData must run first: it rebuilds the data sets and sets firstStartTime and
     * lastEndTime, which the session below needs.
     */
    private Task<Void> insertData(boolean showMessages) {
        // Insert the data into the Sessions API and return success or failure
        insertFitnessData(showMessages);
        // Only interactive uploads take the name from the text field. Silent ones use activityName
        // as it already stands.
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
        // Each data set is created only when its presence flag is set, so the flag checks must
        // stay in front of the isEmpty calls.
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
        // This set is recreated on every call and always gets one point spanning the whole
        // activity.
        if (!activitySegmentDataSet.isEmpty()) sessionInsertRequestBuilder.addDataSet(activitySegmentDataSet);

        SessionInsertRequest sessionInsertRequest = sessionInsertRequestBuilder.build();
        if (showMessages) textView.append("Inserting the dataset into Google Fit\n");
        final boolean showMessagesFinal=showMessages;

        // The account was checked for null in readAndInsertGoogleFit before the call chain reached
        // this point.
        return Fitness.getSessionsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .insertSession(sessionInsertRequest)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (showMessagesFinal){

                            textView.append("\nData insert was successful!\n");
                            Toast.makeText(MainActivity.this,"Successfully added to Google Fit!",2000).show();
                        }
                        // Post a notification for the completed upload
                        createNotificationChannels();
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity.this);
                        // If notifications are turned off, the upload still counts as done and
                        // only the notification is skipped.
                        if (!notificationManager.areNotificationsEnabled()) return;

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MainActivity.this, CHANNEL_ID_GFIT)
                                .setSmallIcon(R.drawable.google_fit_notification_icon)
                                .setContentTitle("Google Fit (via WL)")
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        Intent applicationIntent = new Intent(Intent.ACTION_MAIN);
                        // The notification opens the Google Fit app directly by its component
                        // name.
                        applicationIntent.setComponent(new ComponentName("com.google.android.apps.fitness","com.google.android.apps.fitness.shared.container.MainActivity"));
                        applicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Newer Android versions require a mutability flag on a PendingIntent.
                        // Request code 0 means all these notifications share the same intent.
                        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, applicationIntent, PendingIntent.FLAG_IMMUTABLE);
                        notificationBuilder.setContentIntent(pendingIntent);
                        notificationBuilder.setContentText("Uploaded activity details from Wear Logger");
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Uploaded activity details from Wear Logger"));
                        // The id goes up before the permission check, so each successful upload
                        // gets its own notification instead of replacing the previous one.
                        id_2++;
                        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                            return;
                        notificationManager.notify(id_2, notificationBuilder.build());

                    } else {
                        if (showMessagesFinal){

                            // The exception is added to the on-screen log only for interactive
                            // uploads.
                            textView.append("There was a problem inserting the dataset"+task.getException()+"\n");
                            Toast.makeText(MainActivity.this,"There was an error while adding to Google Fit",2000).show();
                        }
                    }
                }

                });
    }

    private void insertFitnessData(boolean showMessages) {
        // Creating a new data insert request
        if (showMessages) textView.append("Creating a new data insert request"+"\n");

        // The data sets are created anew on each call, so a repeated upload does not carry points
        // over from an earlier one.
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
        // Sampling step that keeps the upload near 1000 points. For example, 2500 included entries
        // give 2500/1000+1 = 3, so every third one is used (about 834 points); anything under 1000
        // gives 1, so all of them are used.
        int interval=(includedLogSize/1000)+1;  //keep the number of uploaded data points to about 1000
        int includedJ=0;    //here we only count points that get included in the upload
        for (int j=0;j<size;j++) {
            LogDataPoint logDataPoint = (LogDataPoint) loggedData.elementAt(j);
            if (!logDataPoint.isIncluded) continue;


            // start and end time taken from the first and last included points
            if (includedJ==0) firstStartTime=logDataPoint.time;
            // includedLogSize must equal the number of entries with isIncluded set. Otherwise this
            // never matches and lastEndTime keeps whatever value it already had.
            if (includedJ==includedLogSize-1) lastEndTime=logDataPoint.time;

            // Integer division makes this true unless includedJ is a multiple of interval. The
            // start and end times are set above this check, so the first and last included entries
            // still bound the session even when they are not sampled.
            if (includedJ/interval*interval!=includedJ) {
                includedJ++;
                continue;
            }

            // A latitude or longitude within 0.001 of zero counts as having no fix, and the entry
            // gets no location point.
            if (gpsPresent&& Math.abs(logDataPoint.latitude)>0.001&&Math.abs(logDataPoint.longitude)>0.001) {
                DataPoint point = locationDataSet.createDataPoint().setTimestamp(logDataPoint.time,
                        TimeUnit.MILLISECONDS);
                point.getValue(Field.FIELD_LATITUDE).setFloat(logDataPoint.latitude);
                point.getValue(Field.FIELD_LONGITUDE).setFloat(logDataPoint.longitude);
                // Accuracy is given as 0.
                point.getValue(Field.FIELD_ACCURACY).setFloat(0.0f);   //no accuracy available
                point.getValue(Field.FIELD_ALTITUDE).setFloat(logDataPoint.altitude);
                locationDataSet.add(point);

            }
            // Zero heart rate means no reading, so no point is added.
            if (heartRatePresent&&logDataPoint.bpm>0)
            {
                DataPoint point = heartRateDataSet.createDataPoint().setTimestamp(logDataPoint.time,
                        TimeUnit.MILLISECONDS);
                point.getValue(Field.FIELD_BPM).setFloat(logDataPoint.bpm);
                heartRateDataSet.add(point);

            }
            // Zero cadence means no reading, so no point is added.
            if (cadencePresent&&logDataPoint.cadence>0)
            {
                DataPoint point = cadenceDataSet.createDataPoint().
                        setTimeInterval(earlierTime, logDataPoint.time, TimeUnit.MILLISECONDS);
                point.getValue(Field.FIELD_RPM).setFloat(logDataPoint.cadence);
                cadenceDataSet.add(point);

            }
            // Only sampled entries reach this line, so each cadence interval runs from the
            // previous sampled entry and covers the skipped ones.
            earlierTime=logDataPoint.time;
            includedJ++;
        }

        // This runs after the loop because it needs both firstStartTime and lastEndTime.
        if (gpsPresent||cadencePresent)
        {
            // start and end time are the full start and end of the activity; an edited distance takes precedence
            DataPoint point = distanceDataSet.createDataPoint().
                    setTimeInterval(firstStartTime, lastEndTime, TimeUnit.MILLISECONDS);
            // An edited value replaces the computed distance for one upload only. It is reset to 0
            // so the next upload uses overallDistance again, and zero or a negative value means
            // "not edited".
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
                // Edited heart points apply once, then reset. Zero or less means the computed
                // heartPoints are used.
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
            // for later calls.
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
            // An edited step count applies once, then resets to 0.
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


}
