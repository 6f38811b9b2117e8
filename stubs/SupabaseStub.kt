// Stand-in for the app's Supabase / PostgREST back end (BuildConfig.SUPABASE_URL and the
// remote-ui host of RemoteAppBackgroundView), used by the app's start command and tests.
// GET /rest/v1/<table> answers from <data>/supabase/<table>.json (a JSON array of rows) with the
// PostgREST query parts the app uses: select=, <col>=eq.<value>, order=<col>.asc|desc, limit=.
// Requests need the header "apikey: <key>". Also serves /images/<name>.png placeholders.
package com.talsaro.iptvapp.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStub(
    dataDir: File = File("stubs/data"),
    private val apiKey: String = "YOUR_SUPABASE_PUBLISHABLE_KEY",
    port: Int = 0
) : StubServer(port) {
    private val tables = File(dataDir, "supabase")

    override fun handle(req: StubRequest) {
        val p = req.segments
        if (p.size == 2 && p[0] == "images") return serveImage(req, tables)
        if (p.size != 3 || p[0] != "rest" || p[1] != "v1") return req.json(404, errorJson("not found"))
        if (req.header("apikey") != apiKey) {
            val message = if (req.header("apikey") == null) "No API key found in request" else "Invalid API key"
            return req.json(401, JSONObject().put("message", message)
                .put("hint", "Double check your Supabase `anon` or `service_role` API key.").toString())
        }
        val file = File(tables, "${p[2]}.json")
        if (!p[2].matches(Regex("[a-z0-9_]+")) || !file.isFile) {
            return req.json(404, pgError("42P01", "relation \"public.${p[2]}\" does not exist"))
        }
        var rows = JSONArray(readData(file)).objects()
        // Columns are only the keys found in the file's rows, so on a table with no rows any
        // filter, order or non-star select fails with 42703, while PostgREST checks names against
        // the table's schema.
        val columns = rows.flatMap { it.keys().asSequence().toList() }.toSet()
        fun unknown(cols: List<String>) = cols.firstOrNull { it != "*" && it !in columns }
            ?.let { pgError("42703", "column ${p[2]}.$it does not exist") }

        for ((name, value) in req.params) {
            if (name in setOf("select", "order", "limit", "offset")) continue
            unknown(listOf(name))?.let { return req.json(400, it) }
            // Only eq. is understood here; PostgREST also takes operators such as neq., gt., lt.,
            // like., is. and in., which this stub turns away with PGRST100.
            if (!value.startsWith("eq.")) return req.json(400, pgError("PGRST100", "unsupported filter $name=$value"))
            rows = rows.filter { text(it, name) == value.removePrefix("eq.") }
        }
        req.param("order")?.let { order ->
            val specs = order.split(',').map { it.split('.') }
            unknown(specs.map { it[0] })?.let { return req.json(400, it) }
            rows = rows.sortedWith { a, b ->
                specs.asSequence().map { s -> compare(a, b, s[0]) * if (s.getOrNull(1) == "desc") -1 else 1 }
                    .firstOrNull { it != 0 } ?: 0
            }
        }
        req.param("offset")?.toIntOrNull()?.let { rows = rows.drop(it) }
        req.param("limit")?.toIntOrNull()?.let { rows = rows.take(it) }
        val select = req.param("select")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        unknown(select.orEmpty())?.let { return req.json(400, it) }
        val out = JSONArray()
        rows.forEach { row ->
            out.put(if (select == null || "*" in select) row else JSONObject().apply {
                select.forEach { put(it, row.opt(it) ?: JSONObject.NULL) }
            })
        }
        req.json(200, out.toString())
    }

    private fun text(row: JSONObject, col: String) = if (row.isNull(col)) "null" else row.get(col).toString()

    /** Numbers as numbers, anything else as text; nulls sort last (first when descending). */
    private fun compare(a: JSONObject, b: JSONObject, col: String): Int {
        val x = a.opt(col).takeUnless { a.isNull(col) }
        val y = b.opt(col).takeUnless { b.isNull(col) }
        return when {
            x == null || y == null -> (if (x == null) 1 else 0) - (if (y == null) 1 else 0)
            x is Number && y is Number -> x.toDouble().compareTo(y.toDouble())
            else -> x.toString().compareTo(y.toString())
        }
    }

    private fun pgError(code: String, message: String) =
        JSONObject().put("code", code).put("details", JSONObject.NULL).put("hint", JSONObject.NULL)
            .put("message", message).toString()
}
