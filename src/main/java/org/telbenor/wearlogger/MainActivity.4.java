package org.telbenor.wearlogger;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.wearable.CapabilityClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class MainActivity extends AppCompatActivity implements CapabilityClient.OnCapabilityChangedListener {

    /**
     * Holds LogDataPoint entries in time order.
     */
    Vector loggedData;
    String fileName;
    String activityType;
    boolean isMetric;
    boolean cadencePresent;
    boolean heartRatePresent;
    /**
     * In km when isMetric is set, otherwise in miles.
     */
    float lapDistance;
    boolean isRunning;
    /**
     * May be replaced by an average in writeTcxFile.
     */
    float strideLengthInMetres;
    float averageStrideLengthForRunning;
    float averageStrideLengthForWalking;

	/* writeTcxFile - Dump the log data into a TCX file
    The file goes to the Download folder if the isGarminUpload parameter is true. Otherwise, the file
    goes to the app's external files folder, with "_temp" added to its name if isTemp is true.
     */

    boolean writeTcxFile(boolean isMessageDisplayed, boolean isTemp, boolean isGarminUpload) {
        // Returns false before any file is created when the stored data can't be loaded.
        boolean storedDataOK = getStoredData(isMessageDisplayed);

        if (!storedDataOK)
            return false;

        String tempString = "";
        String filePath;

        if (isTemp) tempString = "_temp";

        File file = null;

        if (isGarminUpload) {
            // This fixed name is overwritten on every Garmin upload, because FileWriter replaces
            // existing content.
            filePath = Environment.getExternalStorageDirectory().getPath() + "/Download/WL_GarminUpload.tcx";
            file = new File(filePath);
        } else {
            // The name is the part of fileName before its first "." plus the suffix, e.g.
            // "run_1.csv" becomes "run_1_temp.tcx"; a fileName with no "." makes substring throw.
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
        long avgCadence2;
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
        // Converts the lap length from km or miles to metres, e.g. 1.0 mile gives 1609.34 m and
        // 0.5 km gives 500 m.
        double tripDistance = (isMetric) ? lapDistance * 1000.0 : lapDistance * 1609.34;
        // The running total at which the current lap ends; it grows by tripDistance each time a
        // lap closes.
        double incrementalDistance = tripDistance;
        double completedLapDistance = 0.0;

        double[] indoorDistArray = {0.0, 0.0, 0.0, 0.0, 0.0};
        long[] timeArray = {0, 0, 0, 0, 0};
        int[] cadenceArray = {0, 0, 0, 0, 0};

        Date activityTime = new Date();
        // Timestamps are formatted in GMT so that the literal 'Z' suffix is accurate.
        SimpleDateFormat TcxStringFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        TcxStringFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        LogDataPoint dataVector;

        try {

            BufferedWriter bw = new BufferedWriter(new FileWriter(file));

            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bw.write("<TrainingCenterDatabase\n  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n  xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n  xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n  xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\"\n  xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n  <Activities>\n");

            // The first match wins, so a type containing both "running" and "walking" is written
            // as running. Garmin uploads use the capitalised sport names and map walking to Other.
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
                // For local files, unknown types default to running.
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
                    // The lap timer starts at the first included record, not the first logged one.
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
                    // A coordinate pair within 0.001 degrees of zero on both axes counts as having
                    // no fix.
                    if ((Math.abs(dataVector.latitude) < 0.001 && Math.abs(dataVector.longitude) < 0.001) ||
                            (Math.abs(previousLatitude) < 0.001 && Math.abs(previousLongitude) < 0.001)) {
                        segmentDistance = (dataVector.steps - previousSteps) * strideLengthInMetres;
                    } else {
                        segmentDistance = haversineDistance(previousLatitude, previousLongitude, dataVector.latitude, dataVector.longitude);

                        // use the average stride length if the current one is more than 10% below it

                        if (isRunning) {
                            // This happens only when both positions are usable, and the new stride
                            // persists for later step-based segments and after this call. For
                            // example, with an average of 1.0 m, a stride of 0.85 m is replaced
                            // but 0.95 m is kept.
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

                    // Keeps a window of the last five samples, with the newest at index 4. Before
                    // five records arrive, tripSpeed and avgCadence stay 0.
                    for (int shiftIndex = 0; shiftIndex < 4; shiftIndex++) {
                        indoorDistArray[shiftIndex] = indoorDistArray[shiftIndex + 1];
                        timeArray[shiftIndex] = timeArray[shiftIndex + 1];
                        cadenceArray[shiftIndex] = cadenceArray[shiftIndex + 1];
                    }

                    indoorDistArray[4] = segmentDistance;
                    timeArray[4] = dataVector.time;
                    cadenceArray[4] = dataVector.cadence;

                    // Speed in m/s: the last 4 segment distances divided by the time since the earliest sample
                    tripSpeed = ((indoorDistArray[4] + indoorDistArray[3] + indoorDistArray[2] + indoorDistArray[1]) * 1000.0 / Long.valueOf(timeArray[4] - timeArray[0]).doubleValue());
                    // Doing the same for cadence
                    avgCadence = (cadenceArray[4] + cadenceArray[3] + cadenceArray[2] + cadenceArray[1] + cadenceArray[0]) / 5;
                } else {
                    indoorDistArray[pointCount] = segmentDistance;
                    timeArray[pointCount] = dataVector.time;
                    cadenceArray[pointCount] = dataVector.cadence;
                }

                // Do the speed & distance calculations

                distanceCovered = distanceCovered + segmentDistance;
                // Always equals distanceCovered at this point.
                completedLapDistance = distanceCovered;

                // Check if this reading has put us over the lap distance
                if (completedLapDistance >= incrementalDistance) {
					/* The lap end time is interpolated between the previous record and this one,
						in proportion to how far this segment overshoots the lap boundary.
					*/

                    lapEndTime = previousTimeInMillisecs + Math.round((dataVector.time - previousTimeInMillisecs) * ((completedLapDistance - incrementalDistance) / (distanceCovered - previousIncrementalDistance)));
                    timeSinceLapStart = lapEndTime - lapStartTime;
                    double timeSinceLapStartDbl = timeSinceLapStart / 1000.0;
                    // If no cadence was counted this lap, the division gives NaN, and Math.round
                    // turns that into 0.
                    avgCadence2 = Math.round(cadenceSum / cadenceCount);
                    avgBpm = bpmCount > 0 ? Math.round(bpmSum / bpmCount) : 0;

                    // Every completed lap reports the full lap length as its distance, whatever
                    // the actual overshoot.
                    lapSpeedForTcx = tripDistance / timeSinceLapStartDbl; // always in m/s

                    bw.write("        </Track>\n");

                    bw.write("        <TotalTimeSeconds>" + timeSinceLapStartDbl + "</TotalTimeSeconds>\n");

                    bw.write("        <DistanceMeters>" + tripDistance + "</DistanceMeters>\n");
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
                    // Cadence is written at half the stored value, the same as on each trackpoint.
                    bw.write("            <ns3:AvgRunCadence>" + avgCadence2 / 2.0 + "</ns3:AvgRunCadence>\n");
                    bw.write("            <ns3:MaxRunCadence>" + maxCadence / 2.0 + "</ns3:MaxRunCadence>\n");
                    bw.write("          </ns3:LX>\n");
                    bw.write("        </Extensions>\n");
                    bw.write("      </Lap>\n");
                    // A single record closes at most one lap, even if its segment is longer than a
                    // lap.
                    incrementalDistance = incrementalDistance + tripDistance;

                    // Start the new lap

                    activityTime.setTime(lapEndTime);
                    bw.write("      <Lap StartTime=\"" + TcxStringFormat.format(activityTime) + "\">\n");
                    bw.write("        <Track>\n");
                    // The per-lap stats reset before this record's trackpoint is written, so its
                    // heart rate and cadence count toward the new lap.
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
                // Position and altitude are written only when both coordinates are more than 0.001
                // degrees from zero.
                if (Math.abs(dataVector.latitude) > 0.001 && Math.abs(dataVector.longitude) > 0.001) {
                    bw.write("            <Position>\n");
                    bw.write("              <LatitudeDegrees>" + dataVector.latitude + "</LatitudeDegrees>\n");
                    bw.write("              <LongitudeDegrees>" + dataVector.longitude + "</LongitudeDegrees>\n");
                    bw.write("            </Position>\n");
                    bw.write("            <AltitudeMeters>" + dataVector.altitude + "</AltitudeMeters>\n");
                }
                // Only positive readings are written and counted in the lap heart-rate stats.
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
                // The > 5 check also leaves out the first five records, whose avgCadence is still
                // 0.
                if (cadencePresent && avgCadence > 5) {
                    // Integer division, so 171 gives 85.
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

                // Used as the start of the next segment when interpolating a lap end.
                previousIncrementalDistance = distanceCovered;
            }

			// Finished the trip, write out the last lap, which is usually shorter than the lap distance

            timeSinceLapStart = previousTimeInMillisecs - lapStartTime;
            double timeSinceLapStartDbl = timeSinceLapStart / 1000.0;
            avgCadence2 = Math.round(cadenceSum / cadenceCount);
            // The distance since the last lap boundary. For example, with 1000 m laps and 2350 m
            // covered, incrementalDistance is 3000, so this gives 350 m.
            double finalLapDistance = distanceCovered + tripDistance - incrementalDistance;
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
            bw.write("            <ns3:AvgRunCadence>" + avgCadence2 / 2.0 + "</ns3:AvgRunCadence>\n");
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
                Toast.makeText(this, "TCX file successfully written to \n/Android/data/org.telbenor.wearlogger/files/", 2000).show();
            }
        }
        catch (IOException ex)
        {
            // Errors are shown for Garmin uploads even when messages are otherwise turned off.
            if (isMessageDisplayed || isGarminUpload) {
                Toast.makeText(this, "Error writing TCX file: " + ex.toString(), 2000).show();
            }
            return false;
        }

        return true;
    }

}
