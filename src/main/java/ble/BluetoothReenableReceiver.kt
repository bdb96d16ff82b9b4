/*
 * Second stage of a reset that began with Bluetooth enabled, registered by BluetoothOffReceiver:
 * on the first STATE_ON it unregisters itself and reports on or off from the adapter's current
 * state.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.sony.advagym_support.AppLogger

class BluetoothReenableReceiver(private val context: Context, private val adapter: BluetoothAdapter, private val resetListener: BleController.ResetListener?) : BleController.StateChangeReceiver() {
    override fun onStateOff() {
        // Do nothing
    }

    override fun onStateOn() {
        context.unregisterReceiver(this)
        if(adapter.isEnabled)
        {
            AppLogger.log("Ble is on again")
            resetListener?.onBluetoothOn()
        }
        else
        {
            resetListener?.onBluetoothOff()
        }
    }
}
