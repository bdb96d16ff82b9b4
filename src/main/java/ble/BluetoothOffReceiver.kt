/*
 * First stage of a reset that began with Bluetooth enabled: it waits for STATE_OFF, turns the
 * adapter back on and hands over to BluetoothReenableReceiver, which reports to the listener.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.sony.advagym_support.AppLogger

class BluetoothOffReceiver(private val context: Context, private val adapter: BluetoothAdapter, private val resetListener: BleController.ResetListener?) : BleController.StateChangeReceiver()
{
    override fun onStateOff() {
        // Unregistering on the first OFF makes the handover happen once.
        context.unregisterReceiver(this)
        if(!adapter.isEnabled)
        {
            AppLogger.log("Ble is off turn it on")
            adapter.enable()
            context.registerReceiver(BluetoothReenableReceiver(context, adapter, resetListener), BleController.stateChangedFilter)
        }
        else
        {
            resetListener?.onBluetoothOff()
        }
    }

    override fun onStateOn() {
        //Do nothing
    }

}
