// Stands in for the Twice servers: the Twice API, the old replay lookups and the stream playlists, every answer
// computed from seed.json; it also hosts the chat database (/db/) and the emoji storage (/storage/).
package kr.co.braterex.twice.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StubServer {
    data class Issued(
        val via: String, val viewerKey: String, val partnerUniqueId: String, val accessToken: String,
        val refreshToken: String, val chattingToken: String, val wmsAuthToken: String, val vodWmsAuthToken: String
    )
    data class Block(val by: String, val userKey: String, val timestamp: Long)
    data class Report(val by: String, val userKey: String, val chatKey: String)
    data class PlaylistRequest(val path: String, val wmsAuthSign: String?, val code: Int)

    // Recorded state for tests, cleared on start.
    val issued = CopyOnWriteArrayList<Issued>()
    val blocks = CopyOnWriteArrayList<Block>()
    val reports = CopyOnWriteArrayList<Report>()
    val playlistRequests = CopyOnWriteArrayList<PlaylistRequest>()
    val refreshCount get() = issued.count { it.via == "refresh" }
    lateinit var chat: ChatDatabaseHandler

    private class Partner(val id: Long, val uniqueId: String)
    private class Schedule(
        val scheduleId: Long, val partnerUniqueId: String, val title: String, @Volatile var status: String,
        val streamingUrl: String, val chatRoomKey: String, val banWords: List<String>, val macros: List<String>
    )
    private class Viewer(
        val key: String, val partnerUniqueId: String, val nickname: String, val role: String, val ticket: String,
        val id: String, val password: String, val schedules: List<Long>, val banned: Boolean
    )
    private class Replay(
        val scheduleId: Long, val mobileStreamUrl: String, val nickname: String, val title: String,
        val recordStartDate: String, val recordEndDate: String
    )
    private class OldVod(
        val vodId: String, val companyCode: String, val room: String, val url: String, val analnick: String,
        val title: String, val rec_date: String, val thumbnail_url: String, val rtmpurl: String
    )
    private class Seed(
        val partners: List<Partner>, val schedules: List<Schedule>, val viewers: List<Viewer>,
        val replays: List<Replay>, val oldVods: List<OldVod>
    )
    private class Req(val method: String, val path: String, val params: Map<String, String>, val auth: String?)
    private class Answer(val code: Int, val body: String = "", val type: String = "application/json")

    private val gson = Gson()
    private var server: HttpServer? = null
    @Volatile private lateinit var seed: Seed
    // stream path -> whether it wants a wmsAuthSign (schedule streams and replays do, old replays don't) and its
    // length in seconds (null: live)
    private class Stream(val needsSign: Boolean, val seconds: Long?)
    @Volatile private var streams = mapOf<String, Stream>()

    @Synchronized
    fun start() {
        if (server != null) return
        val base = System.getProperty("twice.server", "http://127.0.0.1:18480/")
        val text = javaClass.getResource("seed.json")!!.readText().replace("{server}", base)
        val json = gson.fromJson(text, JsonObject::class.java)
        seed = gson.fromJson(json, Seed::class.java)
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA)
        streams = seed.schedules.associate { URI(it.streamingUrl).path to Stream(true, null) } +
            seed.replays.associate {
                URI(it.mobileStreamUrl).path to Stream(true, (date.parse(it.recordEndDate)!!.time - date.parse(it.recordStartDate)!!.time) / 1000)
            } +
            seed.oldVods.associate { URI(it.url).path to Stream(false, 600) }
        listOf(issued, blocks, reports, playlistRequests).forEach { it.clear() }
        chat = ChatDatabaseHandler(json.getAsJsonObject("chat"))
        val uri = URI(base)
        server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
            createContext("/api/") { serve(it, ::api) }
            createContext("/live/") { serve(it, ::playlist) }
            createContext("/vod/") { serve(it, ::playlist) }
            createContext("/db/", chat)
            createContext("/storage/", StorageHandler())
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.run {
            stop(0)
            (executor as ExecutorService).shutdownNow()
        }
        server = null
    }

    /** Test hook: e.g. "END" once the live has ended. */
    fun setScheduleStatus(scheduleId: Long, status: String) {
        seed.schedules.first { it.scheduleId == scheduleId }.status = status
    }

    private fun serve(ex: HttpExchange, route: (Req) -> Answer) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = Req(
                ex.requestMethod, ex.requestURI.path, params(ex.requestURI.rawQuery) + params(body),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            )
            val answer = try { route(req) } catch (e: Exception) { fail(500, e.toString()) }
            val bytes = answer.body.toByteArray()
            ex.responseHeaders.add("Content-Type", "${answer.type}; charset=utf-8")
            ex.sendResponseHeaders(answer.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun params(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun ok(body: Any) = Answer(200, gson.toJson(body))
    private fun fail(code: Int, message: String) = Answer(code, gson.toJson(mapOf("message" to message)))

    private val routes: List<Pair<Regex, (Req, List<String>) -> Answer>> = listOf(
        Regex("POST partners/([^/]+)/schedules/(\\d+)/check") to { r, g -> check(g[1], g[2].toLong(), r) },
        Regex("POST partners/([^/]+)/login") to { r, g -> login(g[1], r) },
        Regex("POST partners/([^/]+)/refresh") to { r, g -> refresh(g[1], r) },
        Regex("GET partners/([^/]+)") to { _, g ->
            partner(g[1])?.let { ok(mapOf("id" to it.id, "uniqueId" to it.uniqueId)) } ?: fail(404, "unknown partner")
        },
        Regex("GET schedules/(\\d+)") to { _, g ->
            schedule(g[1].toLong())?.let { ok(scheduleJson(it)) } ?: fail(404, "unknown schedule")
        },
        Regex("GET partners/(\\d+)/schedules/(\\d+)/vods") to { r, g -> vods(g[1].toLong(), g[2].toLong(), r) },
        Regex("GET partners/(\\d+)/schedules/(\\d+)/viewer") to { r, g -> viewerStatus(g[1].toLong(), g[2].toLong(), r) },
        Regex("(POST|DELETE) viewers/([^/]+)/block") to { r, g -> block(g[2], r) },
        Regex("POST viewers/([^/]+)/report") to { r, g ->
            viewerOf(r.auth)?.let {
                reports += Report(it.key, g[1], r.params["chatKey"].orEmpty())
                ok(emptyMap<String, String>())
            } ?: fail(401, "invalid access token")
        },
        Regex("GET oldvod/vod") to { r, _ -> oldVodXml(r) },
        Regex("GET oldvod/room") to { r, _ ->
            val items = seed.oldVods.filter { it.room == r.params["bRoom"] && it.companyCode == r.params["companyCode"] }
            if (items.isEmpty()) fail(404, "unknown room") else ok(mapOf("data" to items))
        },
    )

    private fun api(r: Req): Answer {
        val key = "${r.method} ${r.path.removePrefix("/api/")}"
        for ((re, handler) in routes) re.matchEntire(key)?.let { return handler(r, it.groupValues) }
        return fail(404, "no such API")
    }

    private fun partner(uniqueId: String) = seed.partners.find { it.uniqueId == uniqueId }
    private fun schedule(id: Long) = seed.schedules.find { it.scheduleId == id }
    private fun viewer(key: String) = seed.viewers.first { it.key == key }
    private fun viewerOf(accessToken: String?) =
        issued.find { accessToken != null && it.accessToken == accessToken }?.let { viewer(it.viewerKey) }

    private fun scheduleJson(s: Schedule) = mapOf(
        "scheduleId" to s.scheduleId, "partnerUniqueId" to s.partnerUniqueId, "title" to s.title,
        "scheduleStatus" to s.status, "streamingUrl" to s.streamingUrl, "chatRoomKey" to s.chatRoomKey,
        "banWords" to s.banWords, "macros" to s.macros
    )

    private fun token(kind: String) = "$kind-${UUID.randomUUID()}"

    // A JWT whose subject is the viewer's chat user key "<partnerUniqueId>-<viewerKey>".
    private fun jwt(sub: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = mapOf("sub" to sub, "iat" to System.currentTimeMillis() / 1000, "jti" to UUID.randomUUID().toString())
        val payload = b64.encodeToString(gson.toJson(claims).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("twice-stub".toByteArray(), "HmacSHA256")) }
        return "$head.$payload." + b64.encodeToString(mac.doFinal("$head.$payload".toByteArray()))
    }

    private fun issue(via: String, v: Viewer, refreshToken: String = token("rt")) = Issued(
        via, v.key, v.partnerUniqueId, token("at"), refreshToken, jwt("${v.partnerUniqueId}-${v.key}"),
        token("wms"), token("vodwms")
    ).also { issued += it }

    private fun check(partnerUniqueId: String, scheduleId: Long, r: Req): Answer {
        val p = partner(partnerUniqueId) ?: return fail(404, "unknown partner")
        schedule(scheduleId)?.takeIf { it.partnerUniqueId == partnerUniqueId } ?: return fail(404, "unknown schedule")
        val v = seed.viewers.find { it.partnerUniqueId == partnerUniqueId && it.ticket == r.params["ticket"] }
            ?: return fail(403, "unknown ticket")
        if (scheduleId !in v.schedules) return fail(401, "ticket not valid for this schedule")
        val t = issue("check", v)
        val token = mapOf(
            "refreshToken2" to t.refreshToken, "accessToken" to t.accessToken, "chattingToken" to t.chattingToken,
            "wmsAuthToken" to t.wmsAuthToken, "vodWmsAuthToken" to t.vodWmsAuthToken
        )
        return ok(mapOf("token" to token, "partnerId" to p.id, "nickname" to v.nickname))
    }

    private fun login(partnerUniqueId: String, r: Req): Answer {
        val p = partner(partnerUniqueId) ?: return fail(404, "unknown partner")
        val v = seed.viewers.find {
            it.partnerUniqueId == partnerUniqueId && it.id == r.params["id"] && it.password == r.params["pw"]
        } ?: return fail(401, "wrong id or password")
        val t = issue("login", v)
        return ok(mapOf("token" to mapOf("refreshToken2" to t.refreshToken), "partnerId" to p.id, "nickname" to v.nickname))
    }

    private fun refresh(partnerUniqueId: String, r: Req): Answer {
        partner(partnerUniqueId) ?: return fail(404, "unknown partner")
        val old = issued.find { it.refreshToken == r.params["refreshToken"] && it.partnerUniqueId == partnerUniqueId }
            ?: return fail(401, "invalid refresh token")
        val s = r.params["scheduleKey"]?.toLongOrNull()?.let(::schedule) ?: return fail(404, "unknown schedule")
        val v = viewer(old.viewerKey)
        if (s.scheduleId !in v.schedules) return fail(401, "not allowed for this schedule")
        val t = issue("refresh", v, old.refreshToken)
        return ok(mapOf(
            "accessToken" to t.accessToken, "chattingToken" to t.chattingToken,
            "wmsAuthToken" to t.wmsAuthToken, "vodWmsAuthToken" to t.vodWmsAuthToken
        ))
    }

    private fun vods(partnerId: Long, scheduleId: Long, r: Req): Answer {
        val s = schedule(scheduleId)?.takeIf { partner(it.partnerUniqueId)?.id == partnerId } ?: return fail(404, "unknown schedule")
        val v = viewerOf(r.auth) ?: return fail(401, "invalid access token")
        if (scheduleId !in v.schedules) return fail(401, "not allowed for this schedule")
        val content = seed.replays.filter { it.scheduleId == scheduleId }.map {
            val start = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA).parse(it.recordStartDate)!!.time
            mapOf(
                "mobileStreamUrl" to it.mobileStreamUrl, "nickname" to it.nickname, "title" to it.title,
                "recordStartDate" to it.recordStartDate, "recordEndDate" to it.recordEndDate, "timeStamp" to "$start"
            )
        }
        return ok(mapOf("content" to content))
    }

    // A token viewer is judged by the seed; a nickname is banned when a banned viewer of the partner bears it.
    private fun viewerStatus(partnerId: Long, scheduleId: Long, r: Req): Answer {
        val s = schedule(scheduleId)?.takeIf { partner(it.partnerUniqueId)?.id == partnerId } ?: return fail(404, "unknown schedule")
        if (r.auth != null) {
            val v = viewerOf(r.auth) ?: return fail(401, "invalid access token")
            return ok(mapOf("role" to v.role, "banned" to v.banned))
        }
        val banned = seed.viewers.any { it.partnerUniqueId == s.partnerUniqueId && it.nickname == r.params["nickname"] && it.banned }
        return ok(mapOf("role" to "GUEST", "banned" to banned))
    }

    private fun block(userKey: String, r: Req): Answer {
        val v = viewerOf(r.auth) ?: return fail(401, "invalid access token")
        blocks.removeIf { it.by == v.key && it.userKey == userKey }
        if (r.method == "DELETE") return Answer(204)
        val timestamp = System.currentTimeMillis()
        blocks += Block(v.key, userKey, timestamp)
        return ok(mapOf("timestamp" to timestamp))
    }

    private fun oldVodXml(r: Req): Answer {
        val o = seed.oldVods.find { it.vodId == r.params["vodId"] && it.companyCode == r.params["companyCode"] }
            ?: return fail(404, "unknown vod")
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vod><Url>${esc(o.url)}</Url>" +
            "<AnalNick>${esc(o.analnick)}</AnalNick><vodTitle>${esc(o.title)}</vodTitle></vod>"
        return Answer(200, xml, "application/xml")
    }

    // A live stream answers a tiny HLS media playlist. A replay answers a DASH manifest as long as the recording with
    // one audio track in a codec no decoder here plays, so the player plays it through in silence. Each request is
    // recorded.
    private fun playlist(r: Req): Answer {
        val sign = r.params["wmsAuthSign"]
        val stream = streams[r.path]
        val answer = when {
            stream == null -> fail(404, "unknown stream")
            stream.needsSign && issued.none { it.wmsAuthToken == sign || it.vodWmsAuthToken == sign } ->
                fail(403, "invalid wmsAuthSign")
            // The live playlist never advances and lacks EXT-X-ENDLIST, so an HLS player treats it
            // as live and keeps reloading the same single segment.
            stream.seconds == null -> Answer(
                200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nsegment0.ts\n",
                "application/vnd.apple.mpegurl"
            )
            else -> Answer(
                200, "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" " +
                    "mediaPresentationDuration=\"PT${stream.seconds}S\" minBufferTime=\"PT2S\"><Period><AdaptationSet " +
                    "mimeType=\"audio/mp4\" codecs=\"ac-3\"><Representation id=\"a\" bandwidth=\"64000\"><BaseURL>audio.mp4" +
                    "</BaseURL><SegmentBase indexRange=\"0-0\"/></Representation></AdaptationSet></Period></MPD>",
                "application/dash+xml"
            )
        }
        playlistRequests += PlaylistRequest(r.path, sign, answer.code)
        return answer
    }
}
