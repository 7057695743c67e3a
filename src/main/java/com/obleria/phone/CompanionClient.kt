package com.obleria.phone

import java.io.IOException
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HTTPS to the companion app on the TV. The only certificate trusted is the one whose SHA-256
 * fingerprint the user typed (no CA or host name check beyond that pin); the access key goes in
 * the Authorization header. [Pairing.ip] may carry a ":port", else [PORT] is used.
 */
class CompanionClient {
    data class Pairing(val ip: String, val fingerprint: String, val key: String)

    @Volatile var pairing: Pairing? = null

    /** GET [path], or POST [body] as JSON when it is given. */
    suspend fun request(path: String, body: JSONObject? = null): Result<String> {
        val session = pairing ?: return Result.failure(
            IOException("Pair the TV companion in Devices, then keep it open on the TV.")
        )
        val pin = session.fingerprint.filter { it.isLetterOrDigit() }.lowercase()
        if (pin.length != 64 || pin.any { it !in "0123456789abcdef" }) {
            return Result.failure(IOException("The fingerprint must be the 64 hex characters (SHA-256) the companion shows."))
        }
        return withContext(Dispatchers.IO) {
            val trust = PinnedTrust(pin)
            try {
                val (host, port) = hostAndPort(session.ip)
                val url = URL("https", host, port, "/" + path.trimStart('/'))
                val connection = url.openConnection() as HttpsURLConnection
                connection.sslSocketFactory = SSLContext.getInstance("TLS")
                    .apply { init(null, arrayOf(trust), null) }.socketFactory
                connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
                connection.connectTimeout = 5_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Authorization", "Bearer ${session.key}")
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    val bytes = body.toString().toByteArray()
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { it.write(bytes) }
                }
                try {
                    val code = connection.responseCode
                    val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                        ?.use { it.readBytes().decodeToString() }.orEmpty()
                    when {
                        code in 200..299 -> Result.success(text)
                        code == 401 -> Result.failure(IOException("The TV refused the access key. Type the key the companion shows now."))
                        else -> Result.failure(IOException(
                            runCatching { JSONObject(text).optString("result") }.getOrNull()?.takeIf { it.isNotBlank() }
                                ?: "The TV companion answered HTTP $code."
                        ))
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (error: IOException) {
                Result.failure(IOException(
                    if (trust.mismatch) "The TV certificate does not match the fingerprint typed. Compare every character on the TV."
                    else "TV companion unreachable at ${session.ip}: ${error.message ?: error.javaClass.simpleName}",
                    error,
                ))
            } catch (error: IllegalArgumentException) {
                Result.failure(IOException("“${session.ip}” is not a TV address.", error))
            }
        }
    }

    /** "host", "host:port", "[v6]:port" or a bare IPv6 address. */
    private fun hostAndPort(address: String): Pair<String, Int> {
        val text = address.trim()
        val bracket = text.indexOf(']')
        val (host, port) = when {
            text.startsWith("[") && bracket > 0 -> text.substring(1, bracket) to text.substring(bracket + 1).removePrefix(":")
            text.count { it == ':' } == 1 -> text.substringBefore(':') to text.substringAfter(':')
            else -> text to ""
        }
        require(host.isNotEmpty())
        val number = if (port.isEmpty()) PORT else requireNotNull(port.toIntOrNull()?.takeIf { it in 1..65535 })
        return (if (':' in host) "[$host]" else host) to number
    }

    /** Trusts exactly the server certificate with the SHA-256 fingerprint [pin] (lower-case hex). */
    private class PinnedTrust(private val pin: String) : X509ExtendedTrustManager() {
        @Volatile var mismatch = false

        private fun check(chain: Array<out X509Certificate>?) {
            val leaf = chain?.firstOrNull() ?: throw CertificateException("The TV sent no certificate.")
            val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
            val hex = digest.joinToString("") { "%02x".format(it) }
            if (!MessageDigest.isEqual(hex.toByteArray(), pin.toByteArray())) {
                mismatch = true
                throw CertificateException("Certificate fingerprint does not match.")
            }
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("Client side only.")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("Client side only.")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("Client side only.")
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        /** The port the companion listens on when the address names none. */
        const val PORT = 8443
    }
}
