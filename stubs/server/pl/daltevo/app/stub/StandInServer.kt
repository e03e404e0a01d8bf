// Stand-in for the app's remote hosts (routing API, map file host, offline routing data), served in-process on 127.0.0.1.
package pl.daltevo.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serves the paths of https://routes.example/, https://tiles.example/offline/... and
 * https://rower.example/offline/... on http://127.0.0.1:<port>. Answers are computed from the requests.
 */
class StandInServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private var executor: ExecutorService? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    val routeRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    val roundTripRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    val reports: MutableList<JsonObject> = CopyOnWriteArrayList()
    val problemReports: MutableList<Map<String, ByteArray>> = CopyOnWriteArrayList()

    /** Set by a test: this offline routing file stops halfway, as a dropped connection leaves it. */
    @Volatile var cutOfflineFile: String? = null

    private val routes = ConcurrentHashMap<String, JsonObject>()
    private val pmtiles: ByteArray by lazy {
        ByteArray(2 * 1024 * 1024) { i -> (i * 31 + (i shr 8)).toByte() }.also { b ->
            "PMTiles".toByteArray().copyInto(b); b[7] = 3
        }
    }

    fun start() {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (t: Throwable) {
                runCatching { send(ex, 500, "text/plain", (t.message ?: t.toString()).toByteArray()) }
            } finally {
                ex.close()
            }
        }
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        server.executor = executor
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    // ---------- dispatch ----------

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val seg = path.trim('/').split('/').filter { it.isNotEmpty() }
        val m = ex.requestMethod.uppercase()
        fun only(method: String, action: () -> Unit) =
            if (m == method) action() else send(ex, 405, "text/plain", "method not allowed".toByteArray())

        when {
            path == "/route" -> only("POST") { postRoute(ex) }
            path == "/roundtrip" -> only("POST") { postRoundTrip(ex) }
            path == "/report" -> only("POST") { postReport(ex) }
            path == "/report/problem" -> only("POST") { postProblem(ex) }
            seg.size == 2 && seg[0] == "route" -> only("GET") {
                val r = routes[seg[1]]
                if (r == null) notFound(ex) else sendJson(ex, r)
            }
            seg.size == 3 && seg[0] == "route" && seg[2] == "gpx" -> only("GET") {
                val r = routes[seg[1]]
                if (r == null) notFound(ex) else send(ex, 200, "application/gpx+xml", gpx(r).toByteArray())
            }
            path == "/offline/dolnoslaskie.pmtiles" -> only("GET") { send(ex, 200, "application/octet-stream", pmtiles) }
            seg.size == 3 && seg[0] == "offline" && seg[1] == "segments" && seg[2].endsWith(".rd5") && seg[2].length > 4 ->
                only("GET") { sendData(ex, seg[2], dataFile("segment", seg[2])) }
            seg.size == 3 && seg[0] == "offline" && seg[1] == "profiles" ->
                only("GET") { sendData(ex, seg[2], dataFile("profile", seg[2])) }
            else -> notFound(ex)
        }
    }

    /**
     * Segment and profile bodies are only a text header plus filler. Real BRouter .rd5 segment
     * files hold binary routing data, so a real BRouter could not route on these.
     */
    private fun dataFile(kind: String, name: String): ByteArray =
        ("# stand-in BRouter $kind $name\n" + "0123456789abcdef".repeat(64) + "\n").toByteArray()

    // ---------- endpoints ----------

    private fun postRoute(ex: HttpExchange) {
        val req = readJson(ex) ?: return
        routeRequests += req
        val wps = req["waypoints"]!!.jsonArray.map { it.jsonObject.let { w -> w.num("lat") to w.num("lon") } }
        if (wps.size < 2) return send(ex, 400, "text/plain", "need at least 2 waypoints".toByteArray())
        val pts = ArrayList<Pair<Double, Double>>()
        val wpIdx = ArrayList<Int>()
        for (i in 0 until wps.size - 1) {
            wpIdx += pts.size
            pts += line(wps[i], wps[i + 1])
        }
        wpIdx += pts.size
        pts += wps.last()
        val turns = wpIdx.subList(1, wpIdx.size - 1).map { it to turnCommand(pts, it) }
        sendJson(ex, store(buildRoute(pts, req, turns, null, null)))
    }

    private fun postRoundTrip(ex: HttpExchange) {
        val req = readJson(ex) ?: return
        roundTripRequests += req
        val start = req["start"]!!.jsonObject.let { it.num("lat") to it.num("lon") }
        val total = max(0.5, req.num("dystans_km")) * 1000.0
        val viaPoi = req["via_poi"]?.jsonPrimitive?.contentOrNull
        val spur = if (viaPoi != null) 0.05 * total else 0.0 // one way; ridden out and back
        val circ = total - 2 * spur
        val r = circ / (2 * PI)
        val centerBearing = 45.0 // circle lies north-east of the start
        val center = destination(start, centerBearing, r)
        val theta0 = bearing(center, start)
        val n = max(8, ceil(circ / 100.0).toInt())
        val pts = ArrayList<Pair<Double, Double>>()
        val turns = ArrayList<Pair<Int, Int>>()
        var poi: Pair<String, Int>? = null
        pts += start
        for (k in 1 until n) {
            val theta = theta0 + 360.0 * k / n
            val p = destination(center, theta, r)
            pts += p
            if (spur > 0 && k == n / 2) { // out to the "viewpoint" and back along the same way
                val junction = pts.size - 1
                val m = max(1, ceil(spur / 100.0).toInt())
                val out = (1..m).map { j -> destination(p, theta, spur * j / m) }
                pts += out
                val tip = pts.size - 1
                pts += out.dropLast(1).reversed()
                pts += p
                turns += junction to 0; turns += tip to 0; turns += (pts.size - 1) to 0
                poi = viaPoi?.let { it to tip }
            }
        }
        pts += start
        val resolved = turns.map { (i, _) -> i to turnCommand(pts, i) }
        val overlap = if (spur > 0) 2 * spur / (circ + 2 * spur) * 100.0 else 0.0
        sendJson(ex, store(buildRoute(pts, req, resolved, (overlap * 10).roundToInt() / 10.0, poi)))
    }

    private fun postReport(ex: HttpExchange) {
        val req = readJson(ex) ?: return
        reports += req
        sendJson(ex, buildJsonObject { put("ok", true); put("osm_id", JsonNull) })
    }

    private fun postProblem(ex: HttpExchange) {
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1)
            ?: return send(ex, 400, "text/plain", "missing multipart boundary".toByteArray())
        problemReports += parseMultipart(ex.requestBody.readBytes(), boundary)
        sendJson(ex, buildJsonObject { put("ok", true) })
    }

    // ---------- route building ----------

    private fun store(route: JsonObject): JsonObject = route.also { routes[it["id"]!!.jsonPrimitive.content] = it }

    /**
     * [pts] are (lat, lon); [turns] are (coordinate index, command) for points before the end;
     * [poi] is (kind, coordinate index) of a point the route was sent through.
     */
    private fun buildRoute(
        pts: List<Pair<Double, Double>>, req: JsonObject, turns: List<Pair<Int, Int>>, overlapPct: Double?,
        poi: Pair<String, Int>?,
    ): JsonObject {
        val profile = req["profile"]?.jsonPrimitive?.contentOrNull ?: "gravel-pl"
        val avoidPaved = req["avoid_paved"]?.jsonPrimitive?.booleanOrNull
        val rawEle = pts.map { (la, lo) -> elevation(la, lo) }
        val ele = rawEle.map { (it * 10).roundToInt() / 10.0 }
        val seg = pts.zipWithNext { a, b -> haversine(a, b) }
        val atM = seg.runningFold(0.0) { acc, d -> acc + d }
        val dist = seg.sum()
        val ascend = ele.zipWithNext { a, b -> max(0.0, b - a) }.sum()
        val kmh = when (profile) { "gravel-pl" -> 18.0; "spokojnie" -> 15.0; "mtb-pl" -> 12.0; else -> 16.0 }
        val step = max(1, ceil(pts.size / 200.0).toInt())
        val samples = (pts.indices step step).toMutableList().apply { if (last() != pts.lastIndex) add(pts.lastIndex) }
        return buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("geometry", buildJsonObject {
                put("type", "LineString")
                put("coordinates", buildJsonArray {
                    pts.forEachIndexed { i, (la, lo) ->
                        add(JsonArray(listOf(JsonPrimitive(lo), JsonPrimitive(la), JsonPrimitive(ele[i]))))
                    }
                })
            })
            put("distance_m", dist.roundToInt())
            put("ascend_m", ascend.roundToInt())
            put("time_s", (dist / (kmh / 3.6)).roundToInt())
            put("profile", profile)
            put("avoid_paved", avoidPaved?.let { JsonPrimitive(it) } ?: JsonNull)
            put("surfaces_pct", buildJsonObject { surfaces(profile, avoidPaved == true).forEach { (k, v) -> put(k, v) } })
            put("elevation", buildJsonArray {
                samples.forEach { i -> add(buildJsonObject { put("idx", i); put("ele", ele[i]) }) }
            })
            put("turn_instructions", buildJsonArray {
                (turns + (pts.lastIndex to 100)).forEach { (i, c) ->
                    add(buildJsonObject { put("idx", i); put("command", c); put("roundabout_exit", 0) })
                }
            })
            put("warnings", buildJsonArray {
                val maxSlope = req["max_slope"]?.jsonPrimitive?.doubleOrNull ?: return@buildJsonArray
                steepStretches(rawEle, seg, maxSlope).forEach { (from, to, grade) ->
                    add(buildJsonObject {
                        put("type", "steep")
                        put("from_km", floor(atM[from] / 100) / 10)
                        put("to_km", ceil(atM[to] / 100) / 10)
                        put("danger_score", if (grade >= 1.5 * maxSlope) 3 else 2)
                        put("description", "Stromy odcinek: nachylenie do ${grade.roundToInt()}% (limit ${maxSlope.roundToInt()}%)")
                        put("estimated", false)
                    })
                }
            })
            if (poi != null) put("pois", buildJsonArray {
                add(buildJsonObject { put("kind", poi.first); put("at_km", (atM[poi.second] / 100).roundToInt() / 10.0) })
            })
            put("created_at", Instant.now().toString())
            if (overlapPct != null) put("loop_overlap_pct", overlapPct)
        }
    }

    private fun surfaces(profile: String, avoidPaved: Boolean): Map<String, Double> {
        var (paved, gravel) = when (profile) { "spokojnie" -> 60.0 to 30.0; "mtb-pl" -> 15.0 to 35.0; else -> 30.0 to 50.0 }
        if (avoidPaved) { val cut = paved * 2 / 3; paved -= cut; gravel += cut }
        return mapOf("paved" to paved, "gravel" to gravel, "dirt" to 100.0 - paved - gravel)
    }

    /** Points from [a] (included) towards [b] (excluded), about every 20 m, as dense as road geometry. */
    private fun line(a: Pair<Double, Double>, b: Pair<Double, Double>): List<Pair<Double, Double>> {
        val n = max(1, ceil(haversine(a, b) / 20.0).toInt())
        return (0 until n).map { k ->
            val t = k.toDouble() / n
            (a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t)
        }
    }

    /** BRouter voice-hint code from the heading change at point [i]. */
    private fun turnCommand(pts: List<Pair<Double, Double>>, i: Int): Int {
        val prev = (i - 1 downTo 0).firstOrNull { haversine(pts[it], pts[i]) > 0.5 } ?: return 1
        val next = (i + 1..pts.lastIndex).firstOrNull { haversine(pts[i], pts[it]) > 0.5 } ?: return 1
        var d = bearing(pts[i], pts[next]) - bearing(pts[prev], pts[i])
        while (d > 180) d -= 360
        while (d <= -180) d += 360
        return when {
            abs(d) < 20 -> 1 // C
            abs(d) > 160 -> 15 // TU
            d < 0 -> 2 // TL
            else -> 5 // TR
        }
    }

    /**
     * (first point, last point, steepest grade in %) of each run of segments whose grade exceeds [maxSlope] %,
     * up or down.
     */
    private fun steepStretches(ele: List<Double>, seg: List<Double>, maxSlope: Double): List<Triple<Int, Int, Double>> {
        val grade = seg.indices.map { i -> if (seg[i] < 0.5) 0.0 else abs(ele[i + 1] - ele[i]) / seg[i] * 100 }
        val out = ArrayList<Triple<Int, Int, Double>>()
        var i = 0
        while (i < grade.size) {
            if (grade[i] <= maxSlope) { i++; continue }
            val from = i
            while (i < grade.size && grade[i] > maxSlope) i++
            out += Triple(from, i, grade.subList(from, i).max())
        }
        return out
    }

    /**
     * Made-up terrain in metres: gentle waves, and an escarpment like the Sudetic edge running north-west to
     * south-east through the map's starting centre (50.9, 16.6), 150 m higher to the south-west, up to about 19 % steep.
     */
    private fun elevation(lat: Double, lon: Double): Double {
        val northEastKm = ((lon - 16.6) * 70.1 + (lat - 50.9) * 111.2) / sqrt(2.0)
        return 200.0 + 100.0 * sin(lat * 50) + 20.0 * cos(lon * 30) + 75.0 * (1 - tanh(northEastKm / 0.4))
    }

    private fun gpx(route: JsonObject): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        append("""<gpx version="1.1" creator="StandInServer" xmlns="http://www.topografix.com/GPX/1/1">""")
        append("<trk><name>").append(route["id"]!!.jsonPrimitive.content).append("</name><trkseg>\n")
        route["geometry"]!!.jsonObject["coordinates"]!!.jsonArray.forEach { c ->
            val v = c.jsonArray.map { it.jsonPrimitive.double }
            append("""<trkpt lat="${v[1]}" lon="${v[0]}">""")
            if (v.size > 2) append("<ele>${v[2]}</ele>")
            append("</trkpt>\n")
        }
        append("</trkseg></trk></gpx>\n")
    }

    // ---------- geometry ----------

    private fun haversine(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first)
        val dLon = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2).let { it * it }
        return 2 * R * asin(min(1.0, sqrt(h)))
    }

    private fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val la1 = Math.toRadians(a.first); val la2 = Math.toRadians(b.first)
        val dLon = Math.toRadians(b.second - a.second)
        val y = sin(dLon) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLon)
        return Math.toDegrees(atan2(y, x))
    }

    private fun destination(p: Pair<Double, Double>, bearingDeg: Double, distM: Double): Pair<Double, Double> {
        val d = distM / R
        val br = Math.toRadians(bearingDeg)
        val la1 = Math.toRadians(p.first); val lo1 = Math.toRadians(p.second)
        val la2 = asin(sin(la1) * cos(d) + cos(la1) * sin(d) * cos(br))
        val lo2 = lo1 + atan2(sin(br) * sin(d) * cos(la1), cos(d) - sin(la1) * sin(la2))
        return Math.toDegrees(la2) to Math.toDegrees(lo2)
    }

    // ---------- HTTP helpers ----------

    private fun readJson(ex: HttpExchange): JsonObject? = try {
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
    } catch (e: Exception) {
        send(ex, 400, "text/plain", "bad JSON: ${e.message}".toByteArray()); null
    }

    private fun JsonObject.num(key: String): Double = this[key]!!.jsonPrimitive.double

    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val parts = LinkedHashMap<String, ByteArray>()
        val delim = "--$boundary".toByteArray()
        val next = "\r\n--$boundary".toByteArray()
        var pos = indexOf(body, delim, 0)
        if (pos < 0) return parts
        pos += delim.size
        while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            pos += 2 // CRLF after the delimiter
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            if (headerEnd < 0) break
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8)
            val end = indexOf(body, next, headerEnd + 4)
            if (end < 0) break
            val name = Regex("""name="([^"]*)"""").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headerEnd + 4, end)
            pos = end + next.size
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun sendJson(ex: HttpExchange, obj: JsonObject) =
        send(ex, 200, "application/json", obj.toString().toByteArray())

    private fun notFound(ex: HttpExchange) = send(ex, 404, "text/plain", "not found".toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", if (type.startsWith("text/") || type == "application/json") "$type; charset=utf-8" else type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun sendData(ex: HttpExchange, name: String, body: ByteArray) {
        if (name != cutOfflineFile) return send(ex, 200, "application/octet-stream", body)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body, 0, body.size / 2)
        ex.responseBody.flush() // then closed short of its length: the client sees the connection drop
    }

    private companion object {
        const val R = 6371000.0
    }
}
