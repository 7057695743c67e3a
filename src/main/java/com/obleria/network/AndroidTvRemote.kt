/*
 * Drives a TV's remote service over Wi-Fi: discovery through TvDiscovery, pairing on port + 1, and
 * a long-lived remote session on the port. Entry points that open a link take the link mutex. They
 * call dropLinks to close old channels and bump the generation counter, then build a Pairing or
 * Session through setUp, and discard the result if the generation moved meanwhile. A successful
 * connect starts watch, which reads the TV's messages until the socket fails. Sends run one at a
 * time on the single-thread writer, and the state and details flows are what callers observe.
 */
package com.obleria.network

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Build
import com.obleria.core.RemoteTransport
import com.obleria.model.ConnectionPhase
import com.obleria.model.ConnectionState
import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What the TV's handshake says it supports. */
data class RemoteDetails(val supportsKeys: Boolean = false, val imeReady: Boolean = false, val supportsAppLinks: Boolean = false)

/**
 * The TV's remote service, protocol v2. Both channels are TLS with this app's own client certificate (made once,
 * kept in filesDir). Pairing runs on the remote port + 1: the code the TV shows is checked against both
 * certificates, and the TV's certificate is then pinned. The remote channel on the port answers the TV's
 * configure / set active and pings, and carries key presses, IME text and app links.
 */
class AndroidTvRemote(private val context: Context, private val scope: CoroutineScope) : RemoteTransport {
    override val kind = TransportKind.WIFI
    private val _state = MutableStateFlow(ConnectionState(transport = TransportKind.WIFI))
    override val state: StateFlow<ConnectionState> = _state
    private val discovery = TvDiscovery(context.getSystemService(NsdManager::class.java))
    val discoveredDevices: StateFlow<List<TvDevice>> = discovery.devices
    val discoveryMessage: StateFlow<String?> = discovery.message
    private val _details = MutableStateFlow(RemoteDetails())
    val details: StateFlow<RemoteDetails> = _details

    /**
     * Paired TVs live here as one JSON array under PAIRED; each record has name, host, port and
     * the TV certificate's fingerprint.
     */
    private val prefs = context.getSharedPreferences("tv_remote", Context.MODE_PRIVATE)
    /**
     * Resolved on first use, which reads the PKCS12 file or, on the first run, generates and saves
     * a new RSA identity.
     */
    private val identity by lazy { TlsIdentity.loadOrCreate(File(context.filesDir, "tv_remote_client.p12"), "ObleRia Remote") }
    /**
     * Serializes connect, beginPairing and completePairing so only one attempt builds links at a
     * time; disconnect does not take it, so it can interrupt an attempt.
     */
    private val link = Mutex()
    /** One ordered writer: presses go out in the order they were made. */
    private val writer = Dispatchers.IO.limitedParallelism(1)
    /**
     * Volatile because the watch coroutine, the writer dispatcher and disconnect on the caller's
     * thread all read and replace these.
     */
    @Volatile private var session: Session? = null
    @Volatile private var pairing: Pairing? = null
    /**
     * The plain socket between creation and the end of its TLS handshake, exposed so disconnect
     * can close a connect that is still in progress.
     */
    @Volatile private var opening: Socket? = null
    /**
     * Bumped by dropLinks and disconnect; each attempt keeps the value it started with and
     * compares it before publishing its link or its error.
     */
    private val generation = AtomicInteger()

    fun startDiscovery() = discovery.start()
    fun stopDiscovery() = discovery.stop()

    fun pairedDevices(): List<TvDevice> = pairedRecords().map { TvDevice(it.getString("name"), it.getString("host"), it.getInt("port")) }

    suspend fun connect(device: TvDevice): Result<Unit> = link.withLock { connectLocked(device) }

