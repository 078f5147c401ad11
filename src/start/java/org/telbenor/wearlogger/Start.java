/*
 * Launches the app under Robolectric as the launcher would, then dumps what it shows. start() puts
 * the Wearable node and capability, the Strava server and the Health Connect manager in place
 * before the activity exists. It then builds the launcher activity, prints and dismisses any
 * opening dialog, and goes past the first screen with its done button when there is one. Last, it
 * renders the view tree into a PNG. print() walks a view tree depth first and always runs after
 * the main looper has idled, so posted work is reflected.
 */
package org.telbenor.wearlogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.healthconnect.HealthConnectService;
import standin.strava.StravaServer;

/**
 * The start: Robolectric is the app's host. The launcher's intent opens MainActivity with the
 * stand-ins in place (one connected watch that has the watch app, the Health Connect service, the
 * Strava server);
 * the screens are printed and
 * the main screen is saved to target/screens/main.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The node and capability are set before the activity is built, so they are in place from
        // its first lifecycle call.
        Wearable.getNodeClient(app).connect("watch-1", app.getPackageName());
        Wearable.getCapabilityClient(app).setCapability("watch-1", "verify_remote_wear_app", true);
        StravaServer strava = StravaServer.start();
        // Registering the manager under the "healthconnect" name on the application's base context
        // makes getSystemService on that context return it.
        Shadow.<ShadowContextImpl>extract(app.getBaseContext()).setSystemService("healthconnect", new HealthConnectService().manager(app));

        // The activity class comes from the manifest's launcher intent rather than being named;
        // the cast below throws ClassCastException if that class is not MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activityClass = Class.forName(launch.getComponent().getClassName());
        // setup() drives create, start, resume and makes the window visible, so the decor view is
        // attached before anything is printed.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), launch).setup().get();
        // Running the queued main-looper tasks lets a dialog or view change posted during start-up
        // appear before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestDialog is null when no dialog was shown in this test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            print(dialog.getWindow().getDecorView());
            dialog.dismiss();
        }
        System.out.println("== First screen");
        View root = activity.getWindow().getDecorView();
        print(root);
        // A missing doneButton means the first screen already is the final one, so the second
        // print is skipped.
        View done = activity.findViewById(R.id.doneButton);
        if (done != null) {
            done.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Main screen");
            print(root);
        }

        // Measuring and laying out at exactly 1080×1920 gives the tree the bitmap's size; NATIVE
        // graphics mode lets draw() paint real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so compress ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png.getAbsolutePath());
        strava.close();
    }

    /**
     * Prints one line per non-empty text view and one per adapter view; an invisible or gone view
     * is skipped along with everything under it.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // An adapter view prints its adapter's items joined by " | ", for example "a | b | c", and
        // its child views are not visited, so items are listed once; a null adapter prints an
        // empty list.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            StringBuilder entries = new StringBuilder();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                entries.append(i == 0 ? "" : " | ").append(adapter.getItem(i));
            System.out.println("[" + view.getClass().getSimpleName() + "] " + entries);
            return;
        }
        // Buttons and edit texts are TextViews too, so their labels are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
