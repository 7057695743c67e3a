// A stand-in for the phone's Bluetooth HID stack under Robolectric (which has no BluetoothHidDevice
// shadow): it accepts the registered app, lets a host connect and records every report sent.
package com.obleria.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothProfile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BluetoothHidDevice::class)
class ShadowBluetoothHidDevice {
    private var app: Pair<Executor, BluetoothHidDevice.Callback>? = null
    private val connected = CopyOnWriteArraySet<BluetoothDevice>()
    /** Each report as "id:hex bytes", in the order sent. */
    val reports: MutableList<String> = CopyOnWriteArrayList()

    @Implementation
    fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings, inQos: BluetoothHidDeviceAppQosSettings?, outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor, callback: BluetoothHidDevice.Callback,
    ): Boolean {
        if (app != null) return false
        app = executor to callback
        executor.execute { callback.onAppStatusChanged(null, true) }
        return true
    }

    @Implementation
    fun unregisterApp(): Boolean {
        val (executor, callback) = app ?: return false
        app = null
        connected.clear()
        executor.execute { callback.onAppStatusChanged(null, false) }
        return true
    }

    /** The phone asks for a host: this host accepts. */
    @Implementation
    fun connect(device: BluetoothDevice): Boolean {
        if (app == null) return false
        hostConnects(device)
        return true
    }

    @Implementation
    fun disconnect(device: BluetoothDevice): Boolean = connected.remove(device).also { if (it) report(device, BluetoothProfile.STATE_DISCONNECTED) }

    @Implementation
    fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray): Boolean =
        (device in connected).also { if (it) reports += "$id:" + data.joinToString(" ") { b -> "%02x".format(b) } }

    /** A host (the TV) connects to the registered app. */
    fun hostConnects(device: BluetoothDevice) {
        connected += device
        report(device, BluetoothProfile.STATE_CONNECTED)
    }

    private fun report(device: BluetoothDevice, state: Int) {
        val (executor, callback) = app ?: return
        executor.execute { callback.onConnectionStateChanged(device, state) }
    }
}
