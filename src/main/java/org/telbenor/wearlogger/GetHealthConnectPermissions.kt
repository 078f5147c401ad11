/*
 * Checks whether this app holds Health Connect write permission for heart rate, steps, distance
 * and exercise sessions, and either closes at once or explains the request before asking. onCreate
 * first registers a permission-result launcher, then starts a coroutine that queries the granted
 * permissions. Only when some are missing does it set the layout, fill in the rationale text and
 * wire the two buttons. Continue passes the permission set to the launcher, whose callback reports
 * the outcome and finishes; Cancel finishes directly. The same PERMISSIONS set drives the initial
 * check, the request and the result comparison.
 */
package org.telbenor.wearlogger

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class GetHealthConnectPermissions : AppCompatActivity()  {

    /**
     * Only write permissions are listed, so every containsAll check below passes only when all
     * four write grants are present.
     */
    val PERMISSIONS =
        setOf(
            HealthPermission.getWritePermission(HeartRateRecord::class),
            HealthPermission.getWritePermission(StepsRecord::class),
            HealthPermission.getWritePermission(DistanceRecord::class),
            HealthPermission.getWritePermission(ExerciseSessionRecord::class)
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Create the client
        val healthConnectClient = HealthConnectClient.getOrCreate(this)

        // Create the permissions launcher.
        val requestPermissionActivityContract = PermissionController.createRequestPermissionResultContract()
        // The launcher is registered during onCreate because the Activity Result API throws if
        // registration happens after the activity has started. It is registered here, before the
        // coroutine runs, and only launched later from the Continue button.
        val permissionsLauncher = registerForActivityResult(requestPermissionActivityContract)
        { granted ->
            if (granted.containsAll(PERMISSIONS)) {
                // Permissions successfully granted
                Toast.makeText(
                    this,
                    "Permissions granted",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            } else {
                // Lack of required permissions
                Toast.makeText(
                    this,
                    "Permissions not granted",
                    Toast.LENGTH_LONG
                ).show()
                finish()

            }
        }


        // getGrantedPermissions suspends, so the check runs in the activity's lifecycle scope. No
        // content view is set until it returns, so the activity shows nothing while it waits.
        lifecycleScope.launch {
            val granted = healthConnectClient.permissionController.getGrantedPermissions()

            // If all four were granted earlier, the activity finishes with a toast and never
            // inflates the rationale layout.
            if (granted.containsAll(PERMISSIONS)) {

                // Permissions already granted means that this activity should terminate
                Toast.makeText(
                    applicationContext,
                    "Permissions already granted",
                    Toast.LENGTH_LONG
                ).show()

                finish()

            } else {

                // Need permissions

                // Show information about how permissions allow data to be written

                // Set the content view
                setContentView(R.layout.health_connect_rationale_layout)

                // Text is appended to whatever the layout's TextView already holds. fromHtml with
                // flag 0 turns the bold headings into styled spans that append keeps.
                val healthConnectRationaleTextView = findViewById<TextView>(R.id.healthConnectRationaleTextView)
                healthConnectRationaleTextView.append(HtmlCompat.fromHtml("<b>Information</b>", 0))
                healthConnectRationaleTextView.append("\n\nYou can allow permission for Wear Logger to write fitness data to Health Connect. The data that Wear Logger can write are as follows:\n\n")
                healthConnectRationaleTextView.append("1. Your overall steps and your step cadence during the exercise.\n")
                healthConnectRationaleTextView.append("2. The distance that you covered.\n")
                healthConnectRationaleTextView.append("3. Your heart rate at various points of the exercise.\n\n")

                healthConnectRationaleTextView.append("Wear Logger cannot read data written to Health Connect by other apps. You can delete data written by Wear Logger to Health Connect by opening the Health Connect app, tapping on Wear Logger and selecting 'Delete Wear Logger data'.\n\n")

                healthConnectRationaleTextView.append(HtmlCompat.fromHtml("<b>Privacy</b>", 0))

                healthConnectRationaleTextView.append("\n\nThe data that you generate with Wear Logger remain on your device and are not shared with any third-party (including the developer). Our full privacy policy is available at https://app.example/privacy-policy/ \n\n")

                val cancelButton = findViewById<Button>(R.id.cancelButton)
                // Cancel closes the activity without making any permission request.
                cancelButton.setOnClickListener {
                    Toast.makeText(
                            applicationContext,
                            "Cancelled",
                            Toast.LENGTH_LONG
                    ).show()

                    // This activity should terminate
                    finish()
                }

                val continueButton = findViewById<Button>(R.id.continueButton)
                // The activity stays open after this tap, and finish happens in the launcher
                // callback once the Health Connect dialog returns.
                continueButton.setOnClickListener {
                    // Launch the permissions request

                    Toast.makeText(
                            applicationContext,
                            "Requesting permissions...",
                            Toast.LENGTH_LONG
                    ).show()

                    // This activity should NOT terminate

                    permissionsLauncher.launch(PERMISSIONS)
                }

            }

        }


    }
}
