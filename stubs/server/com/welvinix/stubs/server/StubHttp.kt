// Shared plumbing of the local replacements in stubs/server (backend and Google Drive): the TLS key made at start,
// HTTPS servers on 127.0.0.1, and small request/response helpers.
package com.welvinix.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A failed request: HTTP status, error code and message. */
class StubError(val status: Int, val code: String, message: String) : Exception(message)

/** The self-signed key and certificate (127.0.0.1, localhost) made when the replacements start. */
object StubTls {
    private const val PASSWORD = "stub"
    val certificate: X509Certificate
    val serverContext: SSLContext
    /** Trusts only this certificate. */
    val clientContext: SSLContext

    init {
        // Explicit JDK providers: inside Robolectric others (Conscrypt, BouncyCastle) come first, and SunEC then
        // can't find its curves, so the key is RSA.
        val keys = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=127.0.0.1, O=Welvinix local replacement")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, SecureRandom()), Date(now - 60_000), Date(now + 365L * 24 * 3600 * 1000), name, keys.public,
        ).addExtension(
            Extension.subjectAlternativeName,
            false,
            GeneralNames(arrayOf(GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost"))),
        )
        certificate = JcaX509CertificateConverter().setProvider("SUN")
            .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keys.private)))
        val keyStore = KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, null)
            setKeyEntry("stub", keys.private, PASSWORD.toCharArray(), arrayOf(certificate))
        }
        serverContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        val trustStore = KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, null)
            setCertificateEntry("stub", certificate)
        }
        clientContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trustStore) }.trustManagers, null)
        }
    }

    /** Starts an HTTPS server on a free port of 127.0.0.1 and returns it with its base URL. */
    fun serve(handler: HttpHandler): Pair<HttpsServer, String> {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        server.createContext("/", handler)
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-server").apply { isDaemon = true } }
        server.start()
        return server to "https://127.0.0.1:${server.address.port}"
    }
}

internal object StubIds {
    private val random = SecureRandom()
    private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    fun alphanumeric(length: Int, alphabet: String = ALPHANUMERIC): String =
        String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    fun token(bytes: Int = 32): String = base64Url(ByteArray(bytes).also(random::nextBytes))

    fun bytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)
}

internal fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

internal fun HttpExchange.bearer(): String? =
    requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

internal fun HttpExchange.send(status: Int, body: ByteArray, contentType: String, headers: Map<String, String> = emptyMap()) {
    responseHeaders.set("Content-Type", contentType)
    headers.forEach { (name, value) -> responseHeaders.set(name, value) }
    // -1 = no body (e.g. 204, 308); otherwise a fixed length.
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) } else responseBody.close()
}
