package org.telbenor.wearlogger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.wearable.CapabilityClient;
import java.text.NumberFormat;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements
        CapabilityClient.OnCapabilityChangedListener {

    String activityName;
    EditText editTextActivityName;
    String mDeviceAddress;
    boolean useAmbient;
    boolean useWakeLock;
    boolean isMetric;
    boolean vibrateOnLap;
    boolean speakLapTime;
    int currentHeight;
    float currentHeightInMetres;
    int currentAge;
    boolean useGps;
    boolean useHeartRateMonitor;
    boolean autoUploadToGoogleFit;
    boolean autoUploadToStrava;
    boolean autoUploadToHealthConnect;
    String stravaRefreshToken;
    boolean useChestStrapHRM;
    int samplingRateInSeconds;
    int nonGpsSamplingRateInSeconds;
    boolean discardIfDistanceLessThanAccuracy;
    float lapDistance;
    int vibrationLength;
    int paceSmoothingInSeconds;
    boolean useAutoPause;
    boolean autoStartOnFirstFix;
    int autoPauseTimeInSeconds;
    float autoPauseSpeedInKilometresPerHour;
    boolean show24HourClock;
    int accuracyFilterInMetres;
    boolean useGnssFullTracking;
    boolean estimateStepsFromDistance;
    boolean autoLockScreen;
    boolean isDebugMode;
    boolean[][] displayOptions;
    int previouslySelectedDisplay;

    /**
     * Swaps the screen to the options layout, binds every control to the current settings, and
     * leaves the settings screen through OK (validate, save, send to the watch) or Cancel (restore
     * the snapshot below). Either way updateMainView() is called at the end.
     */
    void getOptions() {
        // This must run before setContentView() below. After that the activity shows the options
        // layout, and editTextActivityName belongs to the main layout.
        activityName = editTextActivityName.getText().toString();

        // Snapshot of every setting that a radio listener below changes at once. Cancel copies
        // these back. Age, lap distance, vibration length and pace smoothing are only written on
        // OK, so they need no snapshot. displayOptions is not in the snapshot.
        final boolean previousUseAmbient = (boolean)useAmbient;
        final boolean previousUseWakeLock = (boolean)useWakeLock;
        final boolean previousIsMetric=(boolean)isMetric;
        final boolean previousVibrateOnLap = vibrateOnLap;
        final boolean previousSpeakLapTime = speakLapTime;
        final int previousCurrentHeight = currentHeight;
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

        // f shows lap distance with two decimals and g shows auto-pause speed with one.
        // NumberFormat.getInstance() follows the device locale, so the decimal separator may be a
        // comma. This is why OK replaces "," with "." before Float.parseFloat().
        NumberFormat f=NumberFormat.getInstance();
        f.setMinimumFractionDigits(2);
        f.setMaximumFractionDigits(2);
        final NumberFormat g=NumberFormat.getInstance();
        g.setMinimumFractionDigits(1);
        g.setMaximumFractionDigits(1);

        // Every findViewById() below looks in options_layout. The addView() indices further down
        // depend on the child order of this layout.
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

        final RadioGroup radioGroup0 = findViewById(R.id.radioGroup0);
        // Three radio buttons cover the flag pairs. If useAmbient is false, always-on is shown
        // whatever useWakeLock holds, and choosing always-on later forces useWakeLock to true.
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

        // Each listener is attached only after the initial check(). This keeps the initial
        // selection from firing side effects such as height conversion, view removal or sign-in
        // toasts.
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
            // Auto-pause speed is always stored in km/h. Only the displayed text is converted. For
            // example, 16.0 km/h is shown as 9.9 in imperial mode.
            autoPauseSpeedEditText.setText(g.format(autoPauseSpeedInKilometresPerHour));

        } else {
            distanceLabel.setText("Distance on watch will be in miles");
            heightEntryTextView.setText("Height in inches (to estimate step length)");
            lapDistanceLabel.setText("Lap distance in miles");
            autoPauseSpeedLabel.setText("Minimum speed in MPH (biking only)");
            autoPauseSpeedEditText.setText(g.format(autoPauseSpeedInKilometresPerHour/1.609344));

        }


        final EditText lapDistanceEntry=findViewById(R.id.lapDistanceEditText);
        final TextView vibrationLengthLabel=findViewById(R.id.vibrationLengthTextView);
        final EditText vibrationLengthEntry=findViewById(R.id.vibrationLengthEditText);
        lapDistanceEntry.setText(f.format(lapDistance));
        vibrationLengthEntry.setText(""+vibrationLength);

        final RadioGroup radioGroup1 = findViewById(R.id.radioGroup1);
        if (isMetric) {
            radioGroup1.check(R.id.metric);
        }
        else {
            radioGroup1.check(R.id.imperial);
        }

        // Switching units converts the stored height at once and overwrites the height field. Any
        // unsaved text in that field is lost. Cancel restores the previous height.
        radioGroup1.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.metric) {
                    isMetric = true;
                    distanceLabel.setText("Distance on watch will be in kilometres");
                    
                    heightEntryTextView.setText("Height in cm (to estimate step length)");
                    lapDistanceLabel.setText("Lap distance in kilometres");
                    autoPauseSpeedLabel.setText("Minimum speed in KPH (biking only)");
                    autoPauseSpeedEditText.setText(g.format(autoPauseSpeedInKilometresPerHour));
                    // Inches to centimetres, rounded: 70 in becomes 178 cm. Going back, 178 / 2.54
                    // = 70.08 rounds to 70 in.
                    currentHeight=Math.round(currentHeight*2.54f);
                    heightEntry.setText(""+currentHeight);

                }
                if(checkedId==R.id.imperial) {
                    isMetric = false;
                    distanceLabel.setText("Distance on watch will be in miles");
                    heightEntryTextView.setText("Height in inches (to estimate step length)");
                    lapDistanceLabel.setText("Lap distance in miles");
                    autoPauseSpeedLabel.setText("Minimum speed in MPH (biking only)");
                    autoPauseSpeedEditText.setText(g.format(autoPauseSpeedInKilometresPerHour/1.609344));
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
        // Four combinations of vibrate and speak. With neither, the lap distance and vibration
        // length views are detached. The final locals still hold them, so they can be re-added,
        // and OK can still read their text.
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
            radioGroup2.check(R.id.vibrateOnLapsNoVibrationOrSpeech);
            ((ViewGroup)lapDistanceLabel.getParent()).removeView(lapDistanceLabel);
            ((ViewGroup)lapDistanceEntry.getParent()).removeView(lapDistanceEntry);
            ((ViewGroup)vibrationLengthLabel.getParent()).removeView(vibrationLengthLabel);
            ((ViewGroup)vibrationLengthEntry.getParent()).removeView(vibrationLengthEntry);
        }
        // Re-adding is done only when leaving the "neither" state. In every other state the views
        // already have a parent, and adding a view that has a parent throws. Indices 17 to 20 must
        // match where these views sit in options_layout.
        radioGroup2.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // the lap views are only re-inserted (at their layout positions) if they were removed
                if (checkedId==R.id.vibrateOnLapsVibrateAndSpeak) {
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
                // This removal depends on the views being attached. That holds because this branch
                // only fires on a change from one of the three states that show them.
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
        // The editor always opens on the top display, which is column 0 of displayOptions.
        radioGroup3.check(R.id.topDisplay);
        // The order of this list must match the first index of displayOptions. The loops below
        // hard-code its size of 11.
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
        // displayOptions is indexed [item][display]: items 0 to 10, displays 0 (top), 1 (middle)
        // and 2 (bottom).
        for (int i=0; i<11; i++)
            displayListView.setItemChecked(i, displayOptions[i][0]);
        previouslySelectedDisplay = 0;



        // One list is shared by the three displays. The checks on screen are saved into the column
        // being left, then the column of the newly chosen display is loaded. For example, going
        // from top to middle saves into column 0 and loads column 1.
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
        // The mapping is inverted: defaultTimeNo means show24HourClock is true, and defaultTimeYes
        // means false.
        if (show24HourClock) radioGroup10.check(R.id.defaultTimeNo);
        else radioGroup10.check(R.id.defaultTimeYes);
        radioGroup10.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.defaultTimeNo) show24HourClock = true;
                if (checkedId==R.id.defaultTimeYes) show24HourClock = false;

            }
        });
        // With auto-pause off, its four time and speed views are detached. OK still reads their
        // text while they are detached.
        final RadioGroup radioGroup8 = findViewById(R.id.radioGroup8);
        if (useAutoPause) radioGroup8.check(R.id.autoPauseYes);
        else {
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
                    // attached and 27 when they are not. Both numbers depend on the child order of
                    // options_layout.
                    if (vibrateOnLap||speakLapTime) offset = 30;
                    else offset = 27;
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
                    // An empty device address means no chest strap is paired yet. The option is
                    // still selected; the user only gets a warning.
                    if (mDeviceAddress.equals(""))
                        Toast.makeText(MainActivity.this, "Please pair chest strap", 2000).show();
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
                    FitnessOptions fitnessOptions = FitnessOptions.builder()
                            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_STEP_COUNT_CADENCE, FitnessOptions.ACCESS_WRITE)
                            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                            .build();
                    // Auto upload to Google Fit is accepted only if the last signed-in Google
                    // account already holds write access for all six data types above.
                    if (!GoogleSignIn.hasPermissions(
                            GoogleSignIn.getLastSignedInAccount(MainActivity.this),
                            fitnessOptions)) {
                        Toast.makeText(MainActivity.this, "You need to sign-in to Google first",2000).show();
                        // check() fires this listener again with manualGFit, which also clears the
                        // flag. The radio button and the field therefore end up consistent.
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
                    // An empty Strava refresh token is treated as not signed in. The choice is
                    // reverted to manual and the listener returns.
                    if (stravaRefreshToken.length()==0) {
                        Toast.makeText(MainActivity.this, "You need to sign-in to Strava first",2000).show();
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

        // Restores the snapshot and leaves the screen without saving or sending anything. Any
        // display choices switched away from during this session were already written into
        // displayOptions.
        final Button buttonCancel = findViewById(R.id.cancelButton);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                isMetric = previousIsMetric;
                vibrateOnLap = previousVibrateOnLap;
                speakLapTime = previousSpeakLapTime;
                currentHeight=previousCurrentHeight;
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
                Toast.makeText(MainActivity.this, "Cancelled", 1000).show();
                updateMainView();

            }
        });
        final Button buttonOk = findViewById(R.id.okButton);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Saves the checks for the display shown now. Display switches only save the
                // display being left, so the last edits would otherwise be lost.
                for (int i=0; i<11; i++)
                    displayOptions[i][previouslySelectedDisplay] = displayListView.isItemChecked(i);

                // Each field is parsed in turn. A value out of range is ignored and the old
                // setting is kept. A parse failure stops the loop at that field: fields parsed
                // before it keep their new values, but nothing is saved or sent, and the options
                // screen stays open.
                try {
                    int i = Integer.parseInt(ageEntry.getText().toString());
                    if (i>=5 && i<= 100) currentAge=i;
                    i = Integer.parseInt(heightEntry.getText().toString());
                    if (i>=30 && i<= 300) currentHeight=i;
                    // The height is read in the unit currently selected. For example, 180 cm / 100
                    // = 1.80 m, and 70 in / 39.37 = 1.78 m. If the entered height was rejected,
                    // the stored height is used instead.
                    currentHeightInMetres= (isMetric) ? currentHeight /100.0f : currentHeight /39.37f;
                    // The comma is replaced because the field may have been filled by the
                    // locale-formatted f above.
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
                    // This float f hides the two-decimal formatter of the same name. It holds the
                    // speed in the unit on screen, so the range check below applies to mph in
                    // imperial mode.
                    float f=Float.parseFloat(autoPauseSpeedEditText.getText().toString().replace(",", "."));
                    if (f>0.0 && f<20.0) autoPauseSpeedInKilometresPerHour=f;
                    i = Integer.parseInt(accuracyFilterEditText.getText().toString());
                    if (i>=30 && i<= 9999) accuracyFilterInMetres = i;
                    // Converts miles per hour back to the stored km/h: 10 mph becomes 16.09 km/h.
                    if (!isMetric) autoPauseSpeedInKilometresPerHour=f*1.609344f;

                }
                catch (NumberFormatException e) {
                    final Toast t =Toast.makeText(MainActivity.this, "Bad number format, please try again", 2000);
                    t.show();
                    return;
                }
                // Preferences are saved before the settings are sent to the watch, and the main
                // view is shown last.
                putPreferences();
                writeSettingsToWatch();
                final Toast t = Toast.makeText(MainActivity.this, "Updated", 1000);
                t.show();
                updateMainView();
            }
        });

    }
}
