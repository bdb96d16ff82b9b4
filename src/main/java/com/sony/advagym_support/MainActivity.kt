/*
 * Flutter activity that wires two channels when the engine is configured. The event channel
 * streams scans through BleStreamHandler, and the method channel dispatches named calls to
 * BleController. Arguments arrive untyped and are cast to the shape each call expects. The
 * activity also forwards the system's permission answer to BlePermissions, which the scan tests
 * depend on to start scanning after a grant.
 */
package com.sony.advagym_support

import ble.BleController
import ble.BlePermissions
import ble.BleScanner
import ble.BleStreamHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val streamHandler = BleStreamHandler()
        // The handler is attached before it is registered, so any listen from Dart finds the
        // activity and scanner already set.
        streamHandler.attach(this, BleScanner(this))
        EventChannel(messenger, SCAN_CHANNEL).setStreamHandler(streamHandler)

        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "advertise" -> {
                    @Suppress("UNCHECKED_CAST")
                    BleController.advertise(this, call.arguments as List<String>)
                    // This replies null as soon as advertise returns, whatever advertise did with
                    // the arguments.
                    result.success(null)
                }
                "resetBluetooth" -> BleController.resetBluetooth(this, object : BleController.ResetListener {
                    override fun onBluetoothOn() = result.success(true)
                    override fun onBluetoothOff() = result.success(false)
                })
                "buildQueryString" -> {
                    @Suppress("UNCHECKED_CAST")
                    result.success(BleController.buildQueryString(call.arguments as Map<String, List<String>>))
                }
                "openAppWebsite" -> {
                    BleController.openAppWebsite(this)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code and permission names are not passed on, so every permission answer
        // reaches BlePermissions, which looks only at the grant results.
        BlePermissions.onRequestPermissionsResult(grantResults)
    }

    companion object {
        /**
         * These names are the keys Host uses to find the registered handlers, so changing them
         * also changes what the Dart side must open.
         */
        const val SCAN_CHANNEL = "ble/scan"
        const val METHOD_CHANNEL = "ble/methods"
    }
}
