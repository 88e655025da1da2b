// Stand-in for the app's back-end (not to be had here): a local HTTP server that answers the
// reward-activation request. It reads the posted candidates, picks the first, and answers its
// packageName and gid with the zgCpc it was started with; no candidate gives no data.
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class RewardBackendStub(private val zgCpc: String, port: Int = 8080) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The base URL to hand ApiFactory. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/reward/enable") { exchange ->
            val form = exchange.requestBody.reader().readText().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val type = object : TypeToken<List<Map<String, String?>>>() {}.type
            val picked = gson.fromJson<List<Map<String, String?>>>(form["payload"] ?: "[]", type).firstOrNull()
            val data = picked?.let {
                mapOf("packageInfo" to mapOf("packageName" to it["packageName"], "gid" to it["gid"]), "zgCpc" to zgCpc)
            }
            val body = gson.toJson(mapOf("data" to data)).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
