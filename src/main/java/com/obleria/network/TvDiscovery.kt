package com.obleria.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.obleria.model.TvDevice
import java.net.Inet4Address
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Finds TVs' remote services on the local network with NsdManager and resolves each to a host and port. */
internal class TvDiscovery(private val nsd: NsdManager?) {
    val devices = MutableStateFlow<List<TvDevice>>(emptyList())
    val message = MutableStateFlow<String?>(null)
    @Volatile private var listener: NsdManager.DiscoveryListener? = null
    // ServiceInfoCallbacks (Android 14+), kept as Any so older systems never load the class.
    private val watchers = mutableListOf<Any>()
    private val direct = Executor { it.run() }

    fun start() {
        if (listener != null) return
        val manager = nsd ?: run { message.value = "This phone cannot search the network. Enter the TV's IP address."; return }
        val discovery = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (listener === this) listener = null
                message.value = "TV search could not start (error $errorCode). Enter the TV's IP address."
            }
            override fun onServiceFound(info: NsdServiceInfo) { if (listener === this) resolve(manager, info) }
            override fun onServiceLost(info: NsdServiceInfo) { if (listener === this) remove(info.serviceName) }
        }
        listener = discovery
        devices.value = emptyList()
        message.value = SEARCHING
        runCatching { manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery) }.onFailure {
            listener = null
            message.value = "TV search could not start. Enter the TV's IP address."
        }
    }

    fun stop() {
        val discovery = listener ?: return
        listener = null
        nsd?.let { manager ->
            runCatching { manager.stopServiceDiscovery(discovery) }
            if (Build.VERSION.SDK_INT >= 34) synchronized(watchers) {
                watchers.forEach { runCatching { manager.unregisterServiceInfoCallback(it as NsdManager.ServiceInfoCallback) } }
                watchers.clear()
            }
        }
        devices.value = emptyList()
        message.value = null
    }

    private fun resolve(manager: NsdManager, info: NsdServiceInfo) {
        if (Build.VERSION.SDK_INT >= 34) {
            val watcher = object : NsdManager.ServiceInfoCallback {
                override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                    message.value = "${info.serviceName} could not be resolved (error $errorCode)."
                }
                override fun onServiceUpdated(resolved: NsdServiceInfo) {
                    val address = resolved.hostAddresses.firstOrNull { it is Inet4Address } ?: resolved.hostAddresses.firstOrNull()
                    address?.hostAddress?.let { add(TvDevice(info.serviceName, it, resolved.port)) }
                }
                override fun onServiceLost() = remove(info.serviceName)
                override fun onServiceInfoCallbackUnregistered() {}
            }
            synchronized(watchers) { watchers += watcher }
            runCatching { manager.registerServiceInfoCallback(info, direct, watcher) }
        } else {
            @Suppress("DEPRECATION")
            manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    message.value = "${info.serviceName} could not be resolved (error $errorCode)."
                }
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    resolved.host?.hostAddress?.let { add(TvDevice(info.serviceName, it, resolved.port)) }
                }
            })
        }
    }

    private fun add(device: TvDevice) {
        if (listener == null) return
        devices.update { list -> list.filter { it.name != device.name } + device }
        found()
    }

    private fun remove(name: String) {
        devices.update { list -> list.filter { it.name != name } }
        found()
    }

    private fun found() {
        val count = devices.value.size
        message.value = if (count == 0) SEARCHING else "Found $count TV${if (count == 1) "" else "s"}. Tap one to fill in its address."
    }

    companion object {
        const val SERVICE_TYPE = "_androidtvremote2._tcp"
        private const val SEARCHING = "Searching for TVs on this Wi-Fi…"
    }
}
