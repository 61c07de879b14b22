// Stand-in for the app's file server (the ostadi.server setting; the first commit names a remote
// address that no run or test may reach): a plain static file server on 127.0.0.1:PORT that
// answers GET /<path> with the file stubs/server/<path> (exam papers under bem/, lesson files under
// lessons/), or 404 when there is none.
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress

object FileServer {
    /** The port of -Dostadi.server in surefire's argLine (pom.xml). */
    const val PORT = 18765
    private val root = File("stubs/server").canonicalFile

    /**
     * Starts serving. If the port is already bound (the server runs already, e.g. started from
     * another Robolectric sandbox in this JVM), nothing is done.
     */
    fun start() {
        val http = try {
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0)
        } catch (e: BindException) {
            return
        }
        http.createContext("/") { exchange ->
            try {
                val file = File(root, exchange.requestURI.path).canonicalFile
                if (exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(root.path + File.separator)) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
            } finally {
                exchange.close()
            }
        }
        http.start()
    }
}
