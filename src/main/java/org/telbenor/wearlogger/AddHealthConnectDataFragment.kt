/*
 * Reads a workout log file from the app's external files directory, rebuilds its data points and a
 * total distance, and writes the result to Health Connect. The result is an exercise session plus
 * heart rate, distance, steps and cadence records. addDataToHealthConnect loads stride and height
 * settings and copies its arguments into the fragment's fields. Once every write permission in
 * PERMISSIONS is granted, it calls insertData on the fragment's lifecycle coroutine scope.
 * insertData first calls getStoredData, which parses the file's header and points into loggedData
 * and the presence flags, and then builds the records from those fields. The fields are the only
 * channel between the three methods, so they must be set in that order before any record is built.
 */
package org.telbenor.wearlogger

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.time.Instant
import java.util.Vector
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class AddHealthConnectDataFragment : Fragment() {

    /**
     * Set from the file header by getStoredData. They decide which values each point carries and
     * which records insertData writes: the session only with GPS, and distance and steps with GPS
     * or cadence.
     */
    var gpsPresent = false
    var heartRatePresent = false
    /**
     * True only for .wldx files whose first byte says so; each point then also carries a satellite
     * count and four flags.
     */
    var isDebugModePresent = false
    var cadencePresent = false
    /**
     * Filled by getStoredData with one LogDataPoint per stored point, in file order, including
     * points not marked as included; insertData casts each entry back.
     */
    lateinit var loggedData: Vector<Any>
    /**
     * Read from the file header only when cadence is present; insertData replaces it with
     * editedGoogleFitOverallStepCount when that is above zero.
     */
    var overallStepCount = 0
    /**
     * Sum of per-point distances in metres from getStoredData; a positive
     * editedGoogleFitOverallDistance replaces it.
     */
    var overallDistance = 0.0
    var editedGoogleFitOverallStepCount = 0
    var editedGoogleFitOverallDistance = 0.0
    var fileName = ""
    var activityName = "Wear Logger run"
    var activityType = ""
    /**
     * Gates every toast, so background runs report only through the log.
     */
    var isForeground = true

    var isRunning = true
    /**
     * Defaults used until addDataToHealthConnect reads the stored settings, and the fallback
     * values when a setting is absent.
     */
    var runningStrideLengthInMetres = 1.068f
    var walkingStrideLengthInMetres = 0.7369f
    var currentHeightInMetres = 1.78f
    /**
     * Turns step counts into metres. getStoredData starts it at the running or walking value, then
     * recomputes it from GPS distance per step.
     */
    var strideLengthInMetres = runningStrideLengthInMetres
    /**
     * Reference strides for the 90% rule. getStoredData recomputes only the one for the current
     * mode from height, so with the default height the running reference equals the default
     * running stride.
     */
    var averageStrideLengthForRunning = runningStrideLengthInMetres
    var averageStrideLengthForWalking = 0.7369f
    /**
     * Counts points whose isIncluded flag is set; the first such point adds no distance, as there
     * is no earlier position to measure from.
     */
    var includedLogSize = 0

    /**
     * insertData runs only when all four are granted; the code here checks them but never requests
     * them.
     */
    val PERMISSIONS = setOf(
        HealthPermission.getWritePermission(HeartRateRecord::class), 
        HealthPermission.getWritePermission(StepsRecord::class),
        HealthPermission.getWritePermission(DistanceRecord::class),
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
    )

    /**
     * Fields are assigned before the coroutine starts because insertData and getStoredData read
     * the fields, not these parameters. The launch returns at once, so the import finishes after
     * this call returns and is cancelled if the fragment's lifecycle ends.
     */
    fun addDataToHealthConnect(context: Context, isForeground: Boolean, fileName : String, activityName : String, activityType: String, editedGoogleFitOverallDistance: Double, editedGoogleFitOverallStepCount: Int) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // getStoredData always replaces this with the running or walking stride before using it.
        strideLengthInMetres = sharedPreferences.getFloat("strideLengthInMetres", 1.068f)

        currentHeightInMetres = sharedPreferences.getFloat("currentHeightInMetres", 1.78f)

        runningStrideLengthInMetres = sharedPreferences.getFloat("runningStrideLengthInMetres", 1.068f)

        walkingStrideLengthInMetres = sharedPreferences.getFloat("walkingStrideLengthInMetres", 0.7369f)
        
        this.isForeground = isForeground
        this.fileName = fileName
        this.activityName = activityName
        this.activityType = activityType
        this.editedGoogleFitOverallDistance = editedGoogleFitOverallDistance
        this.editedGoogleFitOverallStepCount = editedGoogleFitOverallStepCount

        val healthConnectClient = HealthConnectClient.getOrCreate(context)

        lifecycleScope.launch {
            val granted = healthConnectClient
                .permissionController.getGrantedPermissions()

            if (granted.containsAll(PERMISSIONS)) {
                // Permissions granted; proceed with inserting data
                insertData(context, healthConnectClient)
            } else {
                if (isForeground) Toast.makeText(context, "Permissions not granted", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Needs the fields set by addDataToHealthConnect. Each insert has its own try block, so one
     * rejected record does not stop the rest, and the final toast only says whether all of them
     * worked.
     */
    suspend fun insertData(context: Context, healthConnectClient: HealthConnectClient) {
        // Health Connect exercise type codes; walking and running take precedence, anything unknown counts as running
        val workoutType = when {
            // contains also matches compound names; a value holding both words gets the walking
            // code because this branch is tested first.
            activityType.contains("walking") -> 79
            activityType.contains("running") -> 56
            activityType == "badminton" -> 2
            activityType == "baseball" -> 4
            activityType == "basketball" -> 5
            // Also matched by substring, so any type containing biking gets the same code.
            activityType.contains("biking") -> 8
            activityType == "boxing" -> 11
            activityType == "calisthenics" -> 13
            activityType == "dancing" -> 16
            activityType == "elliptical" -> 25
            activityType == "fencing" -> 27
            activityType == "football.american" -> 28
            activityType == "football.australian" -> 29
            activityType == "golf" -> 32
            activityType == "gymnastics" -> 34
            activityType == "handball" -> 35
            activityType == "interval_training.high_intensity" -> 36
            activityType == "hiking" -> 37
            activityType == "hockey" -> 38
            activityType == "ice_skating" -> 39
            activityType == "martial_arts" -> 44
            activityType == "other" -> 0
            activityType == "pilates" -> 48
            activityType == "racquetball" -> 50
            activityType == "rock_climbing" -> 51
            activityType == "rowing" -> 53
            activityType == "sailing" -> 58
            activityType == "skating" -> 60
            activityType == "skiing" -> 61
            activityType == "squash" -> 66
            activityType == "swimming" -> 74
            activityType == "table_tennis" -> 75
            activityType == "tennis" -> 76
            activityType == "volleyball" -> 78
            else -> 56
        }

        // On a read error nothing at all is written to Health Connect.
        if(!getStoredData(context)) {
            if (isForeground) Toast.makeText(context, "Couldn't get stored data", Toast.LENGTH_LONG).show()
            return
        }

        // With an empty log both stay 0, so every record spans the epoch instant.
        var startTime: Long = 0
        var endTime: Long = 0

        val stepsCadenceSamples = mutableListOf<StepsCadenceRecord.Sample>()
        val heartRateSamples = mutableListOf<HeartRateRecord.Sample>()

        var isSuccessful = true

        // Start and end come from the first and last stored points whatever their isIncluded flag.
        for (i in loggedData.indices) {
            val dataPoint: LogDataPoint = loggedData[i] as LogDataPoint

            if (i == 0) startTime = dataPoint.time
            if (i == (loggedData.size - 1)) endTime = dataPoint.time

            if (heartRatePresent) {
                // Readings of zero or below are dropped, so a record may hold fewer samples than
                // there are points.
                if (dataPoint.bpm > 0) {
                    val dataInstant = Instant.ofEpochMilli(dataPoint.time)

                    heartRateSamples.add(HeartRateRecord.Sample(
                        time=dataInstant,
                        beatsPerMinute= dataPoint.bpm.toLong()
                    ))

                }
            }

            if (cadencePresent) {
                if (dataPoint.cadence > 0) {
                    val dataInstant = Instant.ofEpochMilli(dataPoint.time)

                    stepsCadenceSamples.add(StepsCadenceRecord.Sample(
                        time=dataInstant,
                        rate= dataPoint.cadence.toDouble()
                    ))

                }

            }

        }

        val startInstant = Instant.ofEpochMilli(startTime)
        val endInstant = Instant.ofEpochMilli(endTime)

        // A cadence-only log still gets distance and steps records but no session.
        if (gpsPresent) {
            // The session extends one millisecond beyond the logged data on each side
            val sessionRecord = ExerciseSessionRecord(
                startTime=Instant.ofEpochMilli(startTime - 1),
                endTime=Instant.ofEpochMilli(endTime + 1),
                startZoneOffset=null,
                endZoneOffset= null,
                metadata= Metadata.unknownRecordingMethod(),
                exerciseType=workoutType,
                title= activityName,
            )

            try {
                healthConnectClient.insertRecords(listOf(sessionRecord))
            } catch (e: Exception) {
                isSuccessful = false
                Log.d("WL_", "Error updating exercise session: $e")
            }
        }

        // One record carries every heart rate sample and spans the first to the last point.
        if (heartRatePresent) {
            val heartRateRecord = HeartRateRecord(
                startTime=startInstant,
                endTime=endInstant,
                startZoneOffset=null,
                endZoneOffset= null,
                metadata= Metadata.unknownRecordingMethod(),
                samples=heartRateSamples
            )

            try {
                healthConnectClient.insertRecords(listOf(heartRateRecord))
            } catch (e: Exception) {
                isSuccessful = false
                Log.d("WL_", "Error updating heart rate record: $e")
            }
        }

        if (gpsPresent || cadencePresent) {
            // The field itself is overwritten, so the edited distance also stays for any later
            // read.
            if (editedGoogleFitOverallDistance > 0) overallDistance = editedGoogleFitOverallDistance

            val distanceRecord = DistanceRecord (
                startTime=startInstant,
                endTime=endInstant,
                startZoneOffset=null,
                endZoneOffset= null,
                metadata= Metadata.unknownRecordingMethod(),
                distance=Length.meters(overallDistance)
            )

            try {
                healthConnectClient.insertRecords(listOf(distanceRecord))
            } catch (e: Exception) {
                isSuccessful = false
                Log.d("WL_", "Error updating distance record: $e")
            }

            // Without cadence the header holds no step count, so unless an edited count is given a
            // GPS-only log writes whatever overallStepCount already holds, 0 on a new fragment.
            if (editedGoogleFitOverallStepCount > 0) overallStepCount = editedGoogleFitOverallStepCount

            val stepsRecord = StepsRecord(
                count=overallStepCount.toLong(),
                startTime=startInstant,
                endTime=endInstant,
                startZoneOffset=null,
                endZoneOffset= null,
                metadata= Metadata.unknownRecordingMethod()
            )

            try {
                healthConnectClient.insertRecords(listOf(stepsRecord))
            } catch (e: Exception) {
                isSuccessful = false
                Log.d("WL_", "Error updating steps record: $e")
            }

        }

        if (cadencePresent) {
            val stepsCadenceRecord = StepsCadenceRecord(
                startTime=startInstant,
                endTime=endInstant,
                startZoneOffset=null,
                endZoneOffset= null,
                metadata= Metadata.unknownRecordingMethod(),
                samples=stepsCadenceSamples
            )

            try {
                healthConnectClient.insertRecords(listOf(stepsCadenceRecord))
            } catch (e: Exception) {
                isSuccessful = false
                Log.d("WL_", "Error updating cadence record: $e")
            }

        }

        if (isSuccessful) {
            if (isForeground) Toast.makeText(context, "Successfully updated Health Connect", Toast.LENGTH_LONG).show()
        } else {
            if (isForeground) Toast.makeText(context, "There was a problem updating Health Connect", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Great-circle distance in metres between two points given in degrees, using the haversine
     * formula on a sphere of radius 6,371 km. Example: two points 0.001° of latitude apart on one
     * meridian give 6371000 × 0.001 × π/180 ≈ 111.2 m.
     */
    fun haversineDistance(latitude1 : Double, longitude1 : Double, latitude2 : Double, longitude2: Double): Double {
        val earthRadius : Int = 6371000 // meters

        val lat1Radians = Math.toRadians(latitude1)
        val lat2Radians = Math.toRadians(latitude2)

        val deltaLatRadians = Math.toRadians(latitude2 - latitude1)
        val deltaLonRadians = Math.toRadians(longitude2 - longitude1)

        // The term under the first root, written out twice inline, is the haversine a; c =
        // 2·atan2(√a, √(1−a)) is the central angle in radians.
        val c = 2 * atan2( sqrt( sin(deltaLatRadians/2) * sin(deltaLatRadians/2) + cos(lat1Radians) * cos(lat2Radians) * sin(deltaLonRadians/2) * sin(deltaLonRadians/2)), sqrt(1-(sin(deltaLatRadians/2) * sin(deltaLatRadians/2) + cos(lat1Radians) * cos(lat2Radians) * sin(deltaLonRadians/2) * sin(deltaLonRadians/2))))

        return earthRadius * c

    }

    /**
     * Returns false only on an IOException while opening or reading, which includes the file
     * ending before the stated number of points.
     */
    fun getStoredData(context: Context) : Boolean {
        // Only types starting with running use running strides; every other type, including
        // non-foot sports, uses the walking values.
        if(activityType.startsWith("running")) {
            isRunning = true
            strideLengthInMetres = runningStrideLengthInMetres
            averageStrideLengthForRunning = 0.6f * currentHeightInMetres // Approx. 107 cm for 178 cm height
        } else {
            isRunning = false
            strideLengthInMetres = walkingStrideLengthInMetres
            averageStrideLengthForWalking = 0.414f * currentHeightInMetres // Approx. 74 cm for 178 cm height
        }

        // A fresh Vector on each call, so a second run never mixes in points from an earlier file.
        loggedData = Vector()

        val inputFile = File(context.getExternalFilesDir(null), fileName)
        try {
            var dataInputStream = DataInputStream(FileInputStream(inputFile))
            // The layout depends on the extension. .wldx starts with a debug flag, and .wld, .wlx
            // and .wldx then share three presence flags plus a total step count when cadence is
            // present. Any other extension has no flags and is read as GPS plus heart rate.
            if (fileName.endsWith(".wldx")) isDebugModePresent = dataInputStream.readBoolean() else isDebugModePresent = false
            if (fileName.endsWith(".wld") || fileName.endsWith(".wlx") || fileName.endsWith(".wldx")) {
                gpsPresent = dataInputStream.readBoolean()
                heartRatePresent = dataInputStream.readBoolean()
                cadencePresent = dataInputStream.readBoolean()
                if (cadencePresent) overallStepCount = dataInputStream.readInt()
            } else {
                gpsPresent = true
                heartRatePresent = true
                cadencePresent = false
            }

            // Exactly this many points follow; a shorter file ends in an EOFException, which the
            // catch below handles.
            val size = dataInputStream.readInt()
            includedLogSize = 0

            var previousSteps = 0
            var previousLatitude = 0.0f
            var previousLongitude = 0.0f
            var distance = 0.0

            var readIndex = 0
            // Fields are read in a fixed order: position, altitude and, for .wldx, accuracy; then
            // heart rate; then cadence and, for .wlx and .wldx, steps; then the debug fields; and
            // the timestamp last. Misreading one field shifts every later value.
            while(readIndex < size) {
                val dataPoint : LogDataPoint = LogDataPoint()
                if (gpsPresent) {
                    dataPoint.latitude = dataInputStream.readFloat()
                    dataPoint.longitude = dataInputStream.readFloat()
                    dataPoint.altitude = dataInputStream.readFloat()
                    if (fileName.endsWith(".wldx")) {
                        dataPoint.accuracy = dataInputStream.readFloat()
                    }
                }
                if (heartRatePresent) dataPoint.bpm = dataInputStream.readInt()
                if (cadencePresent) {
                    dataPoint.cadence = dataInputStream.readInt()
                    if (fileName.endsWith(".wlx") || fileName.endsWith(".wldx")) {
                        dataPoint.steps = dataInputStream.readInt()
                    }
                }
                if (isDebugModePresent) {
                    dataPoint.satellitesInFix = dataInputStream.readInt()
                    dataPoint.isIncluded = dataInputStream.readBoolean()
                    dataPoint.isFilter1 = dataInputStream.readBoolean()
                    dataPoint.isFilter2 = dataInputStream.readBoolean()
                    dataPoint.isPaused = dataInputStream.readBoolean()
                    dataPoint.isAutoPaused = dataInputStream.readBoolean()
                }
                dataPoint.time = dataInputStream.readLong()
                loggedData.add(dataPoint)

                // Without debug data, isIncluded keeps whatever LogDataPoint sets by default,
                // which decides whether any distance is summed.
                if (dataPoint.isIncluded) {

                    if (includedLogSize > 0) {
                        // A point within 0.001° of 0,0 counts as having no fix, and the check
                        // covers both ends of the segment. Example: 25 new steps at 1.068 m add
                        // 26.7 m.
                        if ((abs(dataPoint.latitude) < 0.001 && abs(dataPoint.longitude) < 0.001) || (abs(previousLatitude) < 0.001 && abs(previousLongitude) < 0.001)) {
                            // No usable position: estimate the distance from the steps taken
                            distance += ( (dataPoint.steps - previousSteps) * strideLengthInMetres )
                        } else {
                            distance += haversineDistance(previousLatitude.toDouble(),previousLongitude.toDouble() , dataPoint.latitude.toDouble() , dataPoint.longitude.toDouble())
                            if (dataPoint.steps > 0) {
                                // The whole distance so far divided by the step total so far.
                                // Example: 500 m after 480 steps gives about 1.042 m.
                                strideLengthInMetres = distance.toFloat() / dataPoint.steps
                                // 90% rule: Ignore any stride that is less than 90% of average.
                                if (isRunning) {
                                    // Only too-short strides are replaced; a longer one is kept.
                                    // Example: with a 1.068 m reference the limit is 0.1068 m, so
                                    // 0.95 m (0.118 m short) becomes 1.068 m, while 1.0 m (0.068 m
                                    // short) stays.
                                    if (((averageStrideLengthForRunning - strideLengthInMetres) > (averageStrideLengthForRunning * 0.1f))) strideLengthInMetres = averageStrideLengthForRunning
                                } else {
                                    if (((averageStrideLengthForWalking - strideLengthInMetres) > (averageStrideLengthForWalking * 0.1f))) strideLengthInMetres = averageStrideLengthForWalking
                                }
                            }

                        }
                    }
                    // Updated only for included points, so the next segment is measured from the
                    // last included one and skips any excluded points between.
                    previousLatitude = dataPoint.latitude
                    previousLongitude = dataPoint.longitude
                    previousSteps = dataPoint.steps

                    includedLogSize += 1
                }
                readIndex += 1
            }
            dataInputStream.close()
            // Only the summed distance is stored; the last computed stride remains in
            // strideLengthInMetres.
            overallDistance = distance

        } catch (e : IOException) {
            Log.d("WL_", "Error while reading file: " + e)
            return false
        }
        return true
    }
}
