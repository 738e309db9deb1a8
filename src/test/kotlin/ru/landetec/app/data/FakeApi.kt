/*
 * An in-process HTTP server on a free loopback port answers each path from routes, passing the
 * query (empty if absent) and returning the route's status and body. Unknown paths get 404 with a
 * detail. Every request's URI and body are recorded before routing, so tests can count calls.
 * Building it sets landetec.baseUrl, and close stops the server and restores the previous value.
 */
package ru.landetec.app.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A tiny API on 127.0.0.1 for controlled replies: path → (status, body) by query; other paths 404.
 * Records (path?query, body) and points landetec.baseUrl at itself until closed.
 */
class FakeApi(routes: Map<String, (String) -> Pair<Int, String>>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val uri = ex.requestURI
            requests += uri.toString() to ex.requestBody.readBytes().decodeToString()
            val (code, text) = routes[uri.path]?.invoke(uri.query.orEmpty()) ?: (404 to """{"detail":"нет"}""")
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * setProperty returns the previous value, which close restores; this line needs the started
     * server's port.
     */
    private val saved = System.setProperty("landetec.baseUrl", "http://127.0.0.1:${server.address.port}")

    fun count(path: String) = requests.count { it.first.substringBefore('?') == path }

    override fun close() {
        server.stop(0)
        if (saved == null) System.clearProperty("landetec.baseUrl") else System.setProperty("landetec.baseUrl", saved)
    }
}
