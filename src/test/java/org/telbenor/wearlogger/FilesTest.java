/*
 * Tests the main screen's actions on a stored data file: TCX, GPX and CSV exports written beside
 * it, the Garmin upload copy, the file manager screen and OutlineTextView drawing. Each test
 * stores a Recording and launches the activity through withFile, triggers menu items, then reads
 * the written files back as UTF-8 text. count and values scan that text as plain strings rather
 * than parsing XML, so the assertions depend on the exact spelling and indentation of the output.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.wearlogger.Host.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * The file is stored after returningUser and before launch, so the activity finds it when it
     * starts.
     */
    static MainActivity withFile(Recording recording, String name) throws Exception {
        returningUser();
        recording.store(name);
        return launch().get();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
     * counts: "x<a>y<a>" gives x, y and an empty string, 3 pieces, 2 matches. quote keeps regex
     * characters in part literal.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Returns the text between each opening and closing tag in order: "<D>1</D><D>2</D>" splits
     * into "", "1</D>" and "2</D>", giving [1, 2]. An opening tag written with attributes is not
     * matched.
     */
    static List<String> values(String text, String tag) {
        List<String> found = new ArrayList<>();
        for (String piece : text.split("<" + tag + ">"))
            if (piece.contains("</" + tag + ">")) found.add(piece.substring(0, piece.indexOf("</" + tag + ">")));
        return found;
    }

    @Test
    public void exportsTcxGpxAndCsvBesideTheDataFile() throws Exception {
        // Thirty points make a single lap of 30 trackpoints.
        MainActivity activity = withFile(Recording.run(30, Recording.START), "run.wldx");
        menu(activity, R.id.action_write_tcx_file);
        assertTrue(lastMessage().startsWith("TCX file successfully written"));
        menu(activity, R.id.action_write_gpx_file);
        menu(activity, R.id.action_write_csv_file);

        String tcx = read(new File(files(), "run.tcx"));
        assertEquals(30, count(tcx, "<Trackpoint>"));
        assertEquals(1, count(tcx, "<Lap StartTime"));
        assertTrue(tcx.contains("<Activity Sport=\"running\">"));
        assertTrue(tcx.contains("<Value>149</Value>"));
        String gpx = read(new File(files(), "run.gpx"));
        assertEquals(30, count(gpx, "<trkpt "));
        assertTrue(gpx.contains("<gpxtpx:hr>120</gpxtpx:hr>"));
        // split drops trailing empty strings, so a final CRLF adds no row: 31 is one header plus
        // 30 points, and csv[30] is the last point.
        String[] csv = read(new File(files(), "run.csv")).split("\r\n");
        assertEquals(31, csv.length);
        assertTrue(csv[30].endsWith(",160,464,149,"));
        // A file stored without the debug flag must not get the second table.
        assertFalse(read(new File(files(), "run.csv")).contains("Nerd mode"));
    }

    @Test
    public void csvOfADebugFileAddsTheNerdTableAndExcludedPointsAreLeftOutEverywhere() throws Exception {
        Recording r = new Recording(true);
        // Point 3 gets false as the last argument, and every export below expects 7 of the 8
        // points, so it is the one left out.
        for (int i = 0; i < 8; i++) r.point(51.5f + 0.0003f * i, -0.12f, 120, 160, 16 * i, Recording.START + 10_000L * i, i != 3);
        MainActivity activity = withFile(r, "debug.wldx");
        menu(activity, R.id.action_write_csv_file);
        menu(activity, R.id.action_write_tcx_file);
        menu(activity, R.id.action_write_gpx_file);

        String csv = read(new File(files(), "debug.csv"));
        // The marker divides the CSV into the normal table and the nerd table; exactly two parts
        // means it appears once.
        String[] tables = csv.split("Nerd mode data follows:");
        assertEquals(2, tables.length);
        // trim removes the line break before the marker, leaving the header and the 7 kept rows.
        assertEquals(1 + 7, tables[0].trim().split("\r\n").length);
        assertTrue(tables[1].contains(",7,false,false,false,false,false,"));
        assertEquals(7, count(read(new File(files(), "debug.tcx")), "<Trackpoint>"));
        assertEquals(7, count(read(new File(files(), "debug.gpx")), "<trkpt "));
    }

    @Test
    public void pointsWithoutAFixUseTheStride() throws Exception {
        Recording r = new Recording(false);
        // Latitude and longitude are 0 for every point; the fifth argument rises by 10 per point,
        // so the last point is 20 above the first.
        for (int i = 0; i < 3; i++) r.point(0f, 0f, 100, 150, 10 * i, Recording.START + 10_000L * i, true);
        MainActivity activity = withFile(r, "indoor.wldx");
        menu(activity, R.id.action_write_tcx_file);
        List<String> distances = values(read(new File(files(), "indoor.tcx")), "DistanceMeters");
        // 20 × 1.068 = 21.36 m is expected both as the last cumulative DistanceMeters and in the
        // activity's overallDistance after the export.
        assertEquals(20 * 1.068, Double.parseDouble(distances.get(2)), 1e-3);
        assertEquals(20 * 1.068, activity.overallDistance, 1e-3);
    }

    @Test
    public void lapsSplitAtTheLapDistanceInKilometresOrMiles() throws Exception {
        MainActivity activity = withFile(Recording.run(70, Recording.START), "long.wldx");   // about 2.3 km
        menu(activity, R.id.action_write_tcx_file);
        String km = read(new File(files(), "long.tcx"));
        // In kilometres the run splits into two full 1000 m laps and a shorter third one.
        assertEquals(3, count(km, "<Lap StartTime"));
        assertEquals(2, count(km, "        <DistanceMeters>1000.0</DistanceMeters>"));
        assertTrue(km.contains("<Lap StartTime=\"2023-11-14T22:18:19Z\">"));    // 1000 m: 98 % into the 30th 10 s segment

        // Changing isMetric directly and exporting again overwrites long.tcx with mile laps.
        activity.isMetric = false;
        menu(activity, R.id.action_write_tcx_file);
        String miles = read(new File(files(), "long.tcx"));
        // About 2.3 km is one full mile lap of 1609.34 m plus a remainder.
        assertEquals(2, count(miles, "<Lap StartTime"));
        assertTrue(miles.contains("<DistanceMeters>1609.34</DistanceMeters>"));
    }

    @Test
    public void exportedTimesUseWesternDigitsWhateverTheDeviceLocale() throws Exception {
        MainActivity activity = withFile(Recording.run(3, Recording.START), "run.wldx");
        java.util.Locale before = java.util.Locale.getDefault();
        // The default locale is changed only around the exports and restored in finally, so a
        // failing export cannot leave it changed for later tests in the same JVM.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG"));
        try {
            menu(activity, R.id.action_write_tcx_file);
            menu(activity, R.id.action_write_gpx_file);
        } finally {
            java.util.Locale.setDefault(before);
        }
        assertTrue(read(new File(files(), "run.tcx")).contains("<Time>2023-11-14T22:13:20Z</Time>"));
        assertTrue(read(new File(files(), "run.gpx")).contains("<time>2023-11-14T22:13:20Z</time>"));
    }

    @Test
    public void csvSpeedIsSmoothedOverFivePoints() throws Exception {
        MainActivity activity = withFile(Recording.run(8, Recording.START), "run.wldx");
        menu(activity, R.id.action_write_csv_file);
        // Column 6 is the speed. In rows[5], the fifth point since row 0 is the header, it is
        // still 0; the sixth point shows 3.336 m/s × 3.6 ≈ 12.01 km/h.
        String[] rows = read(new File(files(), "run.csv")).split("\r\n");
        assertEquals("0", rows[5].split(",")[6]);
        assertEquals(3.336 * 3.6, Double.parseDouble(rows[6].split(",")[6]), 0.05);
    }

    @Test
    public void aMissingFileIsRefused() throws Exception {
        MainActivity activity = withFile(Recording.run(3, Recording.START), "gone.wldx");
        // The file is deleted after the activity has started, so the export itself must notice
        // that it is gone.
        assertTrue(new File(files(), "gone.wldx").delete());
        menu(activity, R.id.action_write_gpx_file);
        assertEquals("Please choose a valid data file", lastMessage());
    }

    @Test
    public void garminGetsItsTcxInDownloadsAndTheImportPage() throws Exception {
        MainActivity activity = withFile(Recording.run(10, Recording.START), "run.wldx");
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(download.mkdirs() || download.isDirectory());
        menu(activity, R.id.action_insert_garmin);
        assertEquals(10, count(read(new File(download, "WL_GarminUpload.tcx")), "<Trackpoint>"));
        // Both Garmin actions start an activity for a web page, and only its data string is
        // checked.
        assertEquals("https://connect.garmin.com/modern/import-data", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(activity, R.id.action_delete_garmin);
        assertEquals("https://connect.garmin.com/modern/activities", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void manageDataFiles() throws Exception {
        MainActivity activity = withFile(Recording.run(5, Recording.START), "b.wldx");
        Recording.run(5, Recording.START).store("a.wldx");
        Files.write(new File(files(), "a.csv").toPath(), "x,y\r\n".getBytes(StandardCharsets.UTF_8));
        menu(activity, R.id.action_manage_data_files);
        ListView list = activity.findViewById(R.id.directoryListView);
        // Files that are not data files, such as the CSV, are listed too.
        assertEquals(Arrays.asList("b.wldx", "a.wldx", "a.csv"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));

        // With nothing checked, the use button only reports a message.
        activity.findViewById(R.id.useButton).performClick();
        assertEquals("No file selected", lastMessage());
        // A CSV opens in another app through a content URI from the app's file provider, with a
        // read grant so the viewer may open it.
        list.setItemChecked(2, true);
        activity.findViewById(R.id.useButton).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("org.telbenor.fileprovider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        menu(activity, R.id.action_manage_data_files);
        list = activity.findViewById(R.id.directoryListView);
        // Using a .wldx file instead makes it the current data file, stored in the fileName
        // preference and selected in the main screen's spinner.
        list.setItemChecked(1, true);
        activity.findViewById(R.id.useButton).performClick();
        assertEquals("a.wldx", prefs().getString("fileName", ""));
        assertEquals("a.wldx", ((Spinner) activity.findViewById(R.id.spinnerFileName)).getSelectedItem());

        menu(activity, R.id.action_manage_data_files);
        list = activity.findViewById(R.id.directoryListView);
        list.setItemChecked(0, true);
        // Copy asks for a destination with ACTION_CREATE_DOCUMENT; the result is delivered here
        // with a file URI in the cache directory, and the copy must match b.wldx byte for byte.
        activity.findViewById(R.id.copyButton).performClick();
        IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        File copy = new File(app().getCacheDir(), "copy.wldx");
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(files(), "b.wldx").toPath()), Files.readAllBytes(copy.toPath())));

        activity.findViewById(R.id.selectAllButton).performClick();
        // The first delete click leaves all three files; only the second empties the directory.
        activity.findViewById(R.id.deleteButton).performClick();
        assertEquals(3, files().list().length);
        activity.findViewById(R.id.deleteButton).performClick();
        assertEquals(0, files().list().length);
        // Opening the manager on an empty directory reports a message.
        menu(activity, R.id.action_manage_data_files);
        assertEquals("No stored data files to show", lastMessage());
    }

    @Test
    public void outlineTextViewDrawsOutlinedOrFilled() {
        OutlineTextView view = new OutlineTextView(app());
        view.setText("12:34");
        view.setOutline(true, 5);
        // The paint is checked after each draw; the stroke width 5 comes from the second
        // setOutline argument.
        view.draw(new Canvas());
        assertEquals(Paint.Style.STROKE, view.getPaint().getStyle());
        assertEquals(5f, view.getPaint().getStrokeWidth(), 0);
        view.setOutline(false);
        view.draw(new Canvas());
        assertEquals(Paint.Style.FILL, view.getPaint().getStyle());
    }
}
