// Stands in for the ISP portal's backend (isp-portal.example, portal-api.example, portal.example,
// orbitnet.example) and the Cloudflare speed test: the diagnostic config (from the data file
// stubs/diagnostic-config.json plus a fresh CSRF token), CSRF-checked tickets numbered from 1001,
// the speed test, and remote router support: OTPs issued for the support agent, their verification
// into session tokens, the bridge WebSocket to the phone, the agent's requests carried over it to
// the home router, and end-session.
package stubs

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object PortalBackend {
    val hosts = listOf("isp-portal.example", "portal-api.example", "portal.example", "orbitnet.example")
    private const val MAX_DOWNLOAD = 100L * 1024 * 1024
    /** Headers of the agent's request that belong to its own connection, not to the router. */
    private val hopHeaders = setOf("host", "content-length", "connection", "keep-alive", "transfer-encoding",
        "te", "upgrade", "accept-encoding")

    private val random = SecureRandom()
    private val csrfTokens = ConcurrentHashMap.newKeySet<String>()
    private val ticketNumbers = AtomicInteger(1000)
    @Volatile private var lastTicket: JSONObject? = null
    private val sessionsByOtp = ConcurrentHashMap<String, Session>()
    private val sessionsByToken = ConcurrentHashMap<String, Session>()
    private val frameIds = AtomicInteger()

    private class Session(val maxDuration: Long) {
        @Volatile var state = "issued"
        @Volatile var token = ""
        @Volatile var routerIp = ""
        @Volatile var socket: WebSocket? = null
        val requests = AtomicInteger()
        val pending = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()

        @Synchronized
        fun claim() = (state == "issued").also { if (it) state = "active" }
    }

    fun dispatch(r: RecordedRequest): MockResponse {
        val path = r.path.orEmpty().substringBefore('?')
        val get = r.method == "GET"
        val post = r.method == "POST"
        return when {
            get && path == "/portal/api/diagnostic-config" -> config()
            post && path == "/portal/api/diagnostic-ticket" -> ticket(r)
            get && path == "/portal/api/diagnostic-ticket/last" ->
                lastTicket?.let { json(200, it) } ?: fail(404, "No ticket has been sent yet")
            get && path == "/portal/api/speedtest/download" -> download(r)
            post && path == "/portal/api/speedtest/upload" -> upload(r)
            post && path == "/api/remote-router/issue-otp" -> issueOtp(r)
            post && path == "/api/remote-router/verify-otp" -> verifyOtp(r)
            get && path.startsWith("/api/remote-router/bridge/") -> bridge(path.substringAfterLast('/'))
            path.startsWith("/api/remote-router/agent/") -> agent(r)
            post && path == "/api/remote-router/end-session" -> endSession(r)
            get && path.startsWith("/api/remote-router/session/") -> session(path.substringAfterLast('/'))
            else -> fail(404, "Not found")
        }
    }

    /** speed.cloudflare.com: GET /__down?bytes=N and POST /__up. */
    fun cloudflareSpeed(r: RecordedRequest): MockResponse = when {
        r.method == "GET" && r.path.orEmpty().substringBefore('?') == "/__down" -> download(r)
        r.method == "POST" && r.path == "/__up" -> upload(r)
        else -> fail(404, "Not found")
    }

    private fun config(): MockResponse {
        val file = File("stubs/diagnostic-config.json")
        if (!file.isFile) return fail(500, "${file.absolutePath} is missing")
        val token = hex(20)
        csrfTokens.add(token)
        return json(200, JSONObject(file.readText()).put("csrf_token", token))
    }

    private fun ticket(r: RecordedRequest): MockResponse {
        if (r.getHeader("X-CSRF-TOKEN") !in csrfTokens) {
            return fail(419, "CSRF token mismatch. Please reload the portal.")
        }
        val body = jsonBody(r) ?: return fail(400, "The request body must be a JSON object.")
        val number = ticketNumbers.incrementAndGet()
        lastTicket = body
        return json(200, JSONObject().put("ok", true).put("ticket_number", number.toString()))
    }

    private fun download(r: RecordedRequest): MockResponse {
        val bytes = r.requestUrl?.queryParameter("bytes")?.toLongOrNull()
        if (bytes == null || bytes !in 0..MAX_DOWNLOAD) return fail(400, "bytes must be 0 to $MAX_DOWNLOAD")
        return MockResponse()
            .setHeader("Content-Type", "application/octet-stream")
            .setHeader("Cache-Control", "no-store")
            .setBody(Buffer().write(ByteArray(bytes.toInt())))
    }

    /** MockWebServer has read the whole body by now; bodySize counts every byte of it. */
    private fun upload(r: RecordedRequest) = json(200, JSONObject().put("ok", true).put("bytes", r.bodySize))

    private fun issueOtp(r: RecordedRequest): MockResponse {
        val text = r.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else jsonBody(text) ?: return fail(400, "The request body must be a JSON object.")
        val session = Session(body.optLong("max_duration", 1200L))
        var otp: String
        do {
            otp = (random.nextInt(900_000) + 100_000).toString()
        } while (sessionsByOtp.putIfAbsent(otp, session) != null)
        return json(200, JSONObject().put("otp", otp))
    }

    private fun verifyOtp(r: RecordedRequest): MockResponse {
        val body = jsonBody(r)
        val session = body?.optString("otp")?.let { sessionsByOtp[it] }
        // An OTP is good once: the first verification turns it into a session.
        if (session == null || !session.claim()) {
            return fail(422, "This OTP is invalid or has expired")
        }
        session.token = hex(24)
        session.routerIp = body.optString("router_ip")
        sessionsByToken[session.token] = session
        return json(200, JSONObject().put("ok", true)
            .put("ws_url", "wss://portal-api.example/api/remote-router/bridge/${session.token}")
            .put("session_token", session.token)
            .put("max_duration", session.maxDuration))
    }

    private fun bridge(token: String): MockResponse {
        val session = sessionsByToken[token]
        if (session == null || session.state == "ended") return fail(404, "Unknown or ended session")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                session.socket = webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = try { JSONObject(text) } catch (_: Exception) { return }
                if (frame.optString("type") == "response") session.pending.remove(frame.optString("id"))?.complete(frame)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (session.socket === webSocket) session.socket = null
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (session.socket === webSocket) session.socket = null
            }
        })
    }

    /** The support agent's request: /api/remote-router/agent/<otp>/<router path>?<query>. */
    private fun agent(r: RecordedRequest): MockResponse {
        val rest = r.path.orEmpty().removePrefix("/api/remote-router/agent/")
        val otp = rest.takeWhile { it != '/' && it != '?' }
        val routerPath = rest.drop(otp.length).let { if (it.startsWith("/")) it else "/$it" }
        val session = sessionsByOtp[otp] ?: return fail(404, "Unknown session")
        // The phone may see its socket open a moment before this side does: wait up to 2 s for it.
        var socket = session.socket
        for (i in 1..20) {
            if (socket != null || session.state != "active") break
            Thread.sleep(100)
            socket = session.socket
        }
        if (session.state != "active" || socket == null) return fail(503, "The phone is not connected")

        val headers = JSONObject()
        for (name in r.headers.names()) {
            if (name.lowercase() !in hopHeaders) headers.put(name, r.headers.values(name).joinToString(", "))
        }
        val id = frameIds.incrementAndGet().toString()
        val reply = CompletableFuture<JSONObject>()
        session.pending[id] = reply
        val frame = JSONObject().put("type", "request").put("id", id).put("method", r.method)
            .put("path", routerPath).put("headers", headers)
            .put("body", Base64.getEncoder().encodeToString(r.body.readByteArray()))
        if (!socket.send(frame.toString())) {
            session.pending.remove(id)
            return fail(503, "The phone is not connected")
        }
        val answer = try {
            reply.get(15, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            session.pending.remove(id)
            return fail(504, "The phone did not answer in time")
        }
        session.requests.incrementAndGet()
        val answerHeaders = answer.optJSONObject("headers") ?: JSONObject()
        val contentType = answerHeaders.keys().asSequence().firstOrNull { it.equals("Content-Type", true) }
        return MockResponse().setResponseCode(answer.optInt("status", 502))
            .apply { if (contentType != null) setHeader("Content-Type", answerHeaders.getString(contentType)) }
            .setBody(Buffer().write(Base64.getDecoder().decode(answer.optString("body"))))
    }

    private fun endSession(r: RecordedRequest): MockResponse {
        val session = jsonBody(r)?.optString("session_token")?.let { sessionsByToken[it] }
            ?: return fail(404, "Unknown session")
        session.state = "ended"
        session.socket?.close(1000, "Session ended")
        session.socket = null
        return json(200, JSONObject().put("ok", true))
    }

    private fun session(otp: String): MockResponse {
        val session = sessionsByOtp[otp] ?: return fail(404, "Unknown session")
        return json(200, JSONObject().put("state", session.state).put("requests", session.requests.get())
            .put("router_ip", session.routerIp).put("connected", session.socket != null))
    }

    private fun jsonBody(r: RecordedRequest) = jsonBody(r.body.readUtf8())

    private fun jsonBody(text: String) = try { JSONObject(text) } catch (_: Exception) { null }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
