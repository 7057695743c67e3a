// A stand-in for the TV companion app: a loopback HTTPS server with its own self-signed certificate
// (fingerprint printed) and access key, keeping the TV state the phone reads and changes.
package com.obleria.stubs

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.InputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.SocketException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves GET /v1/info, /v1/report, /v1/apps and POST /v1/command at [address], one request per
 * connection, to callers sending "Authorization: Bearer [accessKey]". Opening a settings screen or
 * launching an app moves the companion out of the [foreground], which ends access until it is back.
 */
class CompanionServer(private val deviceName: String = "Stand-in TV") : Closeable {
    val accessKey: String = BigInteger(64, SecureRandom()).toString(36)
    val fingerprint: String
    private val server: SSLServerSocket
    val address: String get() = "127.0.0.1:${server.localPort}"

    @Volatile var volume = 7
    private val maxVolume = 15
    @Volatile var fixedVolume = false
    @Volatile var overlayPermission = true
    @Volatile var activePreset = "OFF"
    @Volatile var foreground = true
    @Volatile var openedScreen: String? = null
    @Volatile var launchedApp: String? = null
    /** Settings screens this TV has, by command, and whether each can be opened. */
    val screens = linkedMapOf(
        "SETTINGS" to true, "PICTURE_SETTINGS" to true, "SOUND_SETTINGS" to true, "BLUETOOTH_SETTINGS" to true,
    )
    val apps = mutableListOf(
        "YouTube" to "com.google.android.youtube.tv",
        "Netflix" to "com.netflix.ninja",
        "Prime Video" to "com.amazon.amazonvideo.livingroom",
    )
    private val tints = setOf("WARM", "ROSE", "AMBER", "COOL")
    private val colourModes = setOf("VIVID")
    private val previews = setOf("CONTRAST")
    private val log = JSONArray()

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=$deviceName companion")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000L), name, keys.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        val certificate: X509Certificate = JcaX509CertificateConverter().getCertificate(holder)
        fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString(":") { "%02X".format(it) }
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setKeyEntry("tv", keys.private, CharArray(0), arrayOf(certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, CharArray(0)) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
        server = context.serverSocketFactory.createServerSocket(0, 8, InetAddress.getLoopbackAddress()) as SSLServerSocket
        println("CompanionServer $address fingerprint $fingerprint")
        Thread(::serve, "companion-stand-in").apply { isDaemon = true }.start()
    }

    override fun close() = server.close()

    private fun serve() {
        while (!server.isClosed) {
            val socket = try { server.accept() as SSLSocket } catch (_: SocketException) { return }
            socket.use {
                runCatching {
                    it.soTimeout = 5_000
                    val input = BufferedInputStream(it.inputStream)
                    val (status, reply) = answer(input)
                    val bytes = reply.toString().toByteArray()
                    it.outputStream.write(
                        ("HTTP/1.1 $status ${if (status < 300) "OK" else "Refused"}\r\nContent-Type: application/json\r\n" +
                            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes
                    )
                    it.outputStream.flush()
                }
            }
        }
    }

    private fun answer(input: InputStream): Pair<Int, JSONObject> {
        val request = line(input).split(" ")
        val headers = generateSequence { line(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = String(input.readNBytes(length))
        val key = headers["authorization"]?.removePrefix("Bearer ").orEmpty()
        if (!MessageDigest.isEqual(key.toByteArray(), accessKey.toByteArray())) return 401 to refusal("Wrong access key.")
        if (!foreground) return 403 to refusal("The companion left the foreground. Reopen it on the TV and start local access.")
        return when (request.getOrNull(0) to request.getOrNull(1)) {
            "GET" to "/v1/info" -> 200 to info()
            "GET" to "/v1/report" -> 200 to info().put("schema", "companion-report/v1").put("openedScreen", openedScreen ?: JSONObject.NULL)
                .put("launchedApp", launchedApp ?: JSONObject.NULL).put("apps", appList()).put("commands", log)
            "GET" to "/v1/apps" -> 200 to JSONObject().put("apps", appList())
            "POST" to "/v1/command" -> runCatching { JSONObject(body) }.getOrNull()
                ?.let { command(it.optString("command"), it.optString("package")) } ?: (400 to refusal("Body is not JSON."))
            else -> 404 to refusal("No such endpoint.")
        }
    }

    private fun command(command: String, pkg: String): Pair<Int, JSONObject> {
        val (status, result) = when {
            command == "VOLUME_UP" || command == "VOLUME_DOWN" -> if (fixedVolume) {
                409 to "This TV has fixed volume output; change the volume on the audio device."
            } else {
                volume = (volume + if (command == "VOLUME_UP") 1 else -1).coerceIn(0, maxVolume)
                200 to "Volume $volume of $maxVolume."
            }
            command in screens -> if (screens[command] == true) {
                openedScreen = command; foreground = false
                200 to "Opened $command on the TV."
            } else 409 to "$command is not available on this TV."
            command == "VIDEO_OFF" -> { activePreset = "OFF"; 200 to "TV default picture restored." }
            command.startsWith("VIDEO_") -> {
                val preset = command.removePrefix("VIDEO_")
                when {
                    preset in previews -> { activePreset = preset; 200 to "${preset.lowercase()} is previewed on the phone only." }
                    preset !in tints && preset !in colourModes -> 409 to "$preset cannot be applied on this TV."
                    !overlayPermission -> 409 to "Allow the companion to display over other apps first."
                    else -> { activePreset = preset; 200 to "${preset.lowercase()} ${if (preset in tints) "tint" else "colour mode"} on." }
                }
            }
            command == "LAUNCH_APP" -> apps.firstOrNull { it.second == pkg }?.let { app ->
                launchedApp = pkg; foreground = false
                200 to "Launched ${app.first}."
            } ?: (404 to "$pkg is not installed.")
            else -> 400 to "Unknown command $command."
        }
        log.put(JSONObject().put("command", command).put("status", status).put("result", result))
        return status to JSONObject().put("ok", status == 200).put("result", result)
    }

    private fun info() = JSONObject()
        .put("device", deviceName)
        .put("volume", volume).put("maxVolume", maxVolume).put("fixedVolume", fixedVolume)
        .put("overlayPermission", overlayPermission)
        .put("activePreset", activePreset)
        .put("shortcuts", JSONArray(screens.map { (command, open) -> JSONObject().put("command", command).put("available", open) }))

    private fun appList() = JSONArray(apps.map { (name, pkg) -> JSONObject().put("name", name).put("package", pkg) })

    private fun refusal(text: String) = JSONObject().put("ok", false).put("result", text)

    private fun line(input: InputStream): String {
        val out = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1 || c == '\n'.code) return out.toString().trimEnd('\r')
            out.append(c.toChar())
        }
    }
}
