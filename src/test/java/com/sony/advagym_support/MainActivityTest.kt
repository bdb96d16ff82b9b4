/*
 * End-to-end tests that drive MainActivity through Host, acting as Dart over both channels and as
 * the system for broadcasts and permission answers. They pin each channel contract: scan events
 * and error 5, the manufacturer data advertise sends, the deferred resetBluetooth reply, the query
 * string format and the website intent. Each test gets its own activity from a fresh Host.
 */
package com.sony.advagym_support

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()

    @Test
    fun scanSwitchesBluetoothOnAsksPermissionAndStreamsUntilCancelled() {
        // The adapter starts off, so nothing scans after STATE_ON until the permission answer
        // arrives.
        host.adapter.disable()
        host.listen()
        host.broadcastState(BluetoothAdapter.STATE_ON)
        assertFalse(host.scanning())
        host.answerPermissions(granted = true)
        assertTrue(host.scanning())

        // This record yields code 1, the address and an empty payload, all in a single event.
        host.deliver(SECONDARY_BEACON)
        assertEquals(listOf(listOf("1", Host.ADDRESS, "")), host.events)

        host.cancel()
        assertFalse(host.scanning())
    }

    @Test
    fun deniedOrCancelledPermissionSendsError5() {
        host.adapter.enable()
        host.listen()
        // A denial and an empty result array each send error 5, and no scan starts.
        host.answerPermissions(granted = false)
        host.activity.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        assertEquals(listOf("error 5", "error 5"), host.events)
        assertFalse(host.scanning())
    }

    @Test
    fun advertiseSendsTheMachineIdAsManufacturerData() {
        host.adapter.enable()
        assertEquals(listOf(null), host.call("advertise", listOf("0A1F", "", "00112233-4455-6677-8899-aabbccddeeff")))
        val data = shadowOf(host.adapter.bluetoothLeAdvertiser).lastAdvertisingData.manufacturerSpecificData[0x07C4]
        // Expected bytes: the 16 bytes of the UUID without its dashes, then the id 0A1F, then
        // 0002.
        assertEquals("00112233445566778899AABBCCDDEEFF0A1F0002", data.joinToString("") { "%02X".format(it) })
    }

    @Test
    fun resetBluetoothTurnsAnEnabledAdapterOffAndOnAgain() {
        host.adapter.enable()
        val answers = host.call("resetBluetooth")
        // The adapter goes off at once, before any broadcast arrives.
        assertFalse(host.adapter.isEnabled)
        host.broadcastState(BluetoothAdapter.STATE_OFF)
        // STATE_OFF alone gives no answer; the single reply, true, comes at STATE_ON.
        assertTrue(answers.isEmpty())
        host.broadcastState(BluetoothAdapter.STATE_ON)
        assertEquals(listOf(true), answers)
    }

    @Test
    fun buildQueryStringJoinsKeysAndValues() {
        // Worked case: a=[1,2] and b=[3] give a/1+2?b/3?, which is each key, a slash, its values
        // joined by +, then a ? after each entry.
        assertEquals(listOf("a/1+2?b/3?"), host.call("buildQueryString", mapOf("a" to listOf("1", "2"), "b" to listOf("3"))))
    }

    @Test
    fun openAppWebsiteStartsAView() {
        assertEquals(listOf(null), host.call("openAppWebsite"))
        val intent = shadowOf(host.activity).nextStartedActivity
        // The intent must be a VIEW action on the app's fixed web address.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://service.example/app", intent.dataString)
    }

    companion object {
        /**
         * Raw hex of a record that ScanRecordParser maps to code 1; AppExample also uses it as a
         * default.
         */
        const val SECONDARY_BEACON = "0201061AFF4C000215C745CAAB9D47444591DD61D42DF280C200010002C5"
    }
}
