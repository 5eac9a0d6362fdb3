package com.taldarix.nightfront.remote.addresses

import com.sun.net.httpserver.HttpServer
import com.taldarix.nightfront.remote.server.TokenGenerator
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** One HTTP request as the router reads it: the method upper-cased, the raw query, the whole body. */
data class ApiRequest(
    val method: String,
    val path: String,
    val authorization: String?,
    val body: String,
    val query: String?,
)

/** One answer: its status and its JSON body (empty for none). */
data class ApiResponse(val status: Int, val body: String)

/** Starts a listener that answers every request through a handler. */
fun interface HttpServerFactory {
    fun start(address: InetSocketAddress, handler: (ApiRequest) -> ApiResponse): CheckRequest
}

/** A listening server: the address it is bound to, and its close. */
interface CheckRequest : AutoCloseable {
    val address: InetSocketAddress
}

/** A [CheckRequest] over a JDK [HttpServer] and its request threads. */
internal class ServerHandle(private val server: HttpServer, private val executor: ExecutorService) : CheckRequest {
    override val address: InetSocketAddress get() = server.address

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
        executor.awaitTermination(5, TimeUnit.SECONDS)
    }
}

/** The processing server's bearer token. */
object KeyGenerator {
    fun generate(): String = TokenGenerator.newToken()
}
