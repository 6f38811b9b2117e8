// Shared plumbing of the stand-in servers (XtreamStub, SupabaseStub) used by the app's start command
// and tests: a loopback-only JDK HttpServer, request parsing, JSON / file replies with HTTP Range
// support, and generated solid-colour PNG placeholders for the image URLs found in the data files.
package com.talsaro.iptvapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** A server bound to 127.0.0.1 on [port] (0 = any free port). [url] is valid after [start]. */
abstract class StubServer(private val port: Int) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val url: String
        get() = "http://127.0.0.1:" + (server ?: error("server not started")).address.port

    @Synchronized
    fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newFixedThreadPool(8)
        s.executor = pool
        s.createContext("/") { ex ->
            ex.use {
                try {
                    val req = StubRequest(ex)
                    if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") {
                        req.json(405, errorJson("method not allowed"))
                    } else {
                        handle(req)
                    }
                } catch (e: Exception) {
                    runCatching { StubRequest(ex).json(500, errorJson(e.toString())) }
                }
            }
        }
        s.start()
        server = s
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    protected abstract fun handle(req: StubRequest)

    /** Reads a data file, putting this server's base URL in place of {BASE}. */
    protected fun readData(file: File): String = file.readText().replace("{BASE}", url)

    /** GET /images/<name>.png: a placeholder PNG, only for names the JSON files in [dataDir] use. */
    protected fun serveImage(req: StubRequest, dataDir: File) {
        val name = req.segments.last().removeSuffix(".png")
        val used = dataDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .any { it.readText().contains("/images/$name.png") }
        if (!req.segments.last().endsWith(".png") || !used) return req.json(404, errorJson("no such image"))
        req.bytes(placeholderPng(name), "image/png")
    }
}

fun errorJson(message: String): String = JSONObject().put("message", message).toString()

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

class StubRequest(val ex: HttpExchange) {
    /** Decoded path with repeated slashes collapsed ("//direct/x" is "/direct/x"). */
    val path: String = ex.requestURI.let { u ->
        // "//direct/x" parses as authority "direct" + path "/x": put the authority back in the path
        if (u.scheme == null && u.authority != null) "/${u.authority}${u.path.orEmpty()}" else u.path.orEmpty()
    }.replace(Regex("/{2,}"), "/")
    val segments: List<String> = path.split('/').filter { it.isNotEmpty() }
    val params: List<Pair<String, String>> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .map { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }

    fun param(name: String): String? = params.firstOrNull { it.first == name }?.second
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun json(code: Int, body: String) = send(code, body.toByteArray(), "application/json; charset=utf-8")

    fun send(code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    /** Sends [data] whole (200) or the part asked for by a "Range: bytes=a-b" header (206 / 416). */
    fun bytes(data: ByteArray, type: String) {
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(200, data, type)
        val (a, b) = range.destructured
        val size = data.size
        val from = if (a.isEmpty()) size - (b.toIntOrNull() ?: 0) else a.toIntOrNull() ?: size
        val to = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLongOrNull() ?: 0L, size - 1L).toInt()
        if (from < 0 || from >= size || from > to) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            return send(416, ByteArray(0), type)
        }
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/$size")
        send(206, data.copyOfRange(from, to + 1), type)
    }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")
}

val mediaTypes = mapOf(
    "ts" to "video/mp2t", "m3u8" to "application/vnd.apple.mpegurl", "mp4" to "video/mp4",
    "mkv" to "video/x-matroska", "png" to "image/png"
)

/** A [width]x[height] RGB PNG of one colour taken from the MD5 of [name]. */
fun placeholderPng(name: String, width: Int = 160, height: Int = 90): ByteArray {
    val rgb = MessageDigest.getInstance("MD5").digest(name.toByteArray()).copyOf(3)
    val row = ByteArray(1 + 3 * width).also { r -> for (x in 0 until width) rgb.copyInto(r, 1 + 3 * x) }
    val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { z -> repeat(height) { z.write(row) } } }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
