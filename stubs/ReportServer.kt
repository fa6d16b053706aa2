/*
 * Stands in for the diagnostics report server at https://yo-reports.example/v1/, the other side of
 * DeviceReport. Every call is a POST to /v1/check (empty body) or /v1/reports (the report JSON)
 * with the headers Idempotency-Key (the request id), Yo-Key (Base64 X.509 P-256 public key),
 * Yo-Time (Unix seconds) and Yo-Signature (Base64 DER SHA256withECDSA over the lines "POST", the
 * full URL, Yo-Time, the request id and the body, joined by "\n"). Answers, in this order:
 * 404/405 for another path or method, 503 while failNext is counting down, 413 for a body over
 * 16 KiB, 400 for a missing or ill-formed header, 401 for a bad signature or a Yo-Time more than
 * five minutes off, 403 for a key not yet approved (the key is then listed in dataDir/pending-keys),
 * 400 for a check with a body or a report that is not a JSON object, 409 for a request id reused
 * with another report; else 200 {"approved":true,"id":…} for the check and, once the report is
 * stored as dataDir/reports/<id>.json, 202 {"received":true,"id":…}. Approved keys are the lines of
 * a plain file (the approvedKeys argument, else system property yo.reports.approvedKeys, else
 * dataDir/approved-keys), read at every request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.json.JSONObject

class ReportServer private constructor(dataDir: File, private val approvedKeys: File) : AutoCloseable {
    val reportsDir = File(dataDir, "reports")
    val pendingKeys = File(dataDir, "pending-keys")
    private val failures = AtomicInteger()
    private var listening: AutoCloseable? = null

    /** Approves a key: the Base64 Yo-Key that the app shows under yo_report_approval. */
    fun approve(key: String) {
        approvedKeys.absoluteFile.parentFile.mkdirs()
        approvedKeys.appendText(key.trim() + "\n")
    }

    /** The stored report for a request id, or null. */
    fun report(id: String): String? = File(reportsDir, "$id.json").takeIf { it.isFile }?.readText()

    /** Answers the next count calls with 503, as a failing server would. */
    fun failNext(count: Int = 1) = failures.set(count)

    override fun close() {
        listening?.close()
        listening = null
    }

    private fun approved(): Set<String> =
        if (!approvedKeys.isFile) emptySet()
        else approvedKeys.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toSet()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val call = when (path) {
            "/v1/check" -> "check"
            "/v1/reports" -> "reports"
            else -> return error(exchange, 404, "not found")
        }
        if (exchange.requestMethod != "POST") return error(exchange, 405, "POST only")
        if (failures.getAndUpdate { maxOf(0, it - 1) } > 0) return error(exchange, 503, "try again")
        val body = exchange.requestBody.readNBytes(MAX_BODY + 1)
        if (body.size > MAX_BODY) return error(exchange, 413, "body over $MAX_BODY bytes")

        val headers = exchange.requestHeaders
        val id = headers.getFirst("Idempotency-Key")?.takeIf { it.matches(idPattern) }
        val key = headers.getFirst("Yo-Key")
        val time = headers.getFirst("Yo-Time")?.takeIf { it.matches(timePattern) }
        val signature = headers.getFirst("Yo-Signature")?.let { runCatching { decoder.decode(it) }.getOrNull() }
        // Only a P-256 key in X.509 form is taken, as DeviceReport makes.
        val publicKey = key?.let {
            runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoder.decode(it))) }.getOrNull()
        } as? ECPublicKey
        if (id == null || key == null || time == null || signature == null || publicKey == null ||
            publicKey.params.curve.field.fieldSize != 256
        ) return error(exchange, 400, "missing or ill-formed header")

        // The signed text is rebuilt from what arrived: the URL from the Host header and path.
        val url = "https://${headers.getFirst("Host")}$path"
        val signed = listOf("POST", url, time, id, "").joinToString("\n").toByteArray() + body
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(signed)
                verify(signature)
            }
        }.getOrDefault(false)
        if (!valid || abs(System.currentTimeMillis() / 1000L - time.toLong()) > TIME_WINDOW_SECONDS) {
            return error(exchange, 401, "bad signature or time")
        }
        if (key !in approved()) {
            if (!pendingKeys.isFile || key !in pendingKeys.readLines()) pendingKeys.appendText(key + "\n")
            return error(exchange, 403, "key not approved")
        }

        if (call == "check") {
            if (body.isNotEmpty()) return error(exchange, 400, "check takes no body")
            return StubHttps.reply(exchange, 200, JSONObject().put("approved", true).put("id", id).toString())
        }
        if (runCatching { JSONObject(String(body, Charsets.UTF_8)) }.isFailure) {
            return error(exchange, 400, "report is not a JSON object")
        }
        // Keyed by the request id: a retry of the same report is received again, stored once.
        val stored = File(reportsDir, "$id.json")
        if (stored.isFile && !stored.readBytes().contentEquals(body)) {
            return error(exchange, 409, "request id used for another report")
        }
        if (!stored.isFile) {
            reportsDir.mkdirs()
            val part = File(reportsDir, "$id.part")
            part.writeBytes(body)
            check(part.renameTo(stored))
        }
        StubHttps.reply(exchange, 202, JSONObject().put("received", true).put("id", id).toString())
    }

    private fun error(exchange: HttpExchange, status: Int, message: String) =
        StubHttps.reply(exchange, status, JSONObject().put("error", message).toString())

    companion object {
        const val HOST = "yo-reports.example"
        const val MAX_BODY = 16_384
        private const val TIME_WINDOW_SECONDS = 300L
        private val idPattern = Regex("[A-Za-z0-9._-]{1,128}")
        private val timePattern = Regex("[0-9]{1,12}")
        private val decoder = Base64.getDecoder()

        /** Starts serving HOST on port (443 for the app's URL); close() stops it. */
        @JvmStatic
        @JvmOverloads
        fun start(
            port: Int,
            keystore: File,
            dataDir: File,
            approvedKeys: File = System.getProperty("yo.reports.approvedKeys")?.let(::File)
                ?: File(dataDir, "approved-keys"),
        ): ReportServer {
            val server = ReportServer(dataDir, approvedKeys)
            dataDir.mkdirs()
            server.listening = StubHttps.serve(port, keystore, HOST, server::handle)
            return server
        }

        /** Standalone: ReportServer [port=443] [keystore=target/tls/server-ec.p12] [dataDir=target/yo-reports]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dataDir = File(args.getOrNull(2) ?: "target/yo-reports")
            val server = start(
                args.getOrNull(0)?.toInt() ?: 443,
                File(args.getOrNull(1) ?: "target/tls/server-ec.p12"),
                dataDir,
            )
            println("Report server for https://$HOST/v1/ running; data in ${dataDir.absolutePath}")
            StubHttps.runUntilStopped(server)
        }
    }
}
