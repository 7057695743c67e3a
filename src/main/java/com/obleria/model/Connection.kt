package com.obleria.model

enum class TransportKind { WIFI, BLUETOOTH }

enum class ConnectionPhase { IDLE, PAIRING, CONNECTING, CONNECTED, RECONNECTING, PERMISSION_REQUIRED, UNSUPPORTED, ERROR }

/** What a transport reports of its link; the default is a transport that never connected. */
data class ConnectionState(
    val isConnected: Boolean = false,
    val isPairing: Boolean = false,
    val phase: ConnectionPhase = ConnectionPhase.IDLE,
    val deviceName: String? = null,
    val message: String = "Not connected",
    val error: String? = null,
    val transport: TransportKind? = null,
)

/** A TV's remote service on the local network. */
data class TvDevice(val name: String, val host: String, val port: Int)

enum class Support { SUPPORTED, PERMISSION_REQUIRED, UNSUPPORTED, UNTESTED, UNAVAILABLE }

data class Capability(val id: String, val title: String, val support: Support, val detail: String)
