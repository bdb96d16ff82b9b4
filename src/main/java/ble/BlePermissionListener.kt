/*
 * Callback pair through which BlePermissions reports whether the requested permissions were
 * granted.
 */
package ble

interface BlePermissionListener {
    fun onPermissionGranted()
    fun onPermissionDenied()
}
