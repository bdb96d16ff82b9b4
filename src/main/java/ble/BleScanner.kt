/*
 * Runs a BLE scan for a BleStreamInterface, passing each raw ScanResult and numbered errors back
 * to it. initScan stores the UUID list and the interface, then either starts at once or turns
 * Bluetooth on and waits for the STATE_ON broadcast before calling startScan. When permissions are
 * missing, startScan only requests them, and onPermissionGranted later reruns initScan with the
 * stored values. stopScan cancels both a pending wait and a running scan.
 */
package ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid
import com.sony.advagym_support.AppLogger
import java.util.ArrayList
import java.util.UUID

class BleScanner(private val activity: Activity) : BlePermissionListener {

    /**
     * Set by initScan; the permission callbacks read it, so initScan must run before either of
     * them.
     */
    private lateinit var streamInterface: BleStreamInterface
    private var scanner: BluetoothLeScanner? = null
    private val callback = ScanResultCallback()
    private var serviceUuids: List<UUID> = ArrayList()
    /**
     * True only once startScan has really started scanning, so stopScan skips the scanner while,
     * for example, permission is still pending.
     */
    private var scanning = false
    /** Waits for Bluetooth to turn on before the scan starts; stopScan or a new initScan drops it. */
    private var stateReceiver: BroadcastReceiver? = null

    /**
     * Reruns the whole setup, adapter checks included, with the UUIDs and interface stored by the
     * earlier initScan.
     */
    override fun onPermissionGranted() {
        initScan(activity, serviceUuids, streamInterface)
    }

    override fun onPermissionDenied() {
        // Error codes used here: 2 no adapter, 3 enable refused, 4 no scanner, 5 permission
        // denied.
        streamInterface.onError(5, "Error: User denied location permission")
    }

    private inner class ScanResultCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            streamInterface.onScanResult(result)
        }
    }

    fun startScan(activity: Activity, bluetoothAdapter: BluetoothAdapter) {
        //Get scanner
        val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

        if (bluetoothLeScanner == null) {
            streamInterface.onError(4, "Error: Failed to get ble handler")
        } else {
            scanner = bluetoothLeScanner
            val scanSettings: ScanSettings
            // Match settings need API 23 (M); older versions get only the scan mode and immediate
            // reporting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setReportDelay(0L)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .build()
            } else {
                scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L)
                    .build()
            }
            // An empty list means an unfiltered scan, which is what callers get when serviceUuids
            // is empty.
            var filters: MutableList<ScanFilter> = ArrayList()
            AppLogger.log("Before permission in ble")
            // With permissions missing, the request is sent and this call ends without scanning,
            // leaving scanning false.
            if (!BlePermissions.hasPermissions(activity, this)) {
                BlePermissions.requestPermissions(activity)
            } else {
                if (serviceUuids.isNotEmpty()) {
                    filters = ArrayList()
                    for (uuid in serviceUuids) {
                        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid)).build()
                        filters.add(filter)
                    }
                }
                scanning = true
                scanner?.startScan(filters, scanSettings, callback)
            }
        }
    }

    fun initScan(activity: Activity, serviceUuids: List<UUID>, streamInterface: BleStreamInterface) {
        AppLogger.log("Start scan in ble, $serviceUuids")
        this.serviceUuids = serviceUuids
        this.streamInterface = streamInterface

        //Get bluetooth adapter, this is the phone's physical Bluetooth chip
        val bluetoothAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetoothAdapter == null) {
            streamInterface.onError(
                2,
                "Error: failed to get bluetooth adapter"
            )
        } else {
            if (!bluetoothAdapter.isEnabled) {
                // A true result only means the request was accepted; the adapter is not on yet,
                // hence the receiver below.
                if (!bluetoothAdapter.enable()) {
                    streamInterface.onError(
                        3,
                        "Error: failed to turn on bluetooth when it was disabled"
                    )
                } else {
                    //Bluetooth was turned on, start scan after it has turned on
                    stateReceiver?.let { activity.unregisterReceiver(it) }
                    // Any waiter left from an earlier initScan was unregistered just above, so
                    // repeated calls never stack receivers; this one starts the scan on the first
                    // STATE_ON, then unregisters itself and clears the field so stopScan won't
                    // unregister it again.
                    stateReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                                val btState =
                                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                                if (btState == BluetoothAdapter.STATE_ON) {
                                    startScan(activity, bluetoothAdapter)
                                    context.unregisterReceiver(this)
                                    stateReceiver = null
                                }
                            }
                        }
                    }
                    activity.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                }
            } else {
                //Bluetooth is already on
                startScan(activity, bluetoothAdapter)
            }
        }
    }

    fun stopScan() {
        // Dropping the waiting receiver first stops a later Bluetooth turn-on from starting a scan
        // after stop.
        stateReceiver?.let { activity.unregisterReceiver(it) }
        stateReceiver = null
        if (scanning) {
            scanning = false
            scanner?.stopScan(callback)
        }
    }
}