    suspend fun beginPairing(device: TvDevice): Result<Unit> = link.withLock {
        withContext(Dispatchers.IO) {
            val attempt = dropLinks()
            show(ConnectionPhase.CONNECTING, device.name, "Asking ${device.name} for a pairing code…")
            runCatching {
                // With pin = null the trust manager accepts the certificate the TV presents; that
                // certificate is what the code is checked against and what gets pinned later.
                Pairing(open(device.host, device.port + 1, pin = null), device).setUp(attempt, "Pairing was cancelled.") {
                    val ack = exchange(PAIRING_REQUEST, proto { string(1, "atvremote"); string(2, "ObleRia on ${Build.MODEL}") }, PAIRING_ACK)
                    // Asks for a hex code of CODE_LENGTH characters; the same encoding is sent
                    // both as the options and as the chosen configuration.
                    val hex = proto { int(1, ENCODING_HEX); int(2, CODE_LENGTH) }
                    exchange(OPTIONS, proto { message(1, hex); int(3, ROLE_INPUT) }, OPTIONS)
                    exchange(CONFIGURATION, proto { message(1, hex); int(2, ROLE_INPUT) }, CONFIGURATION_ACK)
                    // The TV's own name from the ack, when non-blank, replaces the discovered name
                    // and is used in messages and in the saved record.
                    ack.message(PAIRING_ACK)?.string(1)?.takeIf { it.isNotBlank() }?.let { name = it }
                }
            }.fold(
                onSuccess = {
                    pairing = it
                    _state.value = ConnectionState(isPairing = true, phase = ConnectionPhase.PAIRING, deviceName = it.name,
                        message = "Enter the code shown on ${it.name}", transport = TransportKind.WIFI)
                    Result.success(Unit)
                },
                onFailure = { fail(attempt, device, device.port + 1, it) },
            )
        }
    }

    suspend fun completePairing(code: String): Result<Unit> = link.withLock {
        val started = pairing ?: return@withLock Result.failure(IllegalStateException("Start pairing first: press Connect to show a code on the TV."))
        // Trimmed and upper-cased first, so " a1b2c3 " is accepted as A1B2C3.
        val typed = code.trim().uppercase()
        if (!typed.matches(Regex("[0-9A-F]{6}"))) {
            return@withLock Result.failure(IllegalArgumentException("Enter the six-character code shown on the TV (0–9, A–F)."))
        }
        // Example: for A1B2C3 the nonce is the bytes 0xB2, 0xC3 from the last four characters, and
        // the SHA-256 over both keys and that nonce must start with 0xA1. This catches a mistyped
        // code locally, without contacting the TV.
        val secret = pairingSecret(identity.certificate, started.serverCertificate, hexBytes(typed.substring(2)))
        if (secret[0] != typed.substring(0, 2).toInt(16).toByte()) {
            // The pairing is kept open, so the user can type the code again without asking for a
            // new one.
            _state.value = _state.value.copy(error = WRONG_CODE)
            return@withLock Result.failure(IllegalArgumentException(WRONG_CODE))
        }
        val paired = TvDevice(started.name, started.device.host, started.device.port)
        val result = withContext(Dispatchers.IO) {
            // Reads rather than bumps the generation: this continues the pairing attempt, and only
            // a disconnect meanwhile should void it.
            val attempt = generation.get()
            val sent = runCatching { started.exchange(SECRET, proto { bytes(1, secret) }, SECRET_ACK) }
            // Cleared and closed whatever the outcome, so after a rejected secret pairing has to
            // be started again.
            pairing = null
            started.close()
            sent.fold(
                onSuccess = { savePaired(paired, started.serverCertificate.fingerprint()); Result.success(Unit) },
                onFailure = { fail(attempt, started.device, started.device.port + 1, it) },
            )
        }
        // Calls connectLocked rather than connect because the lock is still held and a kotlinx
        // Mutex is not reentrant; connect would suspend forever.
        if (result.isFailure) result else connectLocked(paired)
    }

    fun disconnect() {
        // Bumping first makes any attempt still running see a newer generation, so its setUp
        // closes its link and its fail reports only "Stopped.".
        generation.incrementAndGet()
        // Sockets are collected before the references are cleared, so the background thread closes
        // every link that was open, including a half-open one.
        val links = listOfNotNull(session?.socket, pairing?.socket, opening)
        session = null
        pairing = null
        _details.value = RemoteDetails()
        _state.value = ConnectionState(message = "Disconnected", transport = TransportKind.WIFI)
        // Closing a TLS socket writes to the network, which the main thread may not do.
        if (links.isNotEmpty()) thread(name = "tv-remote-close") { links.forEach(::closeQuietly) }
    }

