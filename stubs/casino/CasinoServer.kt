/*
 * Stand-in for the casino's server, for runs and tests: HTTPS on port 443 of this machine, reached
 * as games.casino.example through stubs/hosts, with the self-signed key that the build makes in
 * target/casino.jks. The config path answers the lobby link it was started with, or 500 when
 * started with none; the login path redirects to a lobby URL with an autologin key, a track and a
 * fresh token; the sign-up pixel path records its query; any other page answers a small page.
 */
package casino

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CasinoServer {
    const val HOST = "https://games.casino.example"
    const val LOGIN_PATH = "/login/"
    const val PIXEL_PATH = "/token/fire-sign-up-pixel-by-autologin/"

    /** Queries of the sign-up pixel requests, as name to value. */
    val pixels = CopyOnWriteArrayList<Map<String, String>>()

    @Volatile private var m_lobby: String? = ""
    private var m_server: HttpsServer? = null

    /** Serves [lobby] as the config's lobby link, or fails the config path when it is null. */
    @Synchronized fun start(lobby: String?) {
        m_lobby = lobby
        if (m_server != null) return
        val password = "casino".toCharArray()
        val keys = KeyStore.getInstance("JKS")
        FileInputStream("target/casino.jks").use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509")
        keyManagers.init(keys, password)
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(keyManagers.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
        m_server = server
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when (path) {
            "/config/" -> if (m_lobby == null) answer(exchange, 500, "config failed") else answer(exchange, 200, m_lobby!!)
            LOGIN_PATH -> {
                val lobby = HOST + "/lobby/?autologin=" + UUID.randomUUID() + "&track=partner&token=" + UUID.randomUUID()
                exchange.responseHeaders.add("Location", lobby)
                answer(exchange, 302, "")
            }
            PIXEL_PATH -> {
                pixels.add((exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                })
                answer(exchange, 200, "recorded")
            }
            else -> answer(exchange, 200, "<html><body>" + path + "</body></html>")
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
