package org.telbenor.wearlogger;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.wearable.CapabilityClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Activity that exports the logged points as CSV and GPX and lets the user edit the overall totals
 * before they are added. It also listens for Wear capability changes.
 */
public class MainActivity extends AppCompatActivity
        implements CapabilityClient.OnCapabilityChangedListener {

    boolean isDebugModePresent = false;
    boolean isMetric = false;

    boolean cadencePresent;
    boolean heartRatePresent;

    Vector loggedData;                      // the logged data points
    String fileName;                        // base of the exported CSV and GPX file names

    double overallDistance = 0;             // shown when editing Google Fit data
    int overallStepCount = 0;               // shown when editing Google Fit data
    float heartPoints = 0;                  // shown when editing Google Fit data
    double editedGoogleFitOverallDistance = 0;          // for editing Google Fit
    int editedGoogleFitOverallStepCount = 0;            // for editing Google Fit
    int editedGoogleFitHeartPoints = 0;                 // for editing Google Fit

    /**
     * Metres per step; used for distance whenever either end of a segment is at (0,0).
     */
    float strideLengthInMetres = 0;

    /**
     * Writes collected data to a CSV file
     *
     */
    void writeCsvFile() {

        // With no stored data, nothing is written and no file is created.
        if (!getStoredData(true))
            return;

        // The name is fileName up to its first dot plus ".csv", e.g. "walk.dat" becomes
        // "walk.csv". fileName must contain a dot or substring throws
        // StringIndexOutOfBoundsException. FileWriter truncates, so an earlier export with the
        // same name is replaced.
        File file = new File(getExternalFilesDir(null), fileName.substring(0,fileName.indexOf(".")) + ".csv");
        Date date = new Date();
        // Only the time of day, in the device's default time zone; rows logged after midnight
        // start again from 00.
        SimpleDateFormat csvSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");

        // US locale - we probably don't want commas instead of decimal points, etc
        NumberFormat toThreeDecimalPlaces = NumberFormat.getInstance(Locale.US);
        toThreeDecimalPlaces.setMaximumFractionDigits(3);
        // Grouping is off so large values never gain a thousands separator that would split a CSV
        // field. Only a maximum is set, so trailing zeros are dropped: 1.5, not 1.500.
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
            // The header ends with a trailing comma like every data row, so header and rows have
            // the same number of fields.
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
                    // The first included point has no predecessor, so its segment distance stays
                    // 0.
                    if (nIncluded > 0) {
                        // fall back to a step-based distance when either position is at (0,0)
                        if ((Math.abs(oneDataPoint.latitude) < .001 && Math.abs(oneDataPoint.longitude) < .001) ||
                                (Math.abs(lastIncludedLatitude) < .001 && Math.abs(lastIncludedLongitude) < .001)) {
                            int derivedSteps = oneDataPoint.steps - lastIncludedSteps;
                            // Steps are cumulative pedometer counts, so the difference is the
                            // steps taken in this segment; e.g. 20 steps with a 0.75 m stride give
                            // 15 m.
                            distanceInThisSegmentINCLUDEDPOINTS = derivedSteps * strideLengthInMetres;
                        }
                        else {
                            distanceInThisSegmentINCLUDEDPOINTS = haversineDistance(lastIncludedLatitude, lastIncludedLongitude, oneDataPoint.latitude, oneDataPoint.longitude);
                        }
                        cumulativeDistanceOfIncludedPoints += distanceInThisSegmentINCLUDEDPOINTS;
                    }
                    // Once five included points have filled the window, each new one shifts it
                    // left by one slot. Before that the smoothed speed stays 0, so the first five
                    // included rows show a speed of 0.
                    if (nIncluded >= 5) {
                        for (int j = 0; j <=3; j++) {
                            smoothingSpeedDistances[j] = smoothingSpeedDistances[j+1];
                            smoothingSpeedTimes[j] = smoothingSpeedTimes[j+1];
                        }
                        smoothingSpeedDistances[4] = distanceInThisSegmentINCLUDEDPOINTS;
                        smoothingSpeedTimes[4] = oneDataPoint.time;
                        // the last four segments span the time from the oldest to the newest point
                        smoothedSpeed = ((smoothingSpeedDistances[4] + smoothingSpeedDistances[3] + smoothingSpeedDistances[2] + smoothingSpeedDistances[1]) * 1000) / (Long.valueOf(smoothingSpeedTimes[4] - smoothingSpeedTimes[0]).doubleValue());
                    }
                    else {
                        // nIncluded is 0 to 4 here. Slot k holds the segment ending at time k, and
                        // slot 0 keeps a distance of 0 because the first included point has no
                        // segment before it.
                        smoothingSpeedDistances[nIncluded] = distanceInThisSegmentINCLUDEDPOINTS;
                        smoothingSpeedTimes[nIncluded] = oneDataPoint.time;
                    }

                    writer.write("\"" + csvSimpleDateFormat.format(date) + "\",");

                    // Float concatenation always uses a dot as the decimal separator, whatever the
                    // locale, so these fields stay intact.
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
                    // Only included points move this reference, so a run of excluded points is
                    // covered by one segment from the previous included point to the next one.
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
                // These twelve columns are written below in this same order and match columns K to
                // V described above.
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

                // The smoothing arrays are reused from the first pass without being cleared; rows
                // 0 to 4 overwrite all five slots before any speed is computed from them.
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
                        smoothedSpeedAllPoints = ((smoothingSpeedDistances[4] + smoothingSpeedDistances[3] + smoothingSpeedDistances[2] + smoothingSpeedDistances[1]) * 1000) / (Long.valueOf(smoothingSpeedTimes[4] - smoothingSpeedTimes[0]).doubleValue());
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
                        // Whole seconds, truncated: 2900 ms is written as 2.
                        durationSinceLastDataPoint = (oneDataPoint.time - lastDataPointTime) / 1000L;
                        // lastIncludedDataPointTime stays 0 until an included point has been seen,
                        // so rows before the first included point show 0 here.
                        if (lastIncludedDataPointTime > 0)
                            durationSinceLastIncluded = (oneDataPoint.time - lastIncludedDataPointTime) / 1000L;
                        // Same step-based fallback as above, but measured against the last
                        // included point rather than the previous row.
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
                        // e.g. 10 m over 2000 ms gives 3600 * 10 / 2000 = 18 kph.
                        speedSinceLastIncluded = (float) (3600.0 * distanceSinceLastIncluded) / (oneDataPoint.time - lastIncludedDataPointTime);
                    }

                    // Row 0 writes zeros for these six values, because they are only set from the
                    // second row on.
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

                    // These are updated only after the row is written, so the distances and
                    // durations on an included row still measure from the included point before
                    // it.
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
                    2000).show();

        } catch (IOException e) {
            Toast.makeText(MainActivity.this, "Error writing CSV file: " + e.toString(), 2000).show();
        }
    }

    /**
     * Writes collected data to a GPX file
     *
     */
    void writeGpxFile() {

        if (!getStoredData(true))
            return;

        File file = new File(getExternalFilesDir(null), fileName.substring(0,fileName.indexOf(".")) + ".gpx");
        Date date = new Date();
        SimpleDateFormat gpxTimeSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The time zone is set to GMT so the literal 'Z' suffix correctly marks these times as
        // UTC.
        gpxTimeSDF.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\r\n");
            writer.write("<gpx version=\"1.1\" creator=\"Wear Logger\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\r\n");

            int i, nEntries = loggedData.size();
            int nGoodEntries = 0;
            boolean headerWritten = false;
            for (i = 0; i < nEntries; i++) {
                LogDataPoint oneDataPoint = (LogDataPoint) loggedData.elementAt(i);
                if (oneDataPoint.isIncluded) {
                    date.setTime(oneDataPoint.time);
                    // The metadata and track opening are written with the first included point, so
                    // the metadata time is that point's time, even if that point has no fix and is
                    // skipped below.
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

                    nGoodEntries++;
                }
            }
            writer.write("    </trkseg>\r\n");
            writer.write("  </trk>\r\n");
            writer.write("</gpx>\r\n");

            writer.close();

            Toast.makeText(MainActivity.this, "GPX file successfully written to \n/Android/data/org.telbenor.wearlogger/files/",
                    2000).show();

        } catch (IOException e) {
            Toast.makeText(MainActivity.this, "Error writing GPX file: " + e.toString(), 2000).show();
        }
    }

    void editGFitData() {
        getStoredData(true);

        setContentView(R.layout.edit_google_fit_layout);

        // The default locale may format with a decimal comma; the button handlers replace commas
        // with dots before parsing.
        NumberFormat threeDecimalPlaces = NumberFormat.getInstance();
        threeDecimalPlaces.setMinimumFractionDigits(3);
        threeDecimalPlaces.setMaximumFractionDigits(3);

        TextView textTextView = findViewById(R.id.distanceGFitTextView);
        if (isMetric)
            textTextView.setText("Distance in km");
        else
            textTextView.setText("Distance in miles");

        EditText distanceGFitEditText = findViewById(R.id.distanceGFitEditText);
        EditText stepsGFitEditText = findViewById(R.id.stepsGFitEditText);
        EditText heartPointsGFitEditText = findViewById(R.id.heartPointsGFitEditText);

        // overallDistance is in metres; dividing by 1.609344 and then by 1000 gives miles, e.g.
        // 5000 m shows as 3.107.
        double displayOverallDistance = overallDistance;
        if (!isMetric)
            displayOverallDistance = displayOverallDistance / 1.609344;

        distanceGFitEditText.setText(threeDecimalPlaces.format(displayOverallDistance / 1000.0));
        stepsGFitEditText.setText("" + overallStepCount);
        // Heart points are truncated to a whole number for editing.
        heartPointsGFitEditText.setText("" + (int)heartPoints);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "Cancelled", 1000).show();
                updateMainView();
            }
        });

        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                double entryDistance = 0;
                try {
                    // Converted back to metres, e.g. 3.107 miles * 1.609344 * 1000 is about 5000.2
                    // m.
                    entryDistance = Double.parseDouble(distanceGFitEditText.getText().toString().replace(",", "."));
                    if (!isMetric)
                        entryDistance = entryDistance * 1.609344;
                    editedGoogleFitOverallDistance = entryDistance * 1000;
                    editedGoogleFitOverallStepCount = Integer.parseInt(stepsGFitEditText.getText().toString());
                    editedGoogleFitHeartPoints = Integer.parseInt(heartPointsGFitEditText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.this, "Bad number format, please try again", 2000).show();
                    return;
                }
                readAndInsertGoogleFit(true);
                updateMainView();
            }
        });

        // Same parsing as the add button, but it then calls addSessionToHealthConnect instead of
        // readAndInsertGoogleFit and stays on this screen.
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
                    Toast.makeText(MainActivity.this, "Bad number format, please try again", 2000).show();
                    return;
                }
                addSessionToHealthConnect();
            }
        });
    }

}
