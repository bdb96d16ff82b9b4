/*
 * Bridges BleScanner to a Flutter EventChannel: listening starts an unfiltered scan, each scan
 * result becomes a parsed string list sent to the sink, and scanner errors become sink errors.
 * attach must run first, since without a scanner onListen starts nothing.
 */
package ble

import android.app.Activity
import android.bluetooth.le.ScanResult
import com.sony.advagym_support.AppLogger
import io.flutter.plugin.common.EventChannel

class BleStreamHandler : EventChannel.StreamHandler, BleStreamInterface {

    private var active = false
    private lateinit var activity: Activity
    private var scanner: BleScanner? = null
    private var eventSink: EventChannel.EventSink? = null

    private fun emitResult(result: ScanRecordParser) {
        eventSink?.success(result.results)
    }

    /**
     * Both branches emit the parser's list, so invalid records reach the sink too.
     */
    override fun onScanResult(scanResult: ScanResult) {
        val result = ScanRecordParser(scanResult)
        if (result.isValid) {
            emitResult(result)
        } else {
            emitResult(result)
        }
    }

    override fun onCancel(arguments: Any?) {
        AppLogger.log("cancel in ble scan")
        scanner?.stopScan()
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.eventSink = events
        this.active = false
        scanner?.initScan(activity, emptyList(), this)
    }

    override fun onError(errorCode: Int, message: String) {
        // The numeric code is sent as a string, with an empty string as details.
        this.eventSink?.error(errorCode.toString(), message, "")
    }

    fun attach(activity: Activity, scanner: BleScanner) {
        this.activity = activity
        this.scanner = scanner
    }
}
