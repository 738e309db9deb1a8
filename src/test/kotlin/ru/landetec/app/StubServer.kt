package ru.landetec.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the mobile API stand-in (stubs/mobile_api.py) on a free port of 127.0.0.1 once per JVM and
 * points the app's base-URL setting (system property landetec.baseUrl) at it. A base URL that is
 * already set means a stand-in is running: it is used as it is.
 */
object StubServer {
    val baseUrl: String by lazy {
        System.getProperty("landetec.baseUrl") ?: start()
    }

    private fun start(): String {
        val proc = ProcessBuilder("python3", File("stubs/mobile_api.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val out = proc.inputStream.bufferedReader()
        val first = out.readLine() ?: error("stand-in did not start")
        val port = first.removePrefix("LISTENING ").trim().toInt()
        // Its log lines (events arriving) go on to this JVM's output.
        Thread { out.lineSequence().forEach { println("[stand-in] $it") } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val url = "http://127.0.0.1:$port"
        System.setProperty("landetec.baseUrl", url)
        return url
    }

    /** GET a stand-in path as the given app session; returns the body text. */
    fun get(path: String, session: String): String {
        val conn = URL("$baseUrl$path").openConnection() as HttpURLConnection
        conn.setRequestProperty("X-BM-Session", session)
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
