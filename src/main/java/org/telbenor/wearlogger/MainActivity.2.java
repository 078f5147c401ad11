package org.telbenor.wearlogger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class MainActivity extends AppCompatActivity
    implements CapabilityClient.OnCapabilityChangedListener {
    Uri uri;
    String activityName, activityType, fileName;
    TextView textView;
    List<Node> allConnectedNodes;
    Set<Node> wearNodesWithApp;
    Vector loggedData;
    boolean isMetric;
    boolean gpsPresent, heartRatePresent, cadencePresent;
    boolean isDebugModePresent;
    int overallStepCount;
    int includedLogSize;
    double overallDistance;
    int editedGoogleFitOverallStepCount;
    double editedGoogleFitOverallDistance;
    boolean isRunning;
    float strideLengthInMetres;
    float walkingStrideLengthInMetres;
    float runningStrideLengthInMetres;
    float averageStrideLengthForRunning; //in metres, average stride length for running, used as override to avoid weird stride lengths
    float averageStrideLengthForWalking; //in metres, average stride length for walking, used as override to avoid weird stride lengths
    float currentHeightInMetres;
    int currentAge;
    SharedPreferences preferences;
    int gFitGoingAwayCounter;
    float heartPoints; //amount of heart points earnt whilst doing this session
    String stravaAccessToken, stravaRefreshToken;
    long stravaExpiresAt;
    Menu myMenu;

    public void processStravaLogin() {
        String s=uri.toString();
        int startPos, endPos;
        // The authorization code lies between "code=" and "&scope=", so it must come before the
        // scope parameter. +5 is the length of "code=".
        startPos=s.indexOf("code=");
        endPos=s.indexOf("&scope=");
        if (startPos>=0 && endPos>=0) {
            startPos+=5;
            String stravaCode=s.substring(startPos, endPos);
            RequestQueue queue = Volley.newRequestQueue(this);
            String url ="https://www.strava.com/api/v3/oauth/token?client_id=YOUR_STRAVA_CLIENT_ID&client_secret="+
                "YOUR_STRAVA_CLIENT_SECRET"+"&code="+stravaCode+
                "&grant_type=authorization_code";

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int myPos1, myPos2;
                        myPos1=response.indexOf("expires_at");
                        myPos2=response.indexOf("expires_in");
                        if (myPos1>=0 && myPos2>=0) {
                            try {
                                // Parses the number between the key and the next key, relying on
                                // the order expires_at then expires_in with no spaces. For
                                // "expires_at":1700000000,"expires_in", +12 skips the 10-letter
                                // key plus `":` to reach the first digit, and -2 stops before
                                // `,"`. A value that does not parse leaves 0, which later forces a
                                // refresh or sign-in.
                                stravaExpiresAt = Integer.parseInt(response.substring(myPos1+12, myPos2-2));
                            } catch (NumberFormatException e){
                                stravaExpiresAt=0;
                            }
                        }
                        myPos1=response.indexOf("refresh_token");
                        myPos2=response.indexOf("access_token");
                        if (myPos1>=0 && myPos2>=0) {
                            // The value is assumed to sit just before the access_token key. +16
                            // skips the 13-letter key plus `":"`, and -3 drops the closing quote,
                            // the comma and the opening quote of the next key.
                            stravaRefreshToken = response.substring(myPos1+16, myPos2-3);
                        }
                        myPos1=response.indexOf("access_token");
                        myPos2=response.indexOf("athlete");
                        if (myPos1>=0 && myPos2>=0) {
                            // +15 skips the 12-letter key plus `":"`, and -3 drops `","` so the
                            // value ends at its closing quote. This depends on "athlete" following
                            // the token in the response.
                            stravaAccessToken = response.substring(myPos1+15, myPos2-3);
                        }
                        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putString("stravaAccessToken", stravaAccessToken);
                        editor.putLong("stravaExpiresAt", stravaExpiresAt);
                        editor.putString("stravaRefreshToken", stravaRefreshToken);
                        editor.commit();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this,"Error: "+error.toString(),2000).show();
                    }
                });

            queue.add(stringRequest);

        }
    }

    //if some connected wear devices do not have the Wear Logger application installed,
    //the Play Store is opened on those devices
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        wearNodesWithApp = capabilityInfo.getNodes();
        // Fewer nodes with the app than connected nodes triggers the store prompt.
        // allConnectedNodes must already be filled when this runs.
        if (wearNodesWithApp.size()<allConnectedNodes.size()) {
            openPlayStoreOnWearDevicesWithoutApp();
        }
    }

    boolean getStoredData(boolean show_messages) {
        if (activityType.startsWith("running")) {
            isRunning=true;
            strideLengthInMetres=runningStrideLengthInMetres;
            // Height-based stride defaults: 0.6 of height for running and 0.414 for walking, e.g.
            // 1.05 m and about 0.72 m at 1.75 m tall.
            averageStrideLengthForRunning=currentHeightInMetres*0.6f;
        } else {
            isRunning=false;
            strideLengthInMetres=walkingStrideLengthInMetres;
            averageStrideLengthForWalking=currentHeightInMetres*0.414f;
        }
        // The moderate zone runs from 50% to under 70% of 220 minus age. At age 40 that is 90 to
        // 125 bpm, and 126 or more counts as vigorous.
        int minHeartRate=(int) Math.round((220-currentAge)*0.5);
        int maxHeartRate=(int) Math.round((220-currentAge)*0.7);
        long interval1TimeInMillis=0;
        long interval2TimeInMillis=0;
        loggedData=new Vector();
        File myFile=new File(getExternalFilesDir(null), fileName);
        if (show_messages) {
            textView.setText("");
            if (!myFile.exists()) {
                textView.append("File doesn't exist\n");
                Toast.makeText(this, "Please choose a valid data file", 2000).show();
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
            DataInputStream dis=new DataInputStream(new FileInputStream(myFile));
            //only .wldx files start with a flag telling whether debug information is present
            if (fileName.endsWith(".wldx")) {
                // Reads must follow the file layout exactly. In order: the .wldx debug flag, the
                // three presence flags, an optional overall step count, the record count, then
                // each record's fields in the order below. Any mismatch shifts every later value.
                isDebugModePresent=dis.readBoolean();
            } else {
                isDebugModePresent=false;
            }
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
            n=dis.readInt();
            LogDataPoint ldp;
            double totalDistance=0, lastLatitude=0;
            float lastLongitude=0;
            int lastSteps=0;
            includedLogSize=0; //size of log in datapoints, counting only the datapoints flagged as included
            for (i=0; i<n; i++) {
                ldp=new LogDataPoint();
                if (gpsPresent) {
                    ldp.latitude=dis.readFloat();
                    ldp.longitude=dis.readFloat();
                    ldp.altitude=dis.readFloat();
                    if (fileName.endsWith(".wldx")) {
                        // Only .wldx records carry an accuracy float after altitude.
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
                // The inclusion and filter flags are read from the file only in debug mode.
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
                // Only the first 10 and last 10 records are listed. The gap marker is shown once,
                // and only when more than 20 records exist.
                if (show_messages && ((i<10)||(i>=n-10))) {
                    textView.append(sdf.format(myDate)+", lon="+ldp.longitude+", lat="+ldp.latitude+", ele="+ldp.altitude+", bpm="+ldp.bpm+"\n");
                }
                if (show_messages && i==10 && n>20) {
                    textView.append("......\n......\n");
                }
                if (ldp.isIncluded) {
                    //get any heart points, if heart rate is required and data collections from new or previous loop are valid
                    if (includedLogSize>0) {
                        if (heartRatePresent) {
                            // Gaps of a minute or more between included points earn nothing, so a
                            // long pause is not credited as exercise.
                            if (ldp.bpm >= minHeartRate && ldp.bpm < maxHeartRate && ldp.time - lastTimestamp < 60000L) {
                                interval1TimeInMillis += ldp.time - lastTimestamp;
                            }
                            if (ldp.bpm >= maxHeartRate && ldp.time - lastTimestamp < 60000L) {
                                interval2TimeInMillis += ldp.time - lastTimestamp;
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
                            if (ldp.steps>0) {
                                // This is the stride over the whole session so far, not over the
                                // last segment. Its value then carries into step-based distance
                                // for any later points without a fix.
                                strideLengthInMetres=(float)totalDistance/ldp.steps; //work out longer-term stride length
                                //if the estimated stride length is significantly lower than the expected level, substitute
                                //the average stride length - this helps to avoid false readings resulting from wild movements on
                                //the part of the user whilst wearing the watch
                                if (isRunning) {
                                    // The estimate is replaced only when it is more than 10% below
                                    // the average. With height 1.75 m the running average is 1.05
                                    // m, so anything under 0.945 m becomes 1.05 m. Longer
                                    // estimates are kept.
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
            // The final stride length is kept for the matching activity type, so the next read
            // starts from it.
            if (activityType.startsWith("running")) {
                runningStrideLengthInMetres=strideLengthInMetres;
            } else {
                walkingStrideLengthInMetres=strideLengthInMetres;
            }
            //if no step count was recorded, estimate it from the distance
            if (overallStepCount==0) {
                overallStepCount = (int) Math.round(totalDistance / strideLengthInMetres);
            }
            // The fallback runs only after the step count is known, so both cannot be derived from
            // each other. If both are zero, the distance stays zero.
            if (totalDistance<0.001) { //if the distance has not been determined so far, estimate it using stride length and step count
                totalDistance=overallStepCount*strideLengthInMetres;
            }
            overallDistance=totalDistance;
            // Each term uses integer division before the result becomes a float, so partial
            // minutes are dropped. For example, 90 s of moderate time gives 1, and 150 s of
            // vigorous time gives 150000*2/60000 = 5.
            heartPoints=interval1TimeInMillis/60000L+interval2TimeInMillis*2L/60000L;
            if (show_messages) {
                textView.append("Read: "+n+" records\n");
                NumberFormat decimalFormat= NumberFormat.getInstance();
                decimalFormat.setMaximumFractionDigits(3);
                decimalFormat.setMinimumFractionDigits(3);
                if (isMetric) {
                    textView.append("Distance = "+decimalFormat.format(overallDistance*0.001)+"km\n");
                } else {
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

    void getHealthConnectPermissions() {
        Intent intent=new Intent();
        intent.setClass(this, GetHealthConnectPermissions.class);
        startActivity(intent);
    }

    void addSessionToHealthConnect() {
        AddHealthConnectDataFragment addHealthConnectDataFragment=new AddHealthConnectDataFragment();
        addHealthConnectDataFragment.addDataToHealthConnect(this, true, fileName, activityName, activityType, editedGoogleFitOverallDistance, editedGoogleFitOverallStepCount);
    }

    void readAndInsertGarmin() {
        if (Build.VERSION.SDK_INT < 31) {
            Toast.makeText(this, "This option is only available on Android 11 or later", 2000).show();
        } else {
            // If the file cannot be written, the browser is not opened.
            if (!writeTcxFile(false, false, true)) return;
            //now start inserting data on the Garmin Connect website
            Toast.makeText(this, "Tap 'Browse' then choose WL_GarminUpload.tcx and finally tap 'Import'", 2000).show();
            Intent garminConnectRedirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://connect.garmin.com/modern/import-data"));
            startActivity(garminConnectRedirect);
        }
    }

    void updateStravaMenu() {
        // Holding a refresh token counts as being connected. myMenu must already exist, and the
        // token must not be null.
        if (stravaRefreshToken.length() > 0) {
            myMenu.findItem(R.id.action_connect_with_Strava).setVisible(false);
        } else {
            myMenu.findItem(R.id.action_connect_with_Strava).setVisible(true);
        }
        invalidateOptionsMenu();
    }

    public void readAndInsertStrava(boolean show_messages) {
        // The access token is used directly only when all three values are present and expiresAt,
        // in epoch seconds, is still in the future. Otherwise a refresh or a sign-in follows.
        if (stravaExpiresAt<=0 || stravaRefreshToken.length()<=0 || stravaAccessToken.length() <=0 ||
            stravaExpiresAt <= System.currentTimeMillis()/1000L) {
            if (stravaRefreshToken.length()==0) {
                if (show_messages) {
                    Toast.makeText(this,"Strava sign-in needed\nAfter signing in, select 'Add session to Strava'",2000).show();
                    // Waits 3 s so the toast can be read before the browser opens the sign-in
                    // page.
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
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int myPos1, myPos2;
                        myPos1=response.indexOf("access_token");
                        myPos2=response.indexOf("expires_at");
                        if (myPos1>=0 && myPos2>=0) {
                            // Here the access token is expected to come right before expires_at,
                            // so the same -3 offset cuts the value at its closing quote.
                            stravaAccessToken = response.substring(myPos1 + 15, myPos2 - 3);
                        }
                        myPos1=response.indexOf("expires_at");
                        myPos2=response.indexOf("expires_in");
                        if (myPos1>=0 && myPos2>=0) {
                            try {
                                // Same offsets as in the login response: +12 reaches the first
                                // digit and -2 drops the comma and quote.
                                stravaExpiresAt = Integer.parseInt(response.substring(myPos1+12, myPos2-2));
                            } catch (NumberFormatException e){
                                stravaExpiresAt=0;
                            }
                        }
                        myPos1=response.indexOf("refresh_token");
                        myPos2=response.indexOf("}");
                        if (myPos1 >= 0 && myPos2 >= 0) {
                            // The refresh token must be the last field before the first '}'. -1
                            // drops its closing quote.
                            stravaRefreshToken = response.substring(myPos1 + 16, myPos2 - 1);
                        }
                        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putString("stravaAccessToken", stravaAccessToken);
                        editor.putLong("stravaExpiresAt", stravaExpiresAt);
                        editor.putString("stravaRefreshToken", stravaRefreshToken);
                        editor.commit();
                        // If the refreshed values are unusable, nothing is uploaded. The values
                        // are still written to preferences first.
                        if (stravaExpiresAt<=0 || stravaRefreshToken.length()<=0 || stravaRefreshToken.length() <=0) {
                            if (show_messages) Toast.makeText(MainActivity.this,"Could not get Strava access tokens",2000).show();
                            return;
                        }
                        // The upload starts only inside this callback, after new tokens have been
                        // stored, because the request completes asynchronously.
                        updateStravaMenu();
                        if (!writeTcxFile(show_messages, true, false)) return;
                        //the following lines upload the file using the new access token
                        if (show_messages) textView.append("Uploading the dataset into Strava\n");
                        MyAsyncTask weTryToGetOffTheUIThread=new MyAsyncTask();
                        weTryToGetOffTheUIThread.execute();
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (show_messages) Toast.makeText(MainActivity.this,"Error: "+error.toString(),2000).show();
                }
            });

            queue.add(stringRequest);
        } else {
            //now we have an access token, and we can continue to do the upload itself, if everything is in date
            if (!writeTcxFile(show_messages, true, false)) return;
            //the following lines upload the file using the access token
            if (show_messages) textView.append("Uploading the dataset into Strava\n");
            MyAsyncTask weTryToGetOffTheUIThread=new MyAsyncTask();
            weTryToGetOffTheUIThread.execute();
        }
    }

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
            // When the dialog is shown, the requested action runs only after OK is tapped, and the
            // counter is saved before it.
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
            // The positive button text is recolored only in night mode, and only after show(),
            // since the button exists only once the dialog is shown.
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

}
