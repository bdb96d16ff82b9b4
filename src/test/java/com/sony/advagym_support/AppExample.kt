/*
 * Runs one whole session against the real MainActivity in a fixed order: scan, advertise, reset,
 * query string, then website. Scan events are printed only after the scan is cancelled, and the
 * reset's reply only after the broadcasts it waits for. The default inputs reuse
 * MainActivityTest's values, so a plain run prints the same answers those tests expect.
 */
package com.sony.advagym_support

import android.bluetooth.BluetoothAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The run example: launches MainActivity, plays the Dart side and the phone's system once for each
 * job, and prints every answer the Dart side gets. Input comes from -Dgrant, -Drecords,
 * -Dadvertise and -Dquery.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {

    @Test
    fun run() {
        // Logcat is routed to stdout, so AppLogger lines such as a wrong data size appear among
        // the printed answers.
        ShadowLog.stream = System.out
        val host = Host()

        // The state is read before listen, because listening switches a disabled adapter on, as
        // MainActivityTest shows. Only an adapter that started off needs the STATE_ON broadcast.
        val wasOn = host.adapter.isEnabled
        host.listen()
        if (!wasOn) host.broadcastState(BluetoothAdapter.STATE_ON)
        // A request exists only when permissions were missing. answerPermissions reads the last
        // request, so it is called only if one was made.
        if (shadowOf(host.activity).lastRequestedPermission != null) {
            host.answerPermissions(System.getProperty("grant", "true").toBoolean())
        }
        // The records are comma-separated hex and empty entries are dropped, so an empty -Drecords
        // delivers nothing.
        val records = System.getProperty("records", "${MainActivityTest.SECONDARY_BEACON},02010606FFCE0F00CB11,02010606FF4C00010203")
        records.split(",").filter { it.isNotEmpty() }.forEach { host.deliver(it) }
        // Cancelling first means no later step adds scan events, so this print shows the scan's
        // complete output.
        host.cancel()
        host.events.forEach { println("scan: $it") }

        val advertise = System.getProperty("advertise", "0A1F,,00112233-4455-6677-8899-aabbccddeeff").split(",")
        host.call("advertise", advertise).forEach { println("advertise: $it") }
        // This reads the manufacturer data under the key MainActivityTest checks, and is null when
        // advertise set no data.
        val data = shadowOf(host.adapter.bluetoothLeAdvertiser).lastAdvertisingData?.manufacturerSpecificData?.get(0x07C4)
        println("advertise: adapter name ${host.adapter.name}, manufacturer data ${data?.joinToString("") { "%02X".format(it) }}")

        val reset = host.call("resetBluetooth")
        // reset is the live list the Result fills, so the answer that arrives with these
        // broadcasts is printed only after them.
        host.broadcastState(BluetoothAdapter.STATE_OFF)
        host.broadcastState(BluetoothAdapter.STATE_ON)
        reset.forEach { println("resetBluetooth: $it") }

        // The format is key=v1,v2;key2=v3, so a=1,2;b=3 becomes {a=[1, 2], b=[3]}. An entry
        // without = yields itself as both the key and the single value, and a repeated key keeps
        // its last entry.
        val query = System.getProperty("query", "a=1,2;b=3").split(";").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to it.substringAfter("=").split(",") }
        host.call("buildQueryString", query).forEach { println("buildQueryString: $it") }

        host.call("openAppWebsite").forEach { println("openAppWebsite: $it") }
        // This takes the intent openAppWebsite started from the shadow's queue.
        val intent = shadowOf(host.activity).nextStartedActivity
        println("openAppWebsite: started ${intent.action} ${intent.dataString}")
    }
}
