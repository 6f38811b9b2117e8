// Stand-in for the app's Xtream-Codes IPTV server (http://203.0.113.10:8080), used by the app's start
// command and tests. Answers /player_api.php (login and the catalogue actions the app sends) and the
// /live, /movie, /series playback paths from the JSON files in the data folder (users, live, vod,
// series) and the small media files in the media folder; also /direct/<file> for episode
// direct_source and /images/<name>.png placeholders.
package com.talsaro.iptvapp.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class XtreamStub(
    private val dataDir: File = File("stubs/data"),
    port: Int = 0,
    private val mediaDir: File = File(dataDir.absoluteFile.parentFile, "media")
) : StubServer(port) {

    override fun handle(req: StubRequest) {
        val p = req.segments
        when {
            req.path == "/player_api.php" -> api(req)
            p.size == 2 && p[0] == "images" -> serveImage(req, dataDir)
            p.size == 2 && p[0] == "direct" -> serveFile(req, File(mediaDir, p[1]))
            p.size == 4 && p[0] in setOf("live", "movie", "series") -> media(req, p)
            p.size == 5 && p[0] == "live" -> media(req, p)
            else -> req.json(404, errorJson("not found"))
        }
    }

    private fun load(name: String): JSONObject = JSONObject(readData(File(dataDir, "$name.json")))

    private fun user(name: String?): JSONObject? =
        load("users").getJSONArray("users").objects().firstOrNull { it.optString("username") == name }

    private fun api(req: StubRequest) {
        val user = user(req.param("username"))?.takeIf { it.optString("password") == req.param("password") }
        val action = req.param("action") ?: return req.json(200, login(user).toString())
        if (user == null) return req.json(401, login(null).toString())
        if (!user.optString("status").equals("Active", true)) {
            return req.json(403, JSONObject().put("user_info", JSONObject().put("auth", 0).put("status", user.optString("status"))).toString())
        }
        val category = req.param("category_id")
        val body: Any = when (action) {
            "get_live_categories" -> load("live").getJSONArray("categories")
            "get_vod_categories" -> load("vod").getJSONArray("categories")
            "get_series_categories" -> load("series").getJSONArray("categories")
            "get_live_streams" -> list(load("live").getJSONArray("streams"), category)
            "get_vod_streams" -> list(load("vod").getJSONArray("streams"), category)
            "get_series" -> list(load("series").getJSONArray("series"), category)
            "get_vod_info" -> find("vod", "streams", "stream_id", req.param("vod_id"))?.let {
                JSONObject().put("info", withInfo(it).put("movie_image", it.optString("stream_icon")))
                    .put("movie_data", flat(it))
            } ?: JSONObject()
            "get_series_info" -> find("series", "series", "series_id", req.param("series_id"))?.let {
                JSONObject().put("info", withInfo(it)).put("seasons", it.optJSONArray("seasons") ?: JSONArray())
                    .put("episodes", it.optJSONObject("episodes") ?: JSONObject())
            } ?: JSONObject()
            else -> return req.json(400, errorJson("unknown action $action"))
        }
        req.json(200, body.toString())
    }

    /** Login answer: auth 1 with the account's fields for a known user and password, else auth 0. */
    private fun login(user: JSONObject?): JSONObject {
        if (user == null) return JSONObject().put("user_info", JSONObject().put("auth", 0))
        val active = user.optString("status").equals("Active", true)
        // The copied account always gets active_cons "0" and the output formats m3u8 and ts,
        // whatever its data holds, while an Xtream Codes server reports the account's open
        // connections and the outputs allowed for it.
        val info = JSONObject(user.toString()).put("auth", 1)
            .put("message", if (active) "Bienvenido a NexPlay TV" else "Cuenta no activa: ${user.optString("status")}")
            .put("active_cons", "0").put("allowed_output_formats", JSONArray(listOf("m3u8", "ts")))
        val port = url.substringAfterLast(':')
        val server = JSONObject().put("url", "127.0.0.1").put("port", port).put("https_port", "")
            .put("server_protocol", "http").put("rtmp_port", "").put("timezone", "America/Mexico_City")
            .put("timestamp_now", System.currentTimeMillis() / 1000)
        return JSONObject().put("user_info", info).put("server_info", server)
    }

    /** The items of [items] (all, or those of [category]), without the detail-only fields. */
    private fun list(items: JSONArray, category: String?): JSONArray {
        val out = JSONArray()
        items.objects().filter { category == null || it.optString("category_id") == category }
            .forEach { out.put(flat(it).put("num", out.length() + 1)) }
        return out
    }

    private fun find(file: String, key: String, idField: String, id: String?): JSONObject? =
        load(file).getJSONArray(key).objects().firstOrNull { id != null && it.optString(idField) == id }

    private fun flat(o: JSONObject): JSONObject =
        JSONObject(o, o.keys().asSequence().filter { it !in DETAIL_FIELDS }.toList().toTypedArray())

    private fun withInfo(o: JSONObject): JSONObject {
        val out = flat(o)
        o.optJSONObject("info")?.let { info -> info.keys().forEach { out.put(it, info.get(it)) } }
        return out
    }

    /** /live|movie|series/U/P/<id>.<ext>, and /live/U/P/<id>/<segment>.ts for HLS segments. */
    private fun media(req: StubRequest, p: List<String>) {
        val user = user(p[1])?.takeIf { it.optString("password") == p[2] }
            ?: return req.json(401, errorJson("unauthorized"))
        if (!user.optString("status").equals("Active", true)) return req.json(403, errorJson("account not active"))
        val id = if (p.size == 5) p[3] else p[3].substringBeforeLast('.')
        val ext = p[3].substringAfterLast('.', "").lowercase()
        val notFound = { req.json(404, errorJson("not found")) }
        when (p[0]) {
            "live" -> {
                val stream = load("live").getJSONArray("streams").objects()
                    .firstOrNull { it.optString("stream_id") == id } ?: return notFound()
                val formats = stream.optJSONArray("formats")?.let { f -> List(f.length()) { f.getString(it) } }
                    ?: listOf("m3u8", "ts")
                when {
                    p.size == 4 && ext == "ts" && "ts" in formats -> serveFile(req, File(mediaDir, "live.ts"))
                    p.size == 4 && ext == "m3u8" && "m3u8" in formats -> req.bytes(livePlaylist(id).toByteArray(), mediaTypes.getValue("m3u8"))
                    p.size == 5 && "m3u8" in formats && p[4].endsWith(".ts") -> serveFile(req, File(mediaDir, "hls/${p[4]}"))
                    else -> notFound()
                }
            }
            "movie" -> find("vod", "streams", "stream_id", id)
                ?.takeIf { it.optString("container_extension").equals(ext, true) }
                ?.let { serveFile(req, File(mediaDir, "video.$ext")) } ?: notFound()
            else -> load("series").getJSONArray("series").objects()
                .flatMap { s -> s.optJSONObject("episodes")?.let { e -> e.keys().asSequence().flatMap { e.getJSONArray(it).objects() }.toList() }.orEmpty() }
                .firstOrNull { it.optString("id") == id && it.optString("container_extension").equals(ext, true) }
                ?.let { serveFile(req, File(mediaDir, "video.$ext")) } ?: notFound()
        }
    }

    /**
     * A live playlist: a window of three segments of hls/ (their URIs become "<id>/<segment>", i.e.
     * /live/U/P/<id>/<segment>) that moves on by one segment each time the player reloads it, with
     * no end. The segments repeat, so each one starts a new discontinuity.
     */
    private fun livePlaylist(id: String): String {
        val segments = File(mediaDir, "hls/live.m3u8").readLines().filter { it.endsWith(".ts") }
        // The window moves on once per playlist request for this id, counted across every client
        // and account rather than with elapsed time as on a real live stream, so with two players
        // reloading in turn each sees the window jump by two.
        val first = liveReloads.merge(id, 1L, Long::plus)!! - 1
        val lines = mutableListOf(
            "#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:2",
            "#EXT-X-MEDIA-SEQUENCE:$first", "#EXT-X-DISCONTINUITY-SEQUENCE:$first"
        )
        for (n in first until first + 3) {
            if (n > first) lines += "#EXT-X-DISCONTINUITY"
            lines += "#EXTINF:2.0,"
            lines += "$id/" + segments[(n % segments.size).toInt()]
        }
        return lines.joinToString("\n", postfix = "\n")
    }

    private val liveReloads = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** A file of the media folder, with Range support; 404 when it is not there. */
    private fun serveFile(req: StubRequest, file: File) {
        if (!file.isFile || !file.canonicalPath.startsWith(mediaDir.canonicalPath + File.separator)) {
            return req.json(404, errorJson("not found"))
        }
        req.bytes(file.readBytes(), mediaTypes[file.extension.lowercase()] ?: "application/octet-stream")
    }

    private companion object {
        val DETAIL_FIELDS = setOf("info", "seasons", "episodes", "formats")
    }
}
