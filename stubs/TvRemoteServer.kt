// A stand-in for an Android TV's remote service (protocol v2), listening on 127.0.0.1: TLS with its own
// certificate; pairing on port + 1 shows (prints) a six-character code derived from both certificates;
// the remote port then accepts only paired phones, runs the configure / set active handshake, pings, and
// records the keys, IME text and app links it receives so a test (or a person) can read them back.
package com.obleria.stubs

import com.obleria.network.ProtoIn
import com.obleria.network.ProtoOut
import com.obleria.network.TlsIdentity
import com.obleria.network.fingerprint
import com.obleria.network.proto
import com.obleria.network.readFrame
import com.obleria.network.writeFrame
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class TvRemoteServer(
    val name: String = "Stand-in TV",
    /** Feature bits the TV offers in its configure message (ping 1, key 2, IME 4, power 32, volume 64, app link 512). */
    @Volatile var features: Int = 1 or 2 or 4 or 32 or 64 or 512,
    private val pingIntervalMs: Long = 5_000,
) {
    val keys = CopyOnWriteArrayList<Int>()
    val texts = CopyOnWriteArrayList<String>()
    val appLinks = CopyOnWriteArrayList<String>()
    @Volatile var pairingCode: String? = null
        private set
    val port: Int get() = remote.localPort
    val pairingPort: Int get() = pairing.localPort
    /** Remote channels open now. */
    val connections: Int get() = links.size

    /** Whether a text field is focused on the TV; a change is told to connected phones at once. */
    @Volatile var imeFocused = false
        set(value) {
            field = value
            if (value) fieldCounter++
            links.forEach { runCatching { it.sendIme() } }
        }

    private val identity = TlsIdentity.generate(name)
    private val paired = ConcurrentHashMap.newKeySet<String>()
    private val links = CopyOnWriteArrayList<Link>()
    private val threads = Executors.newCachedThreadPool { Thread(it, "tv-remote-stand-in").apply { isDaemon = true } }
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "tv-remote-ping").apply { isDaemon = true } }
    private val random = SecureRandom()
    private lateinit var remote: SSLServerSocket
    private lateinit var pairing: SSLServerSocket
    private val imeCounter = 7
    @Volatile private var fieldCounter = 1

    /** Listens on [port] and [port] + 1, or on a free pair of ports when [port] is 0. */
    fun start(port: Int = 0): TvRemoteServer {
        val trustAnyPhone = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
        }
        val factory = identity.sslContext(trustAnyPhone).serverSocketFactory
        val loopback = InetAddress.getLoopbackAddress()
        fun listen(at: Int) = (factory.createServerSocket(at, 50, loopback) as SSLServerSocket).apply { needClientAuth = true }
        // The pairing port must be the remote port + 1: retry until a free pair turns up.
        for (attempt in 1..50) {
            // With port 0 this stub binds any free loopback port and puts pairing on the next one,
            // unlike a real Android TV, whose remote service listens on the network at 6466 with
            // pairing on 6467.
            remote = listen(port)
            val next = runCatching { listen(remote.localPort + 1) }
            if (next.isSuccess) {
                pairing = next.getOrThrow()
                break
            }
            remote.close()
            if (port != 0 || attempt == 50) throw next.exceptionOrNull()!!
        }
        accept(pairing, ::pair)
        accept(remote) { Link(it).run() }
        pinger.scheduleWithFixedDelay({ links.forEach { it.ping() } }, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS)
        return this
    }

    fun stop() {
        runCatching { remote.close() }
        runCatching { pairing.close() }
        links.forEach { runCatching { it.socket.close() } }
        pinger.shutdownNow()
        threads.shutdownNow()
    }

    private fun accept(server: SSLServerSocket, serve: (SSLSocket) -> Unit) = threads.execute {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: continue
            threads.execute {
                socket.use { runCatching { it.startHandshake(); serve(it) } }
            }
        }
    }

    private fun pair(socket: SSLSocket) {
        val phone = socket.session.peerCertificates.first() as X509Certificate
        val input = BufferedInputStream(socket.inputStream)
        val output = BufferedOutputStream(socket.outputStream)
        fun reply(status: Int, field: Int? = null, body: ProtoOut = ProtoOut()) =
            output.writeFrame(proto { int(1, 2); int(2, status); if (field != null) message(field, body) })
        var secret: ByteArray? = null
        while (true) {
            val message = input.readFrame() ?: return
            if (message.int(2) != 200L) return
            when {
                message.has(10) -> reply(200, 11, proto { string(1, name) })
                message.has(20) -> reply(200, 20, proto { message(1, proto { int(1, 3); int(2, 6) }); int(3, 1) })
                message.has(30) -> {
                    val configuration = message.message(30)!!
                    val encoding = configuration.message(1)
                    if (encoding?.int(1) != 3L || encoding.int(2) != 6L || configuration.int(2) != 1L) return reply(401)
                    val nonce = ByteArray(2).also(random::nextBytes)
                    val hash = secretFor(phone, nonce)
                    secret = hash
                    // This stub prints the code and keeps it in pairingCode for tests to read,
                    // where a real TV shows it on its screen.
                    pairingCode = "%02X%02X%02X".format(hash[0], nonce[0], nonce[1]).also { println("$name pairing code: $it") }
                    reply(200, 31)
                }
                message.has(40) -> {
                    val expected = secret
                    if (expected == null || message.message(40)?.bytes(1)?.contentEquals(expected) != true) return reply(402)
                    paired += phone.fingerprint()
                    return reply(200, 41, proto { bytes(1, expected) })
                }
                else -> return reply(400)
            }
        }
    }

    /** SHA-256 over the phone's modulus and exponent, then the TV's, then the nonce (each number unsigned, big-endian). */
    private fun secretFor(phone: X509Certificate, nonce: ByteArray): ByteArray {
        fun BigInteger.unsigned() = toByteArray().let { if (it[0] == 0.toByte() && it.size > 1) it.copyOfRange(1, it.size) else it }
        val digest = MessageDigest.getInstance("SHA-256")
        for (key in listOf(phone.publicKey, identity.certificate.publicKey).map { it as RSAPublicKey }) {
            digest.update(key.modulus.unsigned())
            digest.update(key.publicExponent.unsigned())
        }
        return digest.digest(nonce)
    }

    /** One phone on the remote port. */
    private inner class Link(val socket: SSLSocket) {
        private val output = BufferedOutputStream(socket.outputStream)
        private var active = 0
        @Volatile private var unanswered = 0
        private var pings = 0

        fun send(message: ProtoOut) = synchronized(output) { output.writeFrame(message) }

        fun sendIme() = send(if (imeFocused) proto { message(21, proto { int(1, imeCounter); int(2, fieldCounter) }) } else proto { message(22) })

        fun ping() {
            // The TV drops a phone that left three pings unanswered.
            if (unanswered >= 3) runCatching { socket.close() }
            else runCatching { unanswered++; pings++; send(proto { message(8, proto { int(1, pings); int(2, pings) }) }) }
        }

        fun run() {
            if (socket.session.peerCertificates.first().let { (it as X509Certificate).fingerprint() } !in paired) return
            val input = BufferedInputStream(socket.inputStream)
            val info = proto { string(1, "Stand-in"); string(2, "ObleRia stubs"); int(3, 1); string(4, "1"); string(5, "com.obleria.stubs"); string(6, "1.0") }
            send(proto { message(1, proto { int(1, features); message(2, info) }) })
            input.readFrame()?.message(1) ?: return
            send(proto { message(2) })
            active = (input.readFrame()?.message(2) ?: return).int(1).toInt() and features
            if (imeFocused) sendIme()
            send(proto { message(40, proto { int(1, 1) }) })
            links += this
            try {
                while (true) receive(input.readFrame() ?: return)
            } finally {
                links -= this
            }
        }

        private fun receive(message: ProtoIn) {
            if (message.has(9)) unanswered = 0
            // This stub only records and prints the keys, text and app links it accepts, where a
            // real TV acts on them.
            message.message(10)?.takeIf { active and 2 != 0 }?.let { keys += it.int(1).toInt().also { key -> println("$name key $key") } }
            message.message(21)?.takeIf { active and 4 != 0 && imeFocused && it.int(1) == imeCounter.toLong() && it.int(2) == fieldCounter.toLong() }
                ?.message(3)?.message(2)?.string(3)?.let { texts += it.also { text -> println("$name text \"$text\"") } }
            message.message(90)?.takeIf { active and 512 != 0 }?.string(1)?.let { appLinks += it.also { link -> println("$name app link $link") } }
        }
    }
}
