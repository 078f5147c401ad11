/*
 * Robolectric tests of the phone side of the watch link: recordings arrive through
 * DataLayerListenerService and are stored as files, answered, announced and uploaded to Google
 * Fit, watches without the app are offered the store page, and a chest strap is paired over
 * Bluetooth LE. The receive helpers build the watch's data item, hand it to onDataChanged on a
 * separate thread and wait for it before the test checks results. The tests then read the effects
 * from state the app and the stubs share: preferences, the files folder, data items under other
 * wear paths, posted notifications and Fitness.storedSessions.
 */
package org.telbenor.wearlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.wearlogger.Host.*;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Capability name set per node with setCapability; a node that has it set true is treated as a
     * watch that already has the app and gets no store page.
     */
    static final String CAPABILITY = "verify_remote_wear_app";

    /** Google Play services hands the watch's data item to the service on a worker thread. */
    static DataLayerListenerService receive(Recording... sessions) throws Exception {
        // Builds a fresh service for each call, so a test that needs state kept across deliveries
        // passes its own service to the overloads below.
        return receive(Robolectric.buildService(DataLayerListenerService.class).create().get(), sessions);
    }

    static DataLayerListenerService receive(DataLayerListenerService service, Recording... sessions) throws Exception {
        // All sessions are packed into one asset, so one delivery can carry several recordings, as
        // twoSessionsGiveTwoFilesAndNoUpload needs.
        return receive(service, Recording.asset(sessions));
    }

    static DataLayerListenerService receive(DataLayerListenerService service, byte[] asset) throws Exception {
        // The bytes go under asset key "data" at path /wearlogger; the service's answers are
        // checked at other paths (wearlogger3, wearlogger4).
        PutDataMapRequest put = PutDataMapRequest.create("/wearlogger");
        put.getDataMap().putAsset("data", Asset.createFromBytes(asset));
        DataItem item = Wearable.getDataClient(app()).putDataItem(put.asPutDataRequest()).getResult();
        // onDataChanged runs off the main thread, as Play services calls it; join makes it finish
        // before idle() and the caller's checks run.
        Thread host = new Thread(() -> service.onDataChanged(new DataEventBuffer(
                Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)))));
        host.start();
        host.join();
        idle();
        return service;
    }

    static String nameOf(long time) {
        // Start time in the default time zone with "yyyy-MM-dd HHmmss" plus ".wldx"; the
        // assertions match only if the app names files with this same pattern and zone.
        return new SimpleDateFormat("yyyy-MM-dd HHmmss").format(new Date(time)) + ".wldx";
    }

    static String notificationText() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Text of the first posted notification; get(0) throws if nothing was posted.
        return shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text");
    }

    @Test
    public void oneSessionIsStoredAnsweredAnnouncedAndUploadedToGoogleFit() throws Exception {
        signedInToGoogleFit();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Auto upload must be on before delivery, since the upload happens inside receive.
        prefs().edit().putBoolean("autoUploadToGoogleFit", true).commit();
        DataLayerListenerService service = receive(Recording.run(30, Recording.START));

        String name = nameOf(Recording.START);
        assertTrue(new File(files(), name).exists());
        assertEquals(name, prefs().getString("fileName", ""));
        // A wearlogger3 item present after delivery means the service answered the watch.
        assertNotNull(Wearable.getDataClient(app()).getDataItem(Uri.parse("wear://*/wearlogger3")).getResult());
        assertEquals("Received 30 data points from watch", notificationText());
        List<SessionInsertRequest> fit = Fitness.storedSessions(app());
        assertEquals(1, fit.size());
        assertEquals(Recording.START, fit.get(0).getSession().getStartTime(TimeUnit.MILLISECONDS));
        DataSet cadence = GoogleFitTest.byType(fit.get(0)).get(DataType.TYPE_STEP_COUNT_CADENCE.getName());
        // Both the session and the first cadence point begin at the recording's start, so no
        // offset is added on upload.
        assertEquals(Recording.START, cadence.getDataPoints().get(0).getStartTime(TimeUnit.MILLISECONDS));

        returningUser();
        MainActivity activity = launch().get();
        // A new activity must find the file stored by the service; getStoredData(false) gives true
        // when it loads.
        assertTrue(activity.getStoredData(false));
        assertEquals(30, activity.loggedData.size());
        LogDataPoint last = (LogDataPoint) activity.loggedData.lastElement();
        // The last point, index 29, sits 290 000 ms after START, which is 10 s per point; its
        // latitude is 51.5 + 0.0003 × 29 = 51.5087.
        assertEquals(Recording.START + 290_000L, last.time);
        assertEquals(149, last.bpm);
        assertEquals(51.5f + 0.0003f * 29, last.latitude, 1e-6);

        Recording walk = Recording.run(12, Recording.START + 3_600_000L);
        // With cadence off, the second upload is checked for a single step-count delta instead;
        // its session is index 1 because the first upload stays stored.
        walk.cadence = false;
        receive(service, walk);   // the same service, as Google Play services keeps it
        assertEquals(344, GoogleFitTest.only(GoogleFitTest.byType(Fitness.storedSessions(app()).get(1)), DataType.TYPE_STEP_COUNT_DELTA)
                .getValue(Field.FIELD_STEPS).asInt());
    }

    @Test
    public void twoSessionsGiveTwoFilesAndNoUpload() throws Exception {
        signedInToGoogleFit();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs().edit().putBoolean("autoUploadToGoogleFit", true).commit();
        long second = Recording.START + 3_600_000L;
        // Two sessions in one asset: each gets its own file, the fileName preference ends on the
        // later one, and the notice adds 10 + 12 = 22 points.
        receive(Recording.run(10, Recording.START), Recording.run(12, second));

        assertTrue(new File(files(), nameOf(Recording.START)).exists());
        assertTrue(new File(files(), nameOf(second)).exists());
        assertEquals(nameOf(second), prefs().getString("fileName", ""));
        assertEquals("Received 22 data points from watch in 2 files", notificationText());
        // Auto upload is on and signed in, yet a delivery with two sessions uploads nothing.
        assertTrue(Fitness.storedSessions(app()).isEmpty());
    }

    @Test
    public void aBrokenDeliveryIsNotAnsweredAndNoNotificationPermissionSkipsOnlyTheNotice() throws Exception {
        signedInToGoogleFit();
        prefs().edit().putBoolean("autoUploadToGoogleFit", true).commit();
        byte[] whole = Recording.asset(Recording.run(30, Recording.START));
        // Half the bytes make an asset that can't be read whole; the service must neither answer
        // nor upload it.
        DataLayerListenerService service = receive(Robolectric.buildService(DataLayerListenerService.class).create().get(),
                java.util.Arrays.copyOf(whole, whole.length / 2));
        assertNull(Wearable.getDataClient(app()).getDataItem(Uri.parse("wear://*/wearlogger3")).getResult());
        assertTrue(Fitness.storedSessions(app()).isEmpty());

        // The whole asset on the same service is then handled normally, so the broken delivery
        // left no state that blocks the next one.
        receive(service, whole);    // notifications are on, but the permission was never granted
        assertNotNull(Wearable.getDataClient(app()).getDataItem(Uri.parse("wear://*/wearlogger3")).getResult());
        // Without POST_NOTIFICATIONS only the notice is skipped; the answer and upload still
        // happen.
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(1, Fitness.storedSessions(app()).size());
    }

    /**
     * Each store page opened is listed as "companion package/node id/uri" from the remote-intent
     * broadcasts.
     */
    static List<String> storePagesOpened() {
        List<String> nodes = new ArrayList<>();
        List<Intent> sent;
        while (true) {
            try {   // RemoteActivityHelper broadcasts from its own thread
                // The broadcast list may grow on another thread while it is copied, so a
                // ConcurrentModificationException retries the copy after yielding.
                sent = new ArrayList<>(shadowOf(app()).getBroadcastIntents());
                break;
            } catch (java.util.ConcurrentModificationException e) {
                Thread.yield();
            }
        }
        for (Intent i : sent)
            if ("com.google.android.wearable.intent.action.REMOTE_INTENT".equals(i.getAction()))
                nodes.add(i.getPackage() + "/" + i.getStringExtra("com.google.android.wearable.intent.extra.NODE_ID")
                        + "/" + ((Intent) i.getParcelableExtra("com.google.android.wearable.intent.extra.INTENT")).getDataString());
        return nodes;
    }

    @Test
    public void watchesWithoutTheAppGetTheStorePage() throws Exception {
        Wearable.getNodeClient(app()).connect("w1", "com.example.companion1");
        Wearable.getNodeClient(app()).connect("w2", "com.example.companion2");
        Wearable.getCapabilityClient(app()).setCapability("w1", CAPABILITY, true);
        returningUser();
        launch();
        // Only w2 lacks the capability, so exactly one page goes out, to w2's companion package.
        waitFor(() -> storePagesOpened().size() == 1);
        String store = "market://details?id=org.telbenor.wearlogger";
        assertEquals(Collections.singletonList("com.example.companion2/w2/" + store), storePagesOpened());

        Wearable.getCapabilityClient(app()).setCapability("w1", CAPABILITY, false);
        idle();
        // Once w1 loses the capability the list reaches three entries, and one of the new ones is
        // w1's.
        waitFor(() -> storePagesOpened().size() == 3);
        assertEquals(3, storePagesOpened().size());
        assertTrue(storePagesOpened().contains("com.example.companion1/w1/" + store));
    }

    @Test
    public void chestStrapIsPairedAfterTheBluetoothPermissionsAreGranted() {
        returningUser();
        // Bluetooth LE is reported present so the pair action goes on to ask for permissions.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity activity = launch().get();
        menu(activity, R.id.action_pair_chest_strap);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked[0]);

        shadowOf(app()).grantPermissions(asked);
        // Request code 1 and two grant results: the activity is expected to have asked for two
        // permissions, BLUETOOTH_SCAN first.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        activity.findViewById(R.id.scanButton).performClick();    // Stop
        activity.findViewById(R.id.scanButton).performClick();    // Scan again
        // Stopping and scanning again must register the same callback, so devices reported to it
        // still reach the list.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(scan));
        activity.findViewById(R.id.doneButton).performClick();
        // Done with nothing selected gives a message and stores no address.
        assertEquals("No device selected", lastMessage());

        for (String address : new String[] {"00:11:22:33:44:55", "00:11:22:33:44:66", "00:11:22:33:44:77"}) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName(address.endsWith("77") ? "Other" : "Strap");
            scan.onLeScan(device, -60, new byte[0]);
        }
        ListView list = activity.findViewById(R.id.devicesListView);
        // Three devices but only two names, "Strap" twice and "Other" once, give two rows; row 1
        // maps to …77.
        assertEquals(2, list.getCount());
        list.setItemChecked(1, true);
        activity.findViewById(R.id.doneButton).performClick();

        assertEquals("00:11:22:33:44:77", prefs().getString("mDeviceAddress", ""));
        // The chosen address is also sent to the watch as the wearlogger4 data item.
        DataMap sent = DataMapItem.fromDataItem(Wearable.getDataClient(app()).getDataItem(Uri.parse("wear://*/wearlogger4")).getResult()).getDataMap();
        assertEquals("00:11:22:33:44:77", sent.getString("mDeviceAddress"));
        assertNotNull(activity.findViewById(R.id.spinnerFileName));
    }
}
