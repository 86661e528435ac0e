// Stand-in for the consent center server, which can't be had here: it serves the two calls of
// UserConsentCenterService on a loopback port picked at start, keeping what is posted in memory.
package stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ConsentCenterStub {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    // The posted JSON, by user id and then by the body's "domain".
    private val consents = mutableMapOf<Pair<String, String>, String>()

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    fun start(): ConsentCenterStub {
        server.createContext(PATH, ::handle)
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val userId = exchange.requestURI.path.removePrefix(PATH)
        when (exchange.requestMethod) {
            "POST" -> {
                val body = exchange.requestBody.readBytes().decodeToString()
                val domain = JsonParser.parseString(body).asJsonObject.get("domain")?.asString ?: ""
                consents[userId to domain] = body
                exchange.sendResponseHeaders(200, -1)
            }
            "GET" -> {
                val domain = query(exchange)["domainId"] ?: ""
                val stored = consents[userId to domain]?.toByteArray()
                // Nothing stored: 200 with an empty body (Content-Length 0).
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, stored?.size?.toLong() ?: -1)
                stored?.let { exchange.responseBody.write(it) }
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
        exchange.close()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        const val PATH = "/v1/controller/consent/user/"
    }
}