    override suspend fun press(key: RemoteKey): Result<Unit> =
        send(KEY_INJECT, { it.supportsKeys }, "The TV did not offer key input in its handshake.") {
            // DIRECTION_SHORT sends a single short press for the key's Android key code.
            proto { int(1, key.keyCode); int(2, DIRECTION_SHORT) }
        }

    override suspend fun movePointer(dx: Int, dy: Int, wheel: Int): Result<Unit> = Result.failure(UnsupportedOperationException("The TV cursor works over Bluetooth only. Connect Bluetooth in Devices."))
    /**
     * Fails with the same message as movePointer, since the Wi-Fi link has no pointer.
     */
    override suspend fun clickPointer(right: Boolean): Result<Unit> = movePointer(0, 0, 0)

    /** Types [text] into the TV's focused text field; the TV must have reported one (imeReady). */
    override suspend fun sendText(text: String): Result<Unit> {
        if (text.isEmpty()) return Result.failure(IllegalArgumentException("Type some text first."))
        return send(IME_BATCH_EDIT, { it.imeReady }, "No text field is open on the TV. Select a search or text field on the TV first.") { open ->
            val end = text.length - 1
            val edit = proto { int(1, 1); message(2, proto { int(1, end); int(2, end); string(3, text) }) }
            // Echoes the IME and field counters last received from the TV in Session.handle; they
            // stay 0 until the TV sends any.
            proto { int(1, open.imeCounter); int(2, open.fieldCounter); message(3, edit) }
        }
    }

    override suspend fun launchApp(uri: String): Result<Unit> =
        send(APP_LINK_LAUNCH, { it.supportsAppLinks }, "The TV did not offer app links in its handshake.") { proto { string(1, uri) } }

    /**
     * Checks the current session and its offered features before switching threads. The writer
     * then sends frames strictly one after another, and any write failure tears the session down
     * through lost.
     */
    private suspend fun send(field: Int, offered: (RemoteDetails) -> Boolean, refusal: String, body: (Session) -> ProtoOut): Result<Unit> {
        val open = session ?: return Result.failure(IllegalStateException(NOT_CONNECTED))
        if (!offered(open.details())) return Result.failure(UnsupportedOperationException(refusal))
        return withContext(writer) {
            // The body is built on the writer thread, so the counters read in sendText are the
            // ones current when the message is actually sent.
            runCatching { open.send(proto { message(field, body(open)) }) }.onFailure { lost(open, it) }
        }
    }

    private suspend fun connectLocked(device: TvDevice): Result<Unit> = withContext(Dispatchers.IO) {
        val attempt = dropLinks()
        // A pinned record matches only on the same host and port; a TV whose address changed is
        // treated as unpaired and gets no certificate check.
        val pinned = pairedRecords().firstOrNull { it.getString("host") == device.host && it.getInt("port") == device.port }
        // The name saved at pairing wins over the discovered one.
        val name = pinned?.getString("name") ?: device.name
        show(ConnectionPhase.CONNECTING, name, "Connecting to $name…")
        runCatching {
            Session(open(device.host, device.port, pinned?.getString("certificate")), TvDevice(name, device.host, device.port))
                .setUp(attempt, "Connecting was cancelled.") { handshake() }
        }.fold(
            onSuccess = {
                session = it
                _details.value = it.details()
                _state.value = ConnectionState(isConnected = true, phase = ConnectionPhase.CONNECTED, deviceName = name,
                    message = "Connected to $name", transport = TransportKind.WIFI)
                watch(it)
                Result.success(Unit)
            },
            onFailure = { fail(attempt, device, device.port, it) },
        )
    }

    /** Runs [steps] on a just-opened link; closes it when they fail or a newer attempt started meanwhile. */
    private inline fun <T : Closeable> T.setUp(attempt: Int, cancelled: String, steps: T.() -> Unit): T {
        try {
            steps()
        } catch (error: Exception) {
            close()
            throw error
        }
        // Checked after the steps: if a disconnect or a newer attempt ran meanwhile, this link is
        // closed and the thrown error later maps to "Stopped." in fail.
        if (attempt != generation.get()) {
            close()
            throw IOException(cancelled)
        }
        return this
    }

