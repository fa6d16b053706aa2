/*
 * Stands in for the public HTTPS front of the app's outside servers (yo-reports.example and
 * yo-dictionary.example). One TLS listener per port on this machine's loopback address, with the
 * self-signed certificate that tls.sh makes (target/tls/server-ec.p12, names both hosts), hands
 * each request to the stub registered for its Host name. The JVM's hosts file (jdk.net.hosts.file)
 * points both names here and its trust store (javax.net.ssl.trustStore) trusts the certificate, so
 * the app's own URLs reach the stubs unchanged. Both stubs can run at once on port 443.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    /** Password of the PKCS12 stores that tls.sh writes. */
    private val PASSWORD = "changeit".toCharArray()

    private class Listener(val server: HttpsServer, val hosts: ConcurrentHashMap<String, HttpHandler>)

    private val listeners = HashMap<Int, Listener>()

    /**
     * Serves host on port (starting the listener with keystore if none runs there yet) until the
     * returned handle is closed; the listener stops when its last host is closed.
     */
    @Synchronized
    fun serve(port: Int, keystore: File, host: String, handler: HttpHandler): AutoCloseable {
        val listener = listeners.getOrPut(port) { listen(port, keystore) }
        check(listener.hosts.putIfAbsent(host, handler) == null) { "$host is already served on $port" }
        return AutoCloseable { release(port, host) }
    }

    @Synchronized
    private fun release(port: Int, host: String) {
        val listener = listeners[port] ?: return
        listener.hosts.remove(host)
        if (listener.hosts.isEmpty()) {
            listeners.remove(port)
            listener.server.stop(0)
        }
    }

    private fun listen(port: Int, keystore: File): Listener {
        val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val hosts = ConcurrentHashMap<String, HttpHandler>()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        // Routes by the Host header without its port; a name nobody serves gets 404.
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            exchange.use {
                try {
                    hosts[host]?.handle(it) ?: reply(it, 404, "{\"error\":\"unknown host\"}")
                } catch (e: Exception) {
                    // A stub's own failure is a server error, as it would be on the real server.
                    runCatching { reply(it, 500, "{\"error\":\"server error\"}") }
                }
            }
        }
        server.start()
        return Listener(server, hosts)
    }

    /** Sends status with a JSON body (or no body for null, as 304 needs). */
    fun reply(exchange: HttpExchange, status: Int, json: String?, headers: Map<String, String> = emptyMap()) =
        send(exchange, status, json?.toByteArray(), "application/json", headers)

    /** Sends status with body bytes of the given type, or no body for null. */
    fun send(exchange: HttpExchange, status: Int, body: ByteArray?, type: String, headers: Map<String, String>) {
        headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * Standalone, both stubs in one JVM (two JVMs cannot share port 443):
     * StubHttps dictionary.json [dataDir=target/yo-reports] [port=443] [keystore=target/tls/server-ec.p12].
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val dictionary = File(args.firstOrNull() ?: error("usage: StubHttps dictionary.json [dataDir] [port] [keystore]"))
        val port = args.getOrNull(2)?.toInt() ?: 443
        val keystore = File(args.getOrNull(3) ?: "target/tls/server-ec.p12")
        val reports = ReportServer.start(port, keystore, File(args.getOrNull(1) ?: "target/yo-reports"))
        val feed = FeedServer.start(port, keystore, dictionary)
        println("Report server and dictionary feed running on port $port")
        runUntilStopped { feed.close(); reports.close() }
    }

    /** Keeps a standalone main alive until the JVM is stopped (Ctrl+C), closing its handle then. */
    fun runUntilStopped(handle: AutoCloseable) {
        Runtime.getRuntime().addShutdownHook(Thread { handle.close() })
        Thread.currentThread().join()
    }
}
