/*
 * Stands in for the reviewed dictionary feed at https://yo-dictionary.example/v1/, the other side
 * of the app's HttpsDictionaryFeed, serving one dictionary file. GET /v1/version answers 200
 * {"version":…,"sha256":…,"bytes":…,"etag":…} with the same ETag header: version is the file's own
 * "version" field, sha256 the lowercase hex SHA-256 of its bytes, bytes its size and etag the
 * sha256 in quotes; or 304 without a body when If-None-Match holds that etag. GET
 * /v1/releases/<version> answers the file's bytes for its version and 404 for any other. The file
 * is read at every request, so a new file put in its place is the next release. advertisedSha256,
 * when given, replaces the sha256 (and so the etag) that the version call names, to offer a release
 * whose body does not match it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class FeedServer private constructor(
    private val dictionary: File,
    private val advertisedSha256: String?,
) : AutoCloseable {
    private var listening: AutoCloseable? = null

    override fun close() {
        listening?.close()
        listening = null
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") {
            return StubHttps.reply(exchange, 405, JSONObject().put("error", "GET only").toString())
        }
        val body = dictionary.readBytes()
        val version = JSONObject(String(body, Charsets.UTF_8)).getString("version")
        val sha256 = advertisedSha256 ?: MessageDigest.getInstance("SHA-256").digest(body)
            .joinToString("") { "%02x".format(it) }
        val etag = "\"$sha256\""
        when (exchange.requestURI.rawPath) {
            "/v1/version" -> {
                val known = exchange.requestHeaders.getFirst("If-None-Match").orEmpty()
                    .split(',').any { it.trim() == etag || it.trim() == "*" }
                if (known) return StubHttps.reply(exchange, 304, null, mapOf("ETag" to etag))
                val reply = JSONObject().put("version", version).put("sha256", sha256)
                    .put("bytes", body.size).put("etag", etag)
                StubHttps.reply(exchange, 200, reply.toString(), mapOf("ETag" to etag))
            }
            "/v1/releases/$version" -> StubHttps.send(exchange, 200, body, "application/json", mapOf("ETag" to etag))
            else -> StubHttps.reply(exchange, 404, JSONObject().put("error", "not found").toString())
        }
    }

    companion object {
        const val HOST = "yo-dictionary.example"

        /** Starts serving HOST on port (443 for the app's URL) from dictionary; close() stops it. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int, keystore: File, dictionary: File, advertisedSha256: String? = null): FeedServer {
            val server = FeedServer(dictionary, advertisedSha256)
            server.listening = StubHttps.serve(port, keystore, HOST, server::handle)
            return server
        }

        /** Standalone: FeedServer dictionary.json [port=443] [keystore=target/tls/server-ec.p12]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dictionary = File(args.firstOrNull() ?: error("usage: FeedServer dictionary.json [port] [keystore]"))
            val server = start(
                args.getOrNull(1)?.toInt() ?: 443,
                File(args.getOrNull(2) ?: "target/tls/server-ec.p12"),
                dictionary,
            )
            println("Dictionary feed for https://$HOST/v1/ running; serving ${dictionary.absolutePath}")
            StubHttps.runUntilStopped(server)
        }
    }
}