    /** Closes the current channel and pairing; returns the attempt number that later results are checked against. */
    private fun dropLinks(): Int {
        // Does not touch the state flow or the opening socket; callers set the next state with
        // show.
        listOfNotNull(session?.socket, pairing?.socket).forEach(::closeQuietly)
        session = null
        pairing = null
        _details.value = RemoteDetails()
        return generation.incrementAndGet()
    }

    private fun show(phase: ConnectionPhase, name: String, message: String) {
        _state.value = ConnectionState(phase = phase, deviceName = name, message = message, transport = TransportKind.WIFI)
    }

    private fun fail(attempt: Int, device: TvDevice, port: Int, error: Throwable): Result<Unit> {
        // A disconnect() meanwhile already set the state; the attempt then only reports that it stopped.
        if (attempt != generation.get()) return Result.failure(IOException("Stopped."))
        // The text is both the state's message and its error, and the returned IOException keeps
        // the original cause.
        val text = explain(error, device, port)
        _state.value = ConnectionState(phase = ConnectionPhase.ERROR, deviceName = device.name, message = text, error = text, transport = TransportKind.WIFI)
        return Result.failure(IOException(text, error))
    }

    private fun explain(error: Throwable, device: TvDevice, port: Int): String {
        val chain = generateSequence(error) { it.cause }.toList()
        // Order matters: a pin mismatch raised inside the TLS handshake arrives as an SSLException
        // whose cause chain holds ChangedCertificate, so it is tested before the SSLException
        // case. TvProtocolError is checked only on the top error, so its own text is shown
        // unchanged.
        return when {
            chain.any { it is ChangedCertificate } -> "${device.name} shows another certificate than when it was paired. Pair it again."
            error is TvProtocolError -> error.message.orEmpty()
            chain.any { it is SocketTimeoutException } -> "${device.host}:$port did not answer. Check that the TV is on and on this Wi-Fi."
            chain.any { it is ConnectException || it is NoRouteToHostException } -> "Could not reach ${device.host}:$port. Check the IP address and port."
            chain.any { it is UnknownHostException } -> "Unknown TV address ${device.host}."
            chain.any { it is SSLException } -> "${device.name} refused the secure connection. Pair this phone again."
            else -> "Wi-Fi remote failed: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun watch(open: Session) = scope.launch(Dispatchers.IO) {
        try {
            // Widens the read timeout from the 5 s reply timeout to the idle timeout; a timeout,
            // like any other exception, ends the loop and goes to lost.
            open.socket.soTimeout = IDLE_TIMEOUT_MS
            while (true) {
                open.handle(open.read())
                // Only the current session may update details, so a replaced session's last
                // messages do not show.
                if (session === open) _details.value = open.details()
            }
        } catch (error: Exception) {
            lost(open, error)
        }
    }

    private fun lost(open: Session, reason: Throwable) {
        // A session already replaced or disconnected is ignored, so a late failure from the watch
        // loop or the writer cannot overwrite newer state.
        if (session !== open) return
        session = null
        closeQuietly(open.socket)
        _details.value = RemoteDetails()
        val text = "Connection to ${open.device.name} was lost. ${explain(reason, open.device, open.device.port)}"
        _state.value = ConnectionState(phase = ConnectionPhase.ERROR, deviceName = open.device.name, message = text, error = text, transport = TransportKind.WIFI)
    }

    /** A TLS connection presenting this app's certificate; the TV's is checked against [pin] when it was paired. */
    private fun open(host: String, port: Int, pin: String?): SSLSocket {
        val trust = object : X509TrustManager {
            // Rejects any client certificate, since this end only ever acts as the TLS client.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Only the leaf certificate is compared, by fingerprint; an unpaired connect (pin
                // null) checks nothing here.
                if (pin != null && chain.firstOrNull()?.fingerprint() != pin) throw ChangedCertificate()
            }
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
        }
        val raw = Socket()
        opening = raw
        try {
            raw.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            // The reply timeout covers the TLS handshake and every read until watch widens it.
            raw.soTimeout = REPLY_TIMEOUT_MS
            // The last argument true makes closing the TLS socket also close the raw socket.
            return (identity.sslContext(trust).socketFactory.createSocket(raw, host, port, true) as SSLSocket).apply { startHandshake() }
        } catch (error: Exception) {
            closeQuietly(raw)
            throw error
        } finally {
            // Cleared whether the handshake succeeded or failed; after this, disconnect reaches
            // the link only through session or pairing.
            opening = null
        }
    }

