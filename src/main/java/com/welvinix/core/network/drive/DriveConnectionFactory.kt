package com.welvinix.core.network.drive

import java.net.HttpURLConnection
import java.net.URL

/**
 * Default connection factory of both Drive transports. The JVM property "welvinix.drive.url" sends
 * the connection to another base URL in place of https://www.googleapis.com (a local replacement);
 * the request URL itself is validated before, unchanged.
 */
internal fun openDriveConnection(url: URL): HttpURLConnection {
    val base = System.getProperty("welvinix.drive.url")?.trimEnd('/')
    val target = if (base.isNullOrEmpty()) url else URL(base + url.file)
    return target.openConnection() as HttpURLConnection
}
