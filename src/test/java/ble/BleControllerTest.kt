/*
 * Robolectric tests that call BleController directly, bypassing the method channel. They cover
 * advertising from an argument list, resetting Bluetooth as adapter state broadcasts arrive, and
 * building a query string. Each test gets a fresh Host, and the answers list records the reset
 * listener's replies in call order, so a test checks both their values and their count.
 */
package ble

import android.bluetooth.BluetoothAdapter
import com.sony.advagym_support.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BleControllerTest {
    private val host = Host()
    private val answers = ArrayList<Boolean>()
    private val listener = object : BleController.ResetListener {
        override fun onBluetoothOn() { answers.add(true) }
        override fun onBluetoothOff() { answers.add(false) }
    }

    @Test
    fun twoCharacterIdIsAdvertisedInTheAdapterName() {
        host.adapter.enable()
        // Per the assertion, the adapter name is the first item, then a 2, then the last item, and
        // the advertisement includes that name.
        BleController.advertise(host.activity, listOf("AB", "", "xyz"))
        assertEquals("AB2xyz", host.adapter.name)
        assertTrue(shadowOf(host.adapter.bluetoothLeAdvertiser).lastAdvertisingData.includeDeviceName)
    }

    @Test
    fun wrongDataSizeOrUnknownIdAdvertisesNothing() {
        host.adapter.enable()
        // A two-item list and a three-character id are both rejected. Neither may leave
        // advertising data behind, and the wrong size is logged.
        BleController.advertise(host.activity, listOf("AB", "xyz"))
        BleController.advertise(host.activity, listOf("ABC", "", "xyz"))
        assertNull(shadowOf(host.adapter.bluetoothLeAdvertiser).lastAdvertisingData)
        assertTrue(ShadowLog.getLogsForTag("AppLogger").any { it.msg == "wrong data size" })
    }

    @Test
    fun resetFromDisabledTurnsOnAndAnswersTheStateAtStateOn() {
        // Trace: the first reset starts from off and answers true at STATE_ON. The second reset
        // also starts from off, but the adapter is still off when STATE_ON arrives, so it answers
        // false. The answer follows the adapter's real state, not the broadcast's value.
        host.adapter.disable()
        BleController.resetBluetooth(host.activity, listener)
        host.broadcastState(BluetoothAdapter.STATE_ON)
        host.adapter.disable()
        BleController.resetBluetooth(host.activity, listener)
        host.adapter.disable()
        host.broadcastState(BluetoothAdapter.STATE_ON)
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun resetWhenTheAdapterIsBackOnAtStateOffAnswersOff() {
        // The adapter is on and is re-enabled by hand before STATE_OFF arrives, so the reset gives
        // exactly one answer, false, at that broadcast.
        host.adapter.enable()
        BleController.resetBluetooth(host.activity, listener)
        host.adapter.enable()
        host.broadcastState(BluetoothAdapter.STATE_OFF)
        assertEquals(listOf(false), answers)
    }

    @Test
    fun emptyMapGivesEmptyQueryString() {
        // With no keys, the result is an empty string with no separators.
        assertEquals("", BleController.buildQueryString(emptyMap()))
    }
}
