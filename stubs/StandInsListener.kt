// Stands in for the outside servers: starts (once per JVM) the HTTPS stand-ins on 127.0.0.1:443 and
// the plain HTTP ones on 0.0.0.0:80 inside the isolated network (stubs/netns/bin/java), routed by the
// Host header, with a certificate made at run time whose root goes into the trust store named by
// -Djavax.net.ssl.trustStore. They run outside Robolectric's sandbox; tests reach them over HTTP only.
// Faults on demand, for tests: POST /__standin/fail?path=<path>&status=<code>&body=<text>&times=<n> on any
// host (e.g. http://ipinfo.io/__standin/fail?...) makes the next n (default 1) requests to that host and
// path answer with that status and body; status 0 drops the connection instead of answering. POST
// /__standin/fail with no path clears every fault of every host.
package stubs

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ServerSocketFactory
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Surefire's listener: the stand-ins and the trust store exist before the first test runs. */
class StandInsListener : RunListener() {
    override fun testRunStarted(description: Description?) = StandIns.start()
}

object StandIns {
    private val httpsRoutes: Map<String, (RecordedRequest) -> MockResponse> =
        PortalBackend.hosts.associateWith { PortalBackend::dispatch } + mapOf(
            "speed.cloudflare.com" to PortalBackend::cloudflareSpeed,
            "ipinfo.io" to PublicIpLookup::ipinfo,
        )
    private val httpRoutes: Map<String, (RecordedRequest) -> MockResponse> = mapOf(
        HomeRouter.HOST to HomeRouter::dispatch,
        "ip-api.com" to PublicIpLookup::ipApi,
    )

    private class Fault(val status: Int, val body: String, @Volatile var times: Int)
    private val faults = ConcurrentHashMap<String, Fault>()

    /** The fault control (see the header) and the faults it sets; null when no fault applies. */
    private fun fault(host: String, r: RecordedRequest): MockResponse? {
        val path = r.path.orEmpty().substringBefore('?')
        if (path == "/__standin/fail") {
            val url = r.requestUrl!!
            val target = url.queryParameter("path") ?: return json(200, JSONObject().put("ok", true)).also { faults.clear() }
            faults[host + target] = Fault(url.queryParameter("status")!!.toInt(), url.queryParameter("body").orEmpty(),
                url.queryParameter("times")?.toInt() ?: 1)
            return json(200, JSONObject().put("ok", true))
        }
        val f = faults[host + path] ?: return null
        synchronized(f) { if (--f.times <= 0) faults.remove(host + path, f) }
        return if (f.status == 0) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        else MockResponse().setResponseCode(f.status).setBody(f.body)
    }

    /** The address of the caller whose request this thread is serving, as the server sees it. */
    private val caller = ThreadLocal<String>()
    fun callerAddress(): String = caller.get().orEmpty()

    /**
     * Idempotent, also across class loaders (a copy loaded in Robolectric's sandbox finds the flag
     * and does nothing), so the start command can call it too.
     */
    @JvmStatic
    @Synchronized
    fun start() {
        if (System.getProperty("stubs.standins") != null) return
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in Root CA").build()
        val cert = HeldCertificate.Builder().signedBy(root).commonName("Stand-ins")
            .apply { (httpsRoutes.keys + "localhost").forEach { addSubjectAlternativeName(it) } }.build()
        writeTrustStore(root)
        val tls = HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build()
        server(httpsRoutes).apply {
            useHttps(tls.sslSocketFactory(), false)
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        // JSSE sets up its named groups and signature schemes once, at the first handshake. That
        // has to happen now: once Robolectric puts Conscrypt first among the security providers,
        // that set-up fails (Conscrypt has no binary curves) and the server could not do TLS.
        val client = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build()
        client.sslSocketFactory().createSocket("127.0.0.1", 443).use {
            it.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray())
            it.getInputStream().read()
        }
        server(httpRoutes).start(InetAddress.getByName("0.0.0.0"), 80)
        System.setProperty("stubs.standins", "started")
    }

    /** Runs the stand-ins alone (inside stubs/netns/bin/java) until the JVM is stopped. */
    @JvmStatic
    private fun writeTrustStore(root: HeldCertificate) {
        // Without the settings (e.g. a start command that forgot them) they are set here, which
        // works as long as nothing in this JVM has used TLS yet.
        val path = System.getProperty("javax.net.ssl.trustStore")
            ?: File("target/stubs-truststore.p12").absolutePath.also {
                System.setProperty("javax.net.ssl.trustStore", it)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            }
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in-root", root.certificate)
        }
        File(path).absoluteFile.parentFile.mkdirs()
        File(path).outputStream().use { store.store(it, password) }
    }

    private fun server(routes: Map<String, (RecordedRequest) -> MockResponse>): MockWebServer {
        val server = MockWebServer()
        server.serverSocketFactory = CallerSockets
        server.protocols = listOf(Protocol.HTTP_1_1) // so every request carries a Host header
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps each request for takeRequest(); nothing reads them here, so
                // one is dropped per request to keep memory flat (uploads are megabytes).
                server.takeRequest(0, TimeUnit.NANOSECONDS)
                val host = request.getHeader("Host").orEmpty().substringBefore(':').lowercase()
                fault(host, request)?.let { return it }
                val route = routes[host] ?: return fail(404, "No stand-in serves host '$host'")
                return try {
                    route(request)
                } catch (e: Exception) {
                    fail(500, "Stand-in failed: $e")
                }
            }
        }
        return server
    }

    /** Accepted sockets note the caller's address on the thread that serves them. */
    private object CallerSockets : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = object : ServerSocket() {
            override fun accept(): Socket = object : Socket() {
                override fun getInputStream(): InputStream =
                    super.getInputStream().also { caller.set(inetAddress.hostAddress) }
            }.also { implAccept(it) }
        }
        override fun createServerSocket(port: Int) = createServerSocket(port, 50)
        override fun createServerSocket(port: Int, backlog: Int) = createServerSocket(port, backlog, null)
        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) =
            createServerSocket().apply { bind(InetSocketAddress(address, port), backlog) }
    }
}

/** A JSON answer with the given status. */
internal fun json(status: Int, body: JSONObject): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json")
    .setBody(body.toString())

/** The error answer the portal's API gives: {"ok":false,"message":...}. */
internal fun fail(status: Int, message: String) = json(status, JSONObject().put("ok", false).put("message", message))
