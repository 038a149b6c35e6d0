// Stand-in for the platform server, which can't be had here: a small HTTP server on this machine
// that serves what the app calls (the policy and latest-version paths, and the APK file), each
// answer computed from the rules, version and APK it is given. Tests and the start command use it.
package com.alreno.guard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PlatformStub(private val token: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    /** Every request's path and query, in order. */
    val requests = CopyOnWriteArrayList<String>()

    @Volatile private var rules = JSONArray()
    @Volatile private var version = ""
    @Volatile private var apk: ByteArray? = null
    @Volatile private var versionCode = 0
    @Volatile private var sha256 = ""

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    /** Other rules get a new version, taken from their content, unless one is given. */
    fun policies(rules: JSONArray, version: String = sha256(rules.toString().toByteArray()).take(12)) {
        this.rules = rules
        this.version = version
    }

    /** An empty sha256 is left out of the answer. */
    fun latest(apk: ByteArray, versionCode: Int, sha256: String = sha256(apk)) {
        this.apk = apk
        this.versionCode = versionCode
        this.sha256 = sha256
    }

    private fun handle(ex: HttpExchange) {
        requests.add(ex.requestURI.toString())
        val file = apk
        when (ex.requestURI.path) {
            "/api/v1/device/policy" -> {
                if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return send(ex, 401, ByteArray(0))
                val ver = ex.requestURI.query?.removePrefix("ver=")
                val data = JSONObject().put("changed", ver != version).put("version", version).put("policies", rules)
                send(ex, 200, JSONObject().put("code", 0).put("data", data).toString().toByteArray())
            }
            "/api/v1/device/latest" -> {
                if (file == null) return send(ex, 404, ByteArray(0))
                val data = JSONObject().put("versionCode", versionCode).put("url", "$address/guard.apk")
                if (sha256.isNotEmpty()) data.put("sha256", sha256)
                send(ex, 200, JSONObject().put("code", 0).put("data", data).toString().toByteArray())
            }
            "/guard.apk" -> if (file != null) send(ex, 200, file) else send(ex, 404, ByteArray(0))
            else -> send(ex, 404, ByteArray(0))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
