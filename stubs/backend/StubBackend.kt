// Stand-in for the Vybz marketplace backend and Supabase Auth (no real service): one local HTTP
// server (JDK HttpServer + Moshi) serving both on 127.0.0.1, with a control API for tests.
package stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the marketplace and auth endpoints from memory inside this process. Unlike a hosted
 * service, it uses plain HTTP on loopback only. Its state is rebuilt from the seed file on every
 * start or reset and is lost when the process exits. Every request is handled one at a time under
 * a single lock, so requests never run concurrently as they would on a real server.
 */
object StubBackend {
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var store: Store? = null
    private var routes: Routes? = null

    /** Port of the running server (or the last one asked for). */
    @Volatile var port: Int = 8787
        private set

    /** Lifetime of new access tokens; unchanged by [start] and [reset]. */
    @Volatile var accessTokenTtlSeconds: Long = 3600

    /** Print each request line to stdout (2FA codes are always printed). */
    @Volatile var logRequests: Boolean = true

    /** (Re)seeds the state and listens on 127.0.0.1:[port]; keeps the listener if it already runs there. */
    fun start(port: Int = 8787): StubBackend = synchronized(lock) {
        if (server != null && this.port != port) stop()
        this.port = port
        reset()
        if (server == null) {
            val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
            s.createContext("/") { handle(it) }
            s.executor = ex
            s.start()
            server = s
            executor = ex
            log("listening on http://127.0.0.1:$port/ (marketplace api/... and Supabase auth/v1/...)")
        }
        this
    }

    /** Stops listening; later requests fail to connect. */
    fun stop(): Unit = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Reseeds all state from the seed file and drops sessions, codes, payments, media and push tokens. */
    fun reset(): Unit = synchronized(lock) {
        val path = System.getProperty("stub.seed") ?: "stubs/backend/seed.json"
        val file = File(path)
        require(file.isFile) { "Seed file not found: ${file.absolutePath} (set -Dstub.seed=...)" }
        val s = Store(file.readText().replace("{{base}}", "http://127.0.0.1:$port"))
        store = s
        routes = Routes(s) { accessTokenTtlSeconds }
    }

    private fun state(): Store = store ?: error("StubBackend is not started")

    fun latestCode(email: String): String? = synchronized(lock) {
        state().outbox.lastOrNull { it.first.equals(email.trim(), ignoreCase = true) }?.third
    }

    fun settle(transactionId: String, status: String): Unit = synchronized(lock) {
        state().settle(transactionId, status)
        log("MMG transaction $transactionId settled: $status")
    }

    fun pendingTransactions(): List<String> = synchronized(lock) {
        state().payments.values.filter { it["status"] == "pending" }.map { it["id"] as String }
    }

    fun addSale(email: String, productId: Long, quantity: Int, transactionId: String? = null): Long =
        synchronized(lock) { state().addSale(email, productId, quantity, transactionId) }

    fun expireSessions(): Unit = synchronized(lock) {
        state().byAccess.clear()
        state().byRefresh.clear()
    }

    fun pushTokens(email: String): Set<String> = synchronized(lock) {
        state().pushTokens[email.trim().lowercase()]?.toSet().orEmpty()
    }

    fun productsOf(email: String): List<Map<String, Any?>> = synchronized(lock) {
        state().run { owned(products, email.trim()).map { public(it) } }
    }

    internal fun log(line: String) = println("[stub-backend] $line")

    private fun handle(ex: HttpExchange) {
        val res = try {
            val req = Req.from(ex)
            synchronized(lock) { (routes ?: error("not started")).handle(req) }
        } catch (e: ApiError) {
            Res.json(e.body, e.code)
        } catch (e: Exception) {
            Res.json(mapOf("error" to "server_error", "message" to (e.message ?: e.toString())), 500)
        }
        if (logRequests) log("${ex.requestMethod} ${ex.requestURI} -> ${res.code}")
        try {
            ex.responseHeaders.add("Content-Type", res.type)
            val length = if (res.code == 204 || res.body.isEmpty()) -1L else res.body.size.toLong()
            ex.sendResponseHeaders(res.code, length)
            if (length > 0) ex.responseBody.use { it.write(res.body) }
        } finally {
            ex.close()
        }
    }
}
