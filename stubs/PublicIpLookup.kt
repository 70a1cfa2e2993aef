// Stands in for the public IP lookups: https://ipinfo.io/json and http://ip-api.com/json/ answer
// with the caller's address as the server sees it, on the stand-in ISP's AS.
package stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object PublicIpLookup {
    private const val AS_NAME = "AS64500 Stand-in Broadband"
    private const val ISP = "Stand-in Broadband"

    /** ipinfo.io: GET /json → {"ip","org"}. */
    fun ipinfo(r: RecordedRequest): MockResponse =
        if (r.method == "GET" && r.path.orEmpty().substringBefore('?') == "/json") {
            json(200, JSONObject().put("ip", StandIns.callerAddress()).put("org", AS_NAME))
        } else {
            fail(404, "Not found")
        }

    /** ip-api.com: GET /json/?fields=a,b → {"status","query","as","isp","org"}, cut to the fields asked for. */
    fun ipApi(r: RecordedRequest): MockResponse {
        if (r.method != "GET" || r.path.orEmpty().substringBefore('?').trimEnd('/') != "/json") return fail(404, "Not found")
        val answer = JSONObject().put("status", "success").put("query", StandIns.callerAddress())
            .put("as", AS_NAME).put("isp", ISP).put("org", ISP)
        val fields = r.requestUrl?.queryParameter("fields")?.split(',')?.map { it.trim() } ?: return json(200, answer)
        return json(200, JSONObject().apply { fields.forEach { if (answer.has(it)) put(it, answer.get(it)) } })
    }
}
