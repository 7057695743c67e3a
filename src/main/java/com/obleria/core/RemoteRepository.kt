package com.obleria.core

import com.obleria.model.ConnectionState
import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the Wi-Fi remote and the Bluetooth HID remote both offer. */
interface RemoteTransport {
    val kind: TransportKind
    val state: StateFlow<ConnectionState>
    suspend fun press(key: RemoteKey): Result<Unit>
    suspend fun movePointer(dx: Int, dy: Int, wheel: Int): Result<Unit>
    suspend fun clickPointer(right: Boolean): Result<Unit>
    suspend fun sendText(text: String): Result<Unit>
    suspend fun launchApp(uri: String): Result<Unit>
}

/**
 * Sends keys and text through the transport to use: the preferred one if connected, else a connected one.
 * App links go through the Wi-Fi remote and the cursor through the Bluetooth remote, whichever is preferred.
 */
class RemoteRepository(private val wifi: RemoteTransport, private val bluetooth: RemoteTransport) {
    private val _preference = MutableStateFlow(TransportKind.WIFI)
    val preference: StateFlow<TransportKind> = _preference

    fun setPreferred(kind: TransportKind) { _preference.value = kind }

    fun active(): RemoteTransport {
        val (preferred, other) = if (_preference.value == TransportKind.WIFI) wifi to bluetooth else bluetooth to wifi
        return if (!preferred.state.value.isConnected && other.state.value.isConnected) other else preferred
    }

    /** [link] when it is connected, else [active], which gives the refusal. */
    private fun carrying(link: RemoteTransport) = if (link.state.value.isConnected) link else active()

    suspend fun press(key: RemoteKey) = active().press(key)
    suspend fun movePointer(dx: Int, dy: Int, wheel: Int) = carrying(bluetooth).movePointer(dx, dy, wheel)
    suspend fun clickPointer(right: Boolean) = carrying(bluetooth).clickPointer(right)
    suspend fun sendText(text: String) = active().sendText(text)
    suspend fun launchApp(uri: String) = carrying(wifi).launchApp(uri)
}
