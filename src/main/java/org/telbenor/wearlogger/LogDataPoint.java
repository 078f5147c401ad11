package org.telbenor.wearlogger;

/**
 * One logged sample. Numeric fields start at zero and flags at false, except isIncluded, which
 * starts true so a new point is shown and written until it is marked excluded.
 */
public class LogDataPoint {
    /** Longitude */
	float longitude = 0;
    /** Latitude */
	float latitude = 0;
    /** Altitude */
	float altitude = 0;
    /** Accuracy */
	float accuracy = 0;
    /** Timestamp in milliseconds */
	long time = 0;
    /** Heart Rate in Beats per minute */
	int bpm = 0;
    /** Cadence */
	int cadence = 0;
    /** Number of steps that are new on this location point */
	int steps = 0;			// Not steps per second: new number of steps taken since the last location point
    /** Number of satellites used in last GPS fix */
	int satellitesInFix = 0;

	/** Some points may be marked as excluded, these won't be displayed and won't be included in any file, upload, etc...*/
	boolean isIncluded = true;
	/** To support additional filters on each point */
	boolean isFilter1 = false;
	/** To support additional filters on each point */
	boolean isFilter2 = false;
	/** Whether this point is at least in part a "paused" period due to manual or auto pause */
	boolean isPaused = false;
	/** If this "isPaused", whether it's auto pause vs manual */
	boolean isAutoPaused = false;	// If isPaused and this is false, then manual pause
}