    private fun pairedRecords(): List<JSONObject> {
        // Unreadable stored JSON is treated as no paired TVs, and entries that are not objects are
        // skipped.
        val list = runCatching { JSONArray(prefs.getString(PAIRED, "[]")) }.getOrElse { JSONArray() }
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
    }

    private fun savePaired(device: TvDevice, certificate: String) {
        // At most one record per host and port: re-pairing replaces the old record and its
        // certificate.
        val others = pairedRecords().filterNot { it.getString("host") == device.host && it.getInt("port") == device.port }
        val record = JSONObject().put("name", device.name).put("host", device.host).put("port", device.port).put("certificate", certificate)
        prefs.edit().putString(PAIRED, JSONArray(others + record).toString()).apply()
    }

    /** The pairing channel, kept open between the code request and the secret. */
    private class Pairing(val socket: SSLSocket, val device: TvDevice) : Closeable {
        var name = device.name
        /**
         * Taken once from the TLS session opened by open, so the secret is computed against the
         * certificate the TV actually presented.
         */
        val serverCertificate = socket.session.peerCertificates.first() as X509Certificate
        private val input = BufferedInputStream(socket.inputStream)
        private val output = BufferedOutputStream(socket.outputStream)

        /** Sends [body] as [field] of an outer message and returns the reply, which must hold [expected]. */
        fun exchange(field: Int, body: ProtoOut, expected: Int): ProtoIn {
            // Every pairing message carries protocol version 2 and status 200 beside its one
            // payload field.
            output.writeFrame(proto { int(VERSION, PROTOCOL_VERSION); int(STATUS, STATUS_OK); message(field, body) })
            val reply = input.readFrame() ?: throw TvProtocolError("$name closed the pairing connection. Start pairing again.")
            // The status is checked before the payload; a 402 after the secret means the TV
            // rejected the code even though the local check byte matched.
            when (reply.int(STATUS).toInt()) {
                STATUS_OK -> {}
                STATUS_BAD_SECRET -> throw TvProtocolError("$name rejected the code. Start pairing again.")
                STATUS_BAD_CONFIGURATION -> throw TvProtocolError("$name refused the pairing options.")
                else -> throw TvProtocolError("$name reported pairing error ${reply.int(STATUS)}.")
            }
            // A reply with status 200 but without the expected field still fails, so steps never
            // continue out of order.
            if (!reply.has(expected)) throw TvProtocolError("$name answered pairing unexpectedly.")
            return reply
        }

        override fun close() = closeQuietly(socket)
    }

    /** The remote channel: answers the TV and keeps what its handshake and IME messages said. */
    private class Session(val socket: SSLSocket, val device: TvDevice) : Closeable {
        private val input = BufferedInputStream(socket.inputStream)
        private val output = BufferedOutputStream(socket.outputStream)
        /**
         * The intersection of the TV's offered bits and OUR_FEATURES, set when the TV sends
         * configure.
         */
        @Volatile var features = 0
        @Volatile var imeCounter = 0L
        @Volatile var fieldCounter = 0L
        /**
         * Set by an IME edit or show request and cleared by a show request without a field;
         * sendText refuses while it is false.
         */
        @Volatile private var fieldFocused = false

        fun details() = RemoteDetails(
            supportsKeys = features and KEY != 0,
            imeReady = features and IME != 0 && fieldFocused,
            supportsAppLinks = features and APP_LINK != 0,
        )

        /**
         * Locked on the stream because the watch loop answers pings while the writer sends
         * presses; the lock keeps frames from interleaving.
         */
        fun send(message: ProtoOut) = synchronized(output) { output.writeFrame(message) }

        fun read(): ProtoIn = input.readFrame() ?: throw TvProtocolError("${device.name} closed the connection.")

        /** Answers the TV until it says the remote has started. */
        fun handshake() {
            // The deadline is checked only after each message; a TV that goes silent is caught
            // instead by the 5 s read timeout.
            val deadline = System.nanoTime() + HANDSHAKE_MS * 1_000_000
            while (!handle(read())) {
                if (System.nanoTime() > deadline) throw TvProtocolError("${device.name} did not finish the remote handshake.")
            }
        }

