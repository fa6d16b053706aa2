/*
 * The reviewed dictionary feed over HTTPS, in the same shape as DeviceReport's calls. version asks
 * for the current release, sending the cache's etag as If-None-Match, and reads a JSON reply with
 * version, sha256, bytes and etag; release fetches one release's body. Any other answer throws or
 * gives null, which DictionaryRefresh takes as no new release.
 */
package com.example.slang

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object HttpsDictionaryFeed : ReviewedDictionaryFeed {
    override fun version(ifNoneMatch: String?): DictionaryVersionReply {
        val connection = open("version")
        try {
            ifNoneMatch?.let { connection.setRequestProperty("If-None-Match", it) }
            return when (connection.responseCode) {
                // Not modified: only the matching etag comes back, so DictionaryRefresh sees
                // nothing new and stops.
                304 -> DictionaryVersionReply("", "", 0, connection.getHeaderField("ETag") ?: ifNoneMatch.orEmpty())
                200 -> {
                    val reply = JSONObject(connection.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8))
                    DictionaryVersionReply(
                        version = reply.getString("version"),
                        sha256 = reply.getString("sha256"),
                        bytes = reply.getInt("bytes"),
                        etag = reply.getString("etag"),
                    )
                }
                else -> throw IOException("version: HTTP ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }

    override fun release(version: String): ByteArray? {
        val connection = open("releases/$version")
        try {
            if (connection.responseCode != 200) return null
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    // Redirects are not followed and nothing is cached, as for DeviceReport.
    private fun open(path: String) = (URL("$HOST$path").openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 5_000
        readTimeout = 7_000
        useCaches = false
    }

    private const val HOST = "https://yo-dictionary.example/v1/"
}
