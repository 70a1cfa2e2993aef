package com.torvodor.portal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Base64
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback as HttpCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Remote router bridge.
 *
 * Holds one WebSocket to the support backend and relays the agent's HTTP requests to the home
 * router at http://<routerIp>. Frames are JSON text:
 *  backend → phone: {"type":"request","id":"…","method":"GET","path":"/…","headers":{…},"body":"<base64>"}
 *  phone → backend: {"type":"response","id":"<same id>","status":200,"headers":{…},"body":"<base64>"}
 * A router that cannot be reached gives status 502 with the error message as body. Frames of any
 * other type are ignored.
 */
class RouterBridgeService(private val context: Context) {

    interface Callback {
        fun onStatusChanged(status: String)
        fun onConnected(ip: String)
        fun onDisconnected(reason: String)
        fun onError(error: String)
        fun onRequestProxied(count: Int)
    }

    // A WebSocket stays idle between requests, so it has no read timeout.
    private val wsClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Redirects go back to the agent as they are, so the router's own pages stay in control.
    private val routerClient = wsClient.newBuilder()
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private var webSocket: WebSocket? = null

    /** Each start and stop moves this on; events of an older socket are dropped. */
    private val session = AtomicInteger(0)

    /** The Wi-Fi gateway: the IPv4 default route, else DHCP info, else 192.168.0.1. */
    fun detectGatewayIp(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val isWifi = network?.let { cm.getNetworkCapabilities(it) }
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        if (isWifi) {
            val gw = cm.getLinkProperties(network)?.routes?.firstNotNullOfOrNull { route ->
                if (route.isDefaultRoute) route.gateway?.hostAddress?.takeIf { !it.contains(":") } else null
            }
            if (!gw.isNullOrBlank()) return gw
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") val ip = wifiManager.dhcpInfo?.gateway ?: 0
        // DhcpInfo packs the address least-significant byte first; 0 means unset.
        if (ip != 0) return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
        return "192.168.0.1"
    }

    /** The service's own timer ends the session, so durationSeconds needs no timeout here. */
    fun start(wsUrl: String, routerIp: String, durationSeconds: Long, callback: Callback) {
        stop()
        val id = session.incrementAndGet()
        val count = AtomicInteger(0)
        callback.onStatusChanged(AppLocale.wrap(context).getString(R.string.router_bridge_status_connecting))
        webSocket = wsClient.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (id == session.get()) callback.onConnected(routerIp)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (id != session.get()) return
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                if (msg.optString("type") != "request") return
                proxy(msg, routerIp) { reply, answered ->
                    // Only an answer the router gave counts as a proxied request.
                    if (webSocket.send(reply.toString()) && answered && id == session.get()) {
                        callback.onRequestProxied(count.incrementAndGet())
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                ended(id, callback, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ended(id, callback, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val error = t.message ?: t.javaClass.simpleName
                if (id == session.get()) callback.onError(error)
                ended(id, callback, error)
            }
        })
    }

    fun stop() {
        session.incrementAndGet()
        webSocket?.close(1000, "Session ended")
        webSocket = null
    }

    /** Tells the service once that this session's socket is gone, unless stop() came first. */
    private fun ended(id: Int, callback: Callback, reason: String) {
        if (!session.compareAndSet(id, id + 1)) return
        callback.onDisconnected(reason.ifBlank {
            AppLocale.t(context, "সার্ভার সংযোগ বন্ধ করেছে", "Server closed the connection")
        })
    }

    /** Sends one request to the router and hands back the response frame to send. */
    private fun proxy(msg: JSONObject, routerIp: String, done: (JSONObject, Boolean) -> Unit) {
        val reqId = msg.optString("id")
        fun reply(status: Int, headers: JSONObject, body: ByteArray) = JSONObject()
            .put("type", "response").put("id", reqId).put("status", status)
            .put("headers", headers).put("body", Base64.encodeToString(body, Base64.NO_WRAP))
        fun fail(e: Exception) = done(
            reply(502, JSONObject().put("Content-Type", "text/plain"), (e.message ?: e.toString()).toByteArray()), false
        )
        try {
            val method = msg.optString("method", "GET").uppercase()
            val bytes = Base64.decode(msg.optString("body"), Base64.NO_WRAP)
            val builder = Request.Builder().url("http://$routerIp" + msg.optString("path", "/"))
            msg.optJSONObject("headers")?.let { h ->
                for (name in h.keys()) {
                    if (!name.equals("Host", true) && !name.equals("Content-Length", true)) {
                        builder.addHeader(name, h.getString(name))
                    }
                }
            }
            // GET and HEAD may carry no body in OkHttp; the Content-Type header is passed as sent.
            builder.method(method, if (method == "GET" || method == "HEAD") null else bytes.toRequestBody(null))
            routerClient.newCall(builder.build()).enqueue(object : HttpCallback {
                override fun onFailure(call: Call, e: IOException) = fail(e)

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            val headers = JSONObject()
                            for (name in it.headers.names()) headers.put(name, it.headers.values(name).joinToString(", "))
                            done(reply(it.code, headers, it.body?.bytes() ?: ByteArray(0)), true)
                        }
                    } catch (e: IOException) {
                        fail(e)
                    }
                }
            })
        } catch (e: Exception) {
            fail(e)
        }
    }
}
