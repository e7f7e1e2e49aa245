// Stand-in for the cache server: GET /<publisher>/<event> on localhost answers with the file
// <folder>/<publisher>/<event>.json, or 404.
package cacheserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class CacheServer(private val folder: File) {

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    val url get() = "http://localhost:${server.address.port}"

    fun start() = apply {
        server.createContext("/") { exchange ->
            val file = File(folder, "${exchange.requestURI.path}.json")
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
