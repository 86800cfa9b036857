// Stand-in for the club site's app API (BASE/api/app/v1/...), which no machine here reaches: a small
// HTTP server on 127.0.0.1 that answers from a JSON data file, read anew at each request:
// {"home": {...}, "matches": {"<id>": {...}}, "alerts": [{"at": N, "topic": "...", alert fields}],
//  "withdrawn": [{"at": N, "tag": "..."}], "edited": [{"at": N, alert fields}]}, where "at" orders them.
package club

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object ClubSite {
    fun start(data: File, port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/app/v1/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/app/v1/")
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val site = JSONObject(data.readText())
            val body = when {
                path == "home" -> site.optJSONObject("home")
                path.startsWith("matches/") -> site.optJSONObject("matches")
                    ?.optJSONObject(path.removePrefix("matches/"))?.let { JSONObject().put("match", it) }
                path == "alerts" -> alerts(site, query["topics"].orEmpty().split(","), query["since"]?.toLongOrNull() ?: 0)
                else -> null
            }
            val bytes = (body ?: JSONObject().put("error", "not found")).toString().toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    /** What came after [since]: the followed topics' items, newest first, withdrawn tags and edits. */
    private fun alerts(site: JSONObject, topics: List<String>, since: Long): JSONObject {
        fun all(key: String) = site.optJSONArray(key)
            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        fun after(key: String) = all(key).filter { it.getLong("at") > since }.sortedByDescending { it.getLong("at") }
        return JSONObject()
            .put("latest", (all("alerts") + all("withdrawn") + all("edited")).maxOfOrNull { it.getLong("at") } ?: 0)
            .put("items", JSONArray(after("alerts").filter { it.optString("topic") in topics }))
            .put("withdrawn", JSONArray(after("withdrawn").map { it.getString("tag") }))
            .put("edited", JSONArray(after("edited")))
    }

    /** Arguments: the data file, then the port (8080 when not given). */
    @JvmStatic fun main(args: Array<String>) {
        val server = start(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
        println("club site stand-in at http://127.0.0.1:${server.address.port}")
    }
}
