/*
 * Checks and requests the location permission and Bluetooth state needed before Bluetooth
 * scanning. The checks read the current state at once, while the requests show a localized dialog
 * or open the system Bluetooth prompt and return without waiting, so the answers arrive later with
 * request code 5 or 6. Texts and the foreground activity come from GlobalService.instance; if it
 * is null, the dialog texts are null and no request is started.
 */
package com.drabetec.link.ui.hybrid.platform

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.drabetec.link.services.GlobalService

object PlatformPermission {
    /**
     * The code sent with the enable-Bluetooth intent, which the foreground activity must match
     * when handling the result.
     */
    private const val REQUEST_ENABLE_BT = 5
    private const val REQUEST_GPS_PERMISSION = 6

    fun hasLocationPermission(context: Context): Boolean {
        // On API 29 (Q) and above the fine permission is checked, and on older versions the coarse
        // one, matching what the request methods ask for.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(context.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun requestLocationPermission(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(GlobalService.instance?.getLanguageString(GlobalService.LanguageStringKey.need_location_access_title))
        builder.setMessage(GlobalService.instance?.getLanguageString(GlobalService.LanguageStringKey.need_location_access_message))
        builder.setPositiveButton(GlobalService.instance?.getLanguageString(GlobalService.LanguageStringKey.ok), null)

        // The system request is made only after the dialog is dismissed, by OK or otherwise, so
        // the user sees the explanation first; with no foreground activity then, nothing is
        // requested.
        builder.setOnDismissListener {
            GlobalService.instance?.foregroundActivity?.let { activity ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_GPS_PERMISSION)
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_GPS_PERMISSION)
                }
            }
        }

        builder.show()
    }

    fun hasBluetoothEnabled(context: Context): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        return if (adapter == null) {
            false
        } else {
            // A state of TURNING_ON also counts as enabled, so this can return true before the
            // adapter is fully usable.
            adapter.state == BluetoothAdapter.STATE_ON || adapter.state == BluetoothAdapter.STATE_TURNING_ON
        }
    }

    fun requestBluetoothEnabled(): Boolean {
        // A device without an adapter gets false and no prompt.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        if (adapter.state == BluetoothAdapter.STATE_ON || adapter.state == BluetoothAdapter.STATE_TURNING_ON) {
            return true
        } else {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            GlobalService.instance?.foregroundActivity?.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
        // Still false after opening the prompt, so callers must check again once the user answers.
        return false
    }

    /**
     * This check uses the same location permission as hasLocationPermission.
     */
    fun requestBluetoothScanEnabled(context: Context): Boolean {
        val permission = hasLocationPermission(context)
        if (!permission) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(GlobalService.instance?.getLanguageString(GlobalService.LanguageStringKey.need_location_access_title))
            builder.setMessage(GlobalService.instance?.getLanguageString(GlobalService.LanguageStringKey.need_location_access_message))
            builder.setPositiveButton(GlobalService.instance?.getLanguageString(GlobalService.LanguageStringKey.ok), null)

            builder.setOnDismissListener {
                GlobalService.instance?.foregroundActivity?.let { activity ->
                    ActivityCompat.requestPermissions(activity, arrayOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_GPS_PERMISSION)
                }
            }

            builder.show()
        }

        // The && stops early, so the Bluetooth prompt appears only once permission is held. For
        // example, with permission granted and Bluetooth off, the prompt opens and false is
        // returned.
        return permission && requestBluetoothEnabled()
    }
}
