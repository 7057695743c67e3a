package com.obleria.network

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A protobuf message written field by field (the remote protocol's field numbers are written by hand). */
class ProtoOut {
    private val buffer = ByteArrayOutputStream()
    private val out = CodedOutputStream.newInstance(buffer)

    fun int(field: Int, value: Long) = apply { out.writeInt64(field, value) }
    fun int(field: Int, value: Int) = int(field, value.toLong())
    fun string(field: Int, value: String) = apply { out.writeString(field, value) }
    fun bytes(field: Int, value: ByteArray) = apply { out.writeByteArray(field, value) }
    fun message(field: Int, value: ProtoOut = ProtoOut()) = bytes(field, value.toByteArray())

    fun toByteArray(): ByteArray {
        out.flush()
        return buffer.toByteArray()
    }
}

fun proto(build: ProtoOut.() -> Unit) = ProtoOut().apply(build)

/** A received protobuf message: its varint and length-delimited fields by number (the last value wins). */
class ProtoIn(bytes: ByteArray) {
    private val values = HashMap<Int, Any>()

    init {
        val input = CodedInputStream.newInstance(bytes)
        while (true) {
            val tag = input.readTag()
            if (tag == 0) break
            when (WireFormat.getTagWireType(tag)) {
                WireFormat.WIRETYPE_VARINT -> values[WireFormat.getTagFieldNumber(tag)] = input.readInt64()
                WireFormat.WIRETYPE_LENGTH_DELIMITED -> values[WireFormat.getTagFieldNumber(tag)] = input.readByteArray()
                else -> input.skipField(tag)
            }
        }
    }

    fun has(field: Int) = field in values
    fun int(field: Int): Long = values[field] as? Long ?: 0L
    fun string(field: Int): String? = (values[field] as? ByteArray)?.toString(Charsets.UTF_8)
    fun bytes(field: Int): ByteArray? = values[field] as? ByteArray
    fun message(field: Int): ProtoIn? = bytes(field)?.let(::ProtoIn)
}

/** Writes [message] as the protocol frames it: its length as a varint, then its bytes. */
fun OutputStream.writeFrame(message: ProtoOut) {
    val bytes = message.toByteArray()
    val out = CodedOutputStream.newInstance(this)
    out.writeUInt32NoTag(bytes.size)
    out.writeRawBytes(bytes)
    out.flush()
    flush()
}

/** Reads one length-prefixed message; null when the peer closed the stream between messages. */
fun InputStream.readFrame(): ProtoIn? {
    val first = read()
    if (first < 0) return null
    val size = CodedInputStream.readRawVarint32(first, this)
    if (size !in 0..MAX_FRAME) throw IOException("Bad message length $size")
    return ProtoIn(ByteArray(size).also { DataInputStream(this).readFully(it) })
}

private const val MAX_FRAME = 1 shl 20

/** A self-signed RSA certificate and its key: how each end of the TV remote protocol names itself over TLS. */
class TlsIdentity(val key: PrivateKey, val certificate: X509Certificate) {
    /** A TLS context that presents this identity and checks the peer with [trust]. */
    fun sslContext(trust: X509TrustManager): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry(ALIAS, key, PASSWORD, arrayOf(certificate))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, arrayOf(trust), SecureRandom()) }
    }

    companion object {
        private const val ALIAS = "remote"
        private val PASSWORD = "obleria-remote".toCharArray()

        fun generate(commonName: String): TlsIdentity {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=$commonName")
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(
                name, BigInteger(64, SecureRandom()), Date(now - 86_400_000L), Date(now + 20 * 365 * 86_400_000L), name, pair.public,
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            return TlsIdentity(pair.private, JcaX509CertificateConverter().getCertificate(holder))
        }

        /** The identity kept in [file] (PKCS12), made and saved there the first time. */
        fun loadOrCreate(file: File, commonName: String): TlsIdentity {
            if (file.exists()) runCatching {
                val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
                return TlsIdentity(store.getKey(ALIAS, PASSWORD) as PrivateKey, store.getCertificate(ALIAS) as X509Certificate)
            }
            val identity = generate(commonName)
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry(ALIAS, identity.key, PASSWORD, arrayOf(identity.certificate))
            }
            val temp = File(file.path + ".tmp")
            temp.outputStream().use { store.store(it, PASSWORD) }
            temp.renameTo(file)
            return identity
        }
    }
}

/** The pairing secret: SHA-256 over both RSA keys (client first) and the code's nonce bytes. */
fun pairingSecret(client: X509Certificate, server: X509Certificate, nonce: ByteArray): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    for (certificate in listOf(client, server)) {
        val key = certificate.publicKey as RSAPublicKey
        digest.update(unsignedBytes(key.modulus))
        digest.update(unsignedBytes(key.publicExponent))
    }
    digest.update(nonce)
    return digest.digest()
}

private fun unsignedBytes(value: BigInteger): ByteArray {
    val bytes = value.toByteArray()
    return if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
}

/** SHA-256 of the certificate, hex: what a paired TV is pinned by. */
fun X509Certificate.fingerprint(): String =
    MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02x".format(it) }
