/*
 * Test helper that builds MainActivity under Robolectric, finds the handlers it registered in the
 * messenger, and invokes them as Dart would, recording every reply. System events are injected
 * through shadows: permission answers, adapter state broadcasts and advertisements handed to
 * running scans. Each injection that can post work idles the main looper, so callbacks have run
 * before the caller asserts. AdvertiserShadow makes the advertised data readable for the
 * startAdvertising overload that takes a scan response.
 */
package com.sony.advagym_support

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Plays the Dart side over MainActivity's channels, and the phone's system around it. */
class Host {
    /**
     * setup drives the activity through create, start and resume, so configureFlutterEngine has
     * registered both channels before the next lines look them up.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val adapter: BluetoothAdapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The handlers are looked up in the messenger's map at construction, so a channel that was
     * never registered fails the cast there.
     */
    private val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    private val scanHandler = handlers[MainActivity.SCAN_CHANNEL] as EventChannel.StreamHandler

    /** Every event the Dart side got on the scan channel; an error as "error CODE". */
    val events = ArrayList<Any?>()

    /**
     * Replies are recorded in arrival order, with errors kept as text, so a test compares a single
     * list.
     */
    fun listen() = scanHandler.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorCode") }
    })

    fun cancel() = scanHandler.onCancel(null)

    /** Every answer the call got, at once or after the system's broadcasts. */
    fun call(method: String, arguments: Any? = null): List<Any?> {
        // The Result fills this list, possibly after call returns. A deferred reply such as
        // resetBluetooth's lands here when a later broadcastState runs.
        val answers = ArrayList<Any?>()
        (handlers[MainActivity.METHOD_CHANNEL] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add("error $errorCode") }
            override fun notImplemented() { answers.add("notImplemented") }
        })
        // Runs anything the handler posted to the main thread before the answers are returned.
        shadowOf(Looper.getMainLooper()).idle()
        return answers
    }

    fun answerPermissions(granted: Boolean) {
        // This reuses the names from the last request, so one must have been made, and every entry
        // gets the same result.
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // The permissions are granted in the shadow first, so later checkSelfPermission calls see
        // them. A denial leaves the shadow unchanged.
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // 1 matches BlePermissions' request code, though MainActivity does not pass it on.
        activity.onRequestPermissionsResult(1, permissions, IntArray(permissions.size) { result })
    }

    fun broadcastState(state: Int) {
        // Only the extra carries the state, and the adapter's actual state is set separately by
        // the tests. The looper is idled so receivers run now.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A scan counts as running while the shadow scanner holds at least one callback, and as not
     * running when there is no scanner.
     */
    fun scanning() = adapter.bluetoothLeScanner?.let { shadowOf(it).scanCallbacks.isNotEmpty() } ?: false

    /** Hands one advertisement, raw bytes in hex, to every running scan. */
    fun deliver(hex: String) {
        val result = scanResult(hex)
        // The callback list is copied, so a callback that stops the scan cannot change the list
        // during the loop.
        for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    fun scanResult(hex: String): ScanResult {
        // Two hex digits make one byte, so "0A1F" gives 0x0A and 0x1F. An odd trailing digit is
        // dropped by the integer division.
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // Every result gets the fixed address, an RSSI of -60 and timestamp 0.
        return ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(bytes), -60, 0L)
    }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}

/**
 * Robolectric keeps the advertised data only for the three-argument startAdvertising; this keeps
 * it for the call with a scan response too, then lets Robolectric's own path report the outcome.
 */
@Implements(BluetoothLeAdvertiser::class)
class AdvertiserShadow : ShadowBluetoothLeAdvertiser() {
    /**
     * The real advertiser, which the direct call needs to run its own method.
     */
    @RealObject private lateinit var advertiser: BluetoothLeAdvertiser

    @Implementation
    protected fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback) {
        startAdvertising(settings, data, callback)
        // @Direct skips this shadow, so this runs the framework's four-argument method instead of
        // recursing back here.
        reflector(AdvertiserReflector::class.java, advertiser).startAdvertising(settings, data, scanResponse, callback)
    }

    @ForType(BluetoothLeAdvertiser::class)
    interface AdvertiserReflector {
        @Direct
        fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback)
    }
}
