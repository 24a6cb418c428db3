// Entry point of the local replacements in stubs/server: starts the backend replacement (BackendStub) and the Google
// Drive replacement (DriveStub) over HTTPS on 127.0.0.1 with a key made at start, makes this JVM trust that key,
// points the app at them (JVM properties welvinix.api.url and welvinix.drive.url) and registers the AndroidKeyStore
// stand-in. Tests call StubServers.start(); `main` runs them on their own.
package com.welvinix.stubs.server

import com.welvinix.stubs.android.AndroidKeyStoreProvider
import javax.net.ssl.HttpsURLConnection

object StubServers {
    class Running(val backend: BackendStub, val backendUrl: String, val drive: DriveStub, val driveUrl: String)

    private var running: Running? = null

    /** Starts both replacements once per class loader; later calls return the same ones. */
    @Synchronized
    fun start(): Running {
        running?.let {
            use(it)
            return it
        }
        val backend = BackendStub()
        val (_, backendUrl) = StubTls.serve(backend)
        backend.baseUrl = backendUrl
        val drive = DriveStub()
        val (_, driveUrl) = StubTls.serve(drive)
        return Running(backend, backendUrl, drive, driveUrl).also {
            running = it
            use(it)
        }
    }

    private fun use(servers: Running) {
        HttpsURLConnection.setDefaultSSLSocketFactory(StubTls.clientContext.socketFactory)
        System.setProperty("welvinix.api.url", servers.backendUrl)
        System.setProperty("welvinix.drive.url", servers.driveUrl)
        AndroidKeyStoreProvider.install()
    }
}

fun main() {
    val servers = StubServers.start()
    println("Backend replacement: ${servers.backendUrl}")
    println("Drive replacement:   ${servers.driveUrl}")
    println("TLS certificate (trust it in the client):")
    println("-----BEGIN CERTIFICATE-----")
    println(java.util.Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(StubTls.certificate.encoded))
    println("-----END CERTIFICATE-----")
    Thread.currentThread().join()
}
