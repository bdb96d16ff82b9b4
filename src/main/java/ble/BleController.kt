/*
 * Groups Bluetooth helpers in one singleton: building a path-like query string, resetting the
 * adapter, advertising machine data and opening a web page. A reset toggles the adapter, then
 * registers a StateChangeReceiver subclass that waits for the matching state broadcast. Turning
 * off hands over to a second receiver that turns the adapter back on, and the ResetListener hears
 * the end result. Advertising picks one of two payload layouts from the machine id length and
 * reports the start result through AdvertiseStatusCallback.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import com.sony.advagym_support.AppLogger
import java.nio.ByteBuffer
import java.util.UUID

object BleController {

    /**
     * The reset receivers call one of these when the state they wait for arrives.
     */
    interface ResetListener
    {
        fun onBluetoothOn()
        fun onBluetoothOff()
    }
    /**
     * Appends each entry as key, a slash, its values joined by plus signs and a trailing question
     * mark, in map iteration order; e.g. {a=[x, y], b=[z]} gives "a/x+y?b/z?", and an empty map
     * gives an empty string.
     */
    fun buildQueryString(dataMap: Map<String,List<String>>): String {
        var query = ""
        for ((key, value) in dataMap)
        {
            query+= key
            query+= "/"+ value.joinToString(separator="+")
            query+="?"
        }
        return query
    }

    var resetInProgress = false

    /**
     * Turns ACTION_STATE_CHANGED broadcasts into onStateOn or onStateOff; intermediate states,
     * other actions and a missing state extra (read as ERROR) are ignored, so subclasses only see
     * the two settled states.
     */
    abstract class StateChangeReceiver : BroadcastReceiver() {
        abstract fun onStateOn()
        abstract fun onStateOff()
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> this.onStateOn()
                    BluetoothAdapter.STATE_OFF -> this.onStateOff()
                    else -> {}
                }
            }
        }
    }

    val stateChangedFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

    private fun getAdapter(context: Context): BluetoothAdapter? {
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    fun resetBluetooth(context: Context, bleResetListener: ResetListener){
        AppLogger.log("reseting bluetooth")
        val adapter = getAdapter(context) ?: return
        // The current state decides the path: an enabled adapter is disabled first and later
        // re-enabled through BluetoothOffReceiver, while a disabled one is only enabled and
        // BluetoothOnReceiver reports the outcome.
        val broadcastReceiver: StateChangeReceiver = if(adapter.isEnabled) {
            AppLogger.log("Ble is on turn it off")
            adapter.disable()
            BluetoothOffReceiver(context, adapter, bleResetListener)
        }
        else
        {
            AppLogger.log("Ble is off turn it on")
            adapter.enable()
            BluetoothOnReceiver(context, adapter, bleResetListener)
        }
        // The state change arrives later as a broadcast, and each receiver unregisters itself once
        // its awaited state shows up.
        context.registerReceiver(broadcastReceiver, stateChangedFilter)
    }

    fun advertise(context: Context, data: List<String>) {
        val adapter = getAdapter(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter != null) {

            // Check whether the device supports BLE advertisement
            if (adapter.isMultipleAdvertisementSupported())
            {
                // If the device supports advertisement, create an advertiser object
                if (data.size != 3) {
                    AppLogger.log("wrong data size")
                    return
                }
                val uuid = data[2]
                val machineId = data[0]
                val mAdvertiser = adapter.bluetoothLeAdvertiser
                val callback = AdvertiseStatusCallback(adapter)


                // The machine id length picks the payload: two characters go into the adapter
                // name, four are packed into manufacturer data, and any other length is only
                // logged.
                when(machineId.length)
                {
                    2->
                    {
                        // E.g. machine id "AB" and UUID text "u1" give "AB2u1"; setting
                        // adapter.name renames the local Bluetooth device itself, not only this
                        // advertisement.
                        val bleName = machineId + "2" + uuid
                        AppLogger.log("old solution ble name $bleName")

                        val advertiseDataBuilder = AdvertiseData.Builder()
                        adapter.name = bleName
                        advertiseDataBuilder.setIncludeDeviceName(true)

                        val advertiseSettings: AdvertiseSettings = AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setTimeout(5000)
                            .setConnectable(true)
                            .build()


                        mAdvertiser.startAdvertising(advertiseSettings, advertiseDataBuilder.build(), callback);
                    }
                    4->
                    {
                        val uuidParsed = UUID.fromString(uuid)
                        // The 20-byte payload is the UUID's 16 bytes in big-endian order, then the
                        // machine id as two bytes, then 0x00 and 0x02; e.g. machine id "1A2B" adds
                        // bytes 0x1A and 0x2B.
                        val byteBuffer = ByteBuffer.wrap(ByteArray(20))
                        byteBuffer.putLong(uuidParsed.mostSignificantBits)
                        byteBuffer.putLong(uuidParsed.leastSignificantBits)
                        // Each half of the id is parsed as hex, so non-hex characters throw
                        // NumberFormatException; values above 0x7F become negative bytes but keep
                        // their bit pattern.
                        byteBuffer.put(machineId.substring(0,2).toInt(16).toByte())
                        byteBuffer.put(machineId.substring(2).toInt(16).toByte())
                        byteBuffer.put(byteArrayOf(0x00,0x02))
                        val advertiseBytes = byteBuffer.array()

                        // Unlike the two-character case, this advertisement is not connectable and
                        // uses high transmit power; the device name goes in the scan response.
                        val settings = AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setConnectable(false)
                            .setTimeout(5000)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                            .build()

                        val advertiseScanData: AdvertiseData = AdvertiseData.Builder()
                            .setIncludeTxPowerLevel(false)
                            .setIncludeDeviceName(true)
                            .build()

                        val advertiseData = AdvertiseData.Builder()
                            .addManufacturerData(0x07C4, advertiseBytes) // - HEX: 07C4
                            .build()

                        AppLogger.log("advertising: "+ advertiseBytes +" lenght "+  advertiseBytes.size +"}")

                        mAdvertiser.startAdvertising(settings, advertiseData, advertiseScanData, callback)
                    }
                    else->
                    {
                        AppLogger.log("Unknown machine if or a matrix machine ${machineId.length}")
                    }
                }


            }
        }
    }
    /**
     * If no app handles the intent, the ActivityNotFoundException from startActivity reaches the
     * caller.
     */
    fun openAppWebsite(context: Context) {
        // The website address that you want to open
        val url = "https://service.example/app"

        // The intent object with ACTION_VIEW action
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        context.startActivity(intent)
    }
}
