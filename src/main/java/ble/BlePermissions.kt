/*
 * Picks the runtime permissions a scan needs for the running SDK level, checks them, asks the
 * system for them, and relays the system's answer to one shared listener. hasPermissions must run
 * before a result arrives, because it is the only place the listener is set. Until then, results
 * are dropped.
 */
package ble

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/**
 * The runtime permissions a BLE scan needs. The listener given to hasPermissions is kept, and
 * onRequestPermissionsResult, which the activity hands the system's answer to, reports to it.
 */
object BlePermissions {
    private const val REQUEST_CODE = 1
    /**
     * This is a single slot, so each hasPermissions call replaces the previous listener and only
     * the latest caller hears the answer.
     */
    private var listener: BlePermissionListener? = null

    /**
     * This is a getter, so the SDK check runs on every access. API 31 and above add the scan and
     * connect permissions to fine location.
     */
    private val required: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasPermissions(activity: Activity, listener: BlePermissionListener): Boolean {
        this.listener = listener
        return required.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    fun requestPermissions(activity: Activity) {
        activity.requestPermissions(required, REQUEST_CODE)
    }

    fun onRequestPermissionsResult(grantResults: IntArray) {
        // An empty array, as an interrupted request yields, counts as a denial, and so does any
        // single entry that is not granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            listener?.onPermissionGranted()
        } else {
            listener?.onPermissionDenied()
        }
    }
}
