/*
 * Receives the result of a BLE advertising start request and only logs it, adding the adapter's
 * current name to failure messages.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import com.sony.advagym_support.AppLogger

class AdvertiseStatusCallback(private val adapter: BluetoothAdapter) : AdvertiseCallback() {
    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        // Only the error code and adapter name are logged; nothing is retried.
        AppLogger.log("onStartFailure: $errorCode name ${adapter.name}" )
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        AppLogger.log("onStartSuccess: ")
    }
}
