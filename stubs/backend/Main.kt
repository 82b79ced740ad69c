// Stand-in for the Vybz marketplace backend and Supabase Auth (no real service): command-line entry
// point that starts the local server and blocks.
package stub.backend

import java.util.concurrent.CountDownLatch

/** Starts the stand-in: `--port N` (or STUB_PORT, default 8787), `--token-ttl SECONDS` (or STUB_TOKEN_TTL). */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val port = (arg("--port") ?: System.getenv("STUB_PORT"))?.toInt() ?: 8787
    (arg("--token-ttl") ?: System.getenv("STUB_TOKEN_TTL"))?.let { StubBackend.accessTokenTtlSeconds = it.toLong() }
    if ("--quiet" in args) StubBackend.logRequests = false
    StubBackend.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { StubBackend.stop() })
    CountDownLatch(1).await()
}
