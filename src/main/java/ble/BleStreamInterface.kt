/*
 * Callback pair for handing on raw scan results, or an error code with a message.
 */
package ble

import android.bluetooth.le.ScanResult

interface BleStreamInterface {
    fun onScanResult(scanResult: ScanResult)
    fun onError(errorCode: Int, message: String)
}