        /** Handles one message from the TV; true when it is the remote start. */
        fun handle(message: ProtoIn): Boolean {
            // One message may carry several fields; each known field is handled on its own, in
            // this order.
            message.message(CONFIGURE)?.let { tv ->
                features = tv.int(1).toInt() and OUR_FEATURES
                val info = proto { string(1, Build.MODEL); string(2, Build.MANUFACTURER); int(3, 1); string(4, "1"); string(5, "com.obleria.phone"); string(6, "1.0") }
                send(proto { message(CONFIGURE, proto { int(1, features); message(2, info) }) })
            }
            // Set active is answered with the agreed feature bits.
            if (message.has(SET_ACTIVE)) send(proto { message(SET_ACTIVE, proto { int(1, features) }) })
            // The ping's value in field 1 is echoed back; without these answers the TV may drop
            // the link.
            message.message(PING_REQUEST)?.let { send(proto { message(PING_RESPONSE, proto { int(1, it.int(1)) }) }) }
            message.message(IME_BATCH_EDIT)?.let {
                imeCounter = it.int(1)
                fieldCounter = it.int(2)
                fieldFocused = true
            }
            message.message(IME_SHOW_REQUEST)?.let { show ->
                val field = show.message(2)
                // A show request without field 2 means no text field is focused, so sendText
                // refuses from then on.
                fieldFocused = field != null
                if (field != null) fieldCounter = field.int(1)
            }
            // Only remote start ends the handshake loop; every other message returns false.
            return message.has(REMOTE_START)
        }

        override fun close() = closeQuietly(socket)
    }

    private class TvProtocolError(message: String) : IOException(message)
    private class ChangedCertificate : CertificateException()

    private companion object {
        const val CONNECT_TIMEOUT_MS = 4_000
        const val REPLY_TIMEOUT_MS = 5_000
        const val HANDSHAKE_MS = 10_000L
        // The TV pings every few seconds; this long without any message means the link is gone.
        const val IDLE_TIMEOUT_MS = 16_000
        /**
         * Preference key holding the JSON array of paired TVs.
         */
        const val PAIRED = "paired"
        const val NOT_CONNECTED = "The Wi-Fi remote is not connected. Connect to the TV in Settings."
        const val WRONG_CODE = "Wrong code. Check the code on the TV and type it again."

        // Pairing (outer message) fields, status values and options.
        const val VERSION = 1
        const val STATUS = 2
        const val PAIRING_REQUEST = 10
        const val PAIRING_ACK = 11
        const val OPTIONS = 20
        const val CONFIGURATION = 30
        const val CONFIGURATION_ACK = 31
        const val SECRET = 40
        const val SECRET_ACK = 41
        const val PROTOCOL_VERSION = 2
        const val STATUS_OK = 200
        const val STATUS_BAD_CONFIGURATION = 401
        const val STATUS_BAD_SECRET = 402
        const val ENCODING_HEX = 3
        const val CODE_LENGTH = 6
        const val ROLE_INPUT = 1

        // Remote message fields.
        const val CONFIGURE = 1
        const val SET_ACTIVE = 2
        const val PING_REQUEST = 8
        const val PING_RESPONSE = 9
        const val KEY_INJECT = 10
        const val IME_BATCH_EDIT = 21
        const val IME_SHOW_REQUEST = 22
        const val REMOTE_START = 40
        const val APP_LINK_LAUNCH = 90
        const val DIRECTION_SHORT = 3

        // Feature bits of configure / set active.
        const val PING = 1
        const val KEY = 2
        const val IME = 4
        const val POWER = 32
        const val VOLUME = 64
        const val APP_LINK = 512
        /**
         * Equals 615, the bits offered to the TV and masked against its offer in handle.
         */
        const val OUR_FEATURES = PING or KEY or IME or POWER or VOLUME or APP_LINK

        /**
         * Two characters per byte, for example "B2C3" gives 0xB2, 0xC3; an odd last character is
         * dropped.
         */
        fun hexBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        fun closeQuietly(closeable: Closeable?) {
            // Any exception from close is swallowed, so teardown code can close several links in a
            // row.
            runCatching { closeable?.close() }
        }
    }
}
