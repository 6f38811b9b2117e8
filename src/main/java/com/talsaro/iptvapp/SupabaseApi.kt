/*
 * Fetches live sections, live groups, group assignments, quick access sections and their
 * assignments from a Supabase REST endpoint, and turns each JSON array into a list of data
 * objects. Every public fetch first checks the configuration, then builds a PostgREST query URL
 * and hands it to hacerGet, which sends an asynchronous GET with the publishable key. The raw body
 * comes back through a callback that parses the rows, skips incomplete ones and passes the list
 * on. Configuration, network, HTTP and parse problems all end in the single error callback as a
 * text message.
 */
package com.talsaro.iptvapp

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state apart from the shared client, so the five fetches can be called in any order or
 * at the same time.
 */
object SupabaseApi {

    /**
     * One client is shared by every request, so connections and threads are reused; a call that
     * runs past these timeouts reaches onFailure and then onError.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * This is read on every access, so a system property set at runtime overrides the build value
     * for later calls; trailing slashes are stripped so the "/rest/v1/..." paths join without a
     * double slash.
     */
    private val baseUrl: String
        get() = System.getProperty("supabase.url", BuildConfig.SUPABASE_URL).trim().trimEnd('/')

    /**
     * Sent as the apikey header on every request; trimming keeps stray whitespace from the
     * properties file out of the header.
     */
    private val publishableKey: String
        get() = BuildConfig.SUPABASE_PUBLISHABLE_KEY.trim()

    /**
     * Returns the message for the first missing setting, URL before key, or null when both are
     * present; a value that is blank after trimming counts as missing.
     */
    private fun validarConfiguracion(): String? {
        if (baseUrl.isBlank()) return "Falta SUPABASE_URL en local.properties"
        if (publishableKey.isBlank()) return "Falta SUPABASE_PUBLISHABLE_KEY en local.properties"
        return null
    }

    fun obtenerSeccionesEnVivo(
        onSuccess: (List<SupabaseLiveSection>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Configuration errors reach onError at once on the calling thread, before any request is
        // made; every other error arrives later from the network thread.
        val errorConfig = validarConfiguracion()
        if (errorConfig != null) {
            onError(errorConfig)
            return
        }

        // Asks PostgREST for enabled rows only, already sorted by sort_order ascending, and the
        // parsed list keeps that order.
        val url = "$baseUrl/rest/v1/live_sections" +
            "?select=id,key,name,image_url,enabled,sort_order" +
            "&enabled=eq.true" +
            "&order=sort_order.asc"

        hacerGet(url, { body ->
            try {
                val out = mutableListOf<SupabaseLiveSection>()
                val arr = JSONArray(body)
                for (i in 0 until arr.length()) {
                    // An array entry that is not an object is skipped instead of failing the whole
                    // parse.
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id").trim()
                    val key = o.optString("key").trim()
                    val name = o.optString("name").trim()
                    // A row missing any of these required fields after trimming is dropped
                    // silently; for example, an entry with id and key but a name of "  " is left
                    // out.
                    if (id.isBlank() || key.isBlank() || name.isBlank()) continue
                    // A missing enabled defaults to true and a missing sort_order to 0; image_url
                    // goes through textoNullable, so it is never null.
                    out.add(
                        SupabaseLiveSection(
                            id = id,
                            key = key,
                            name = name,
                            imageUrl = textoNullable(o, "image_url"),
                            enabled = o.optBoolean("enabled", true),
                            sortOrder = o.optInt("sort_order", 0)
                        )
                    )
                }
                // onSuccess runs inside the try, so an exception thrown by the caller's own
                // callback is also caught and reported through onError as an invalid response.
                onSuccess(out)
            } catch (e: Exception) {
                // This also covers a body that is not a JSON array, such as an error object,
                // because JSONArray(body) throws in that case.
                onError("Respuesta inválida de live_sections: ${e.message}")
            }
        }, onError)
    }

    fun obtenerGruposEnVivo(
        onSuccess: (List<SupabaseLiveGroup>) -> Unit,
        onError: (String) -> Unit
    ) {
        val errorConfig = validarConfiguracion()
        if (errorConfig != null) {
            onError(errorConfig)
            return
        }

        val url = "$baseUrl/rest/v1/live_groups" +
            "?select=id,section_id,key,name,image_url,enabled,sort_order" +
            "&enabled=eq.true" +
            "&order=sort_order.asc"

        hacerGet(url, { body ->
            try {
                val out = mutableListOf<SupabaseLiveGroup>()
                val arr = JSONArray(body)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id").trim()
                    val sectionId = o.optString("section_id").trim()
                    val key = o.optString("key").trim()
                    val name = o.optString("name").trim()
                    // Groups also need a non-blank section_id, so a group without one is dropped.
                    if (id.isBlank() || sectionId.isBlank() || key.isBlank() || name.isBlank()) continue
                    out.add(
                        SupabaseLiveGroup(
                            id = id,
                            sectionId = sectionId,
                            key = key,
                            name = name,
                            imageUrl = textoNullable(o, "image_url"),
                            enabled = o.optBoolean("enabled", true),
                            sortOrder = o.optInt("sort_order", 0)
                        )
                    )
                }
                onSuccess(out)
            } catch (e: Exception) {
                onError("Respuesta inválida de live_groups: ${e.message}")
            }
        }, onError)
    }

    fun obtenerAsignacionesGrupos(
        onSuccess: (List<SupabaseLiveGroupAssignment>) -> Unit,
        onError: (String) -> Unit
    ) {
        val errorConfig = validarConfiguracion()
        if (errorConfig != null) {
            onError(errorConfig)
            return
        }

        val url = "$baseUrl/rest/v1/live_group_assignments" +
            "?select=group_id,category_id,category_name,custom_name,enabled,sort_order" +
            "&enabled=eq.true" +
            "&order=sort_order.asc"

        hacerGet(url, { body ->
            try {
                val out = mutableListOf<SupabaseLiveGroupAssignment>()
                val arr = JSONArray(body)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val groupId = o.optString("group_id").trim()
                    val categoryId = o.optString("category_id").trim()
                    // Both ids are required; category_name and custom_name are optional and come
                    // out as "" when they are absent or null.
                    if (groupId.isBlank() || categoryId.isBlank()) continue
                    out.add(
                        SupabaseLiveGroupAssignment(
                            groupId = groupId,
                            categoryId = categoryId,
                            categoryName = textoNullable(o, "category_name"),
                            customName = textoNullable(o, "custom_name"),
                            enabled = o.optBoolean("enabled", true),
                            sortOrder = o.optInt("sort_order", 0)
                        )
                    )
                }
                onSuccess(out)
            } catch (e: Exception) {
                onError("Respuesta inválida de live_group_assignments: ${e.message}")
            }
        }, onError)
    }

    fun obtenerAccesosRapidos(
        onSuccess: (List<SupabaseQuickAccessSection>) -> Unit,
        onError: (String) -> Unit
    ) {
        val errorConfig = validarConfiguracion()
        if (errorConfig != null) {
            onError(errorConfig)
            return
        }

        // Unlike the other four queries, this one has no enabled=eq.true filter, so disabled quick
        // access sections are returned too, carrying enabled = false from the row.
        val url = "$baseUrl/rest/v1/quick_access_sections" +
            "?select=id,key,name,image_url,enabled,sort_order" +
            "&order=sort_order.asc"

        hacerGet(url, { body ->
            try {
                val out = mutableListOf<SupabaseQuickAccessSection>()
                val arr = JSONArray(body)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id").trim()
                    val key = o.optString("key").trim()
                    val name = o.optString("name").trim()
                    if (id.isBlank() || key.isBlank() || name.isBlank()) continue
                    out.add(
                        SupabaseQuickAccessSection(
                            id = id,
                            key = key,
                            name = name,
                            imageUrl = textoNullable(o, "image_url"),
                            enabled = o.optBoolean("enabled", true),
                            sortOrder = o.optInt("sort_order", 0)
                        )
                    )
                }
                onSuccess(out)
            } catch (e: Exception) {
                onError("Respuesta inválida de quick_access_sections: ${e.message}")
            }
        }, onError)
    }

    fun obtenerAsignacionesAccesos(
        onSuccess: (List<SupabaseQuickAccessAssignment>) -> Unit,
        onError: (String) -> Unit
    ) {
        val errorConfig = validarConfiguracion()
        if (errorConfig != null) {
            onError(errorConfig)
            return
        }

        // Each row pairs a quick_access_id with a category_id, and both must be non-blank to be
        // kept.
        val url = "$baseUrl/rest/v1/quick_access_assignments" +
            "?select=quick_access_id,category_id,category_name,custom_name,enabled,sort_order" +
            "&enabled=eq.true" +
            "&order=sort_order.asc"

        hacerGet(url, { body ->
            try {
                val out = mutableListOf<SupabaseQuickAccessAssignment>()
                val arr = JSONArray(body)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val quickAccessId = o.optString("quick_access_id").trim()
                    val categoryId = o.optString("category_id").trim()
                    if (quickAccessId.isBlank() || categoryId.isBlank()) continue
                    out.add(
                        SupabaseQuickAccessAssignment(
                            quickAccessId = quickAccessId,
                            categoryId = categoryId,
                            categoryName = textoNullable(o, "category_name"),
                            customName = textoNullable(o, "custom_name"),
                            enabled = o.optBoolean("enabled", true),
                            sortOrder = o.optInt("sort_order", 0)
                        )
                    )
                }
                onSuccess(out)
            } catch (e: Exception) {
                onError("Respuesta inválida de quick_access_assignments: ${e.message}")
            }
        }, onError)
    }

    // Devuelve "" cuando el campo es JSON null o contiene el texto "null"
    private fun textoNullable(o: JSONObject, key: String): String {
        // A missing key also gives "" here, because isNull is true both for absent keys and for
        // JSON null.
        if (o.isNull(key)) return ""
        val valor = o.optString(key).trim()
        // The comparison ignores case, so "NULL" or "Null" become "" as well; any other text is
        // returned trimmed.
        return if (valor.equals("null", ignoreCase = true)) "" else valor
    }

    private fun hacerGet(
        url: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Only the publishable key is sent, as the apikey header; Accept asks for JSON so the body
        // can go straight into JSONArray.
        val request = Request.Builder()
            .url(url)
            .get()
            .header("apikey", publishableKey)
            .header("Accept", "application/json")
            .build()

        // enqueue returns at once, and OkHttp later calls onFailure or onResponse on its own
        // background thread, so callers must switch threads themselves before touching UI.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // e.message can be null, which is why the fixed fallback text is there.
                onError(e.message ?: "Error de conexión con Supabase")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns below, which
                // frees the connection.
                response.use {
                    // The body is read before the status check so error responses can include it.
                    // A missing body becomes "". A connection lost while it is read reaches onError.
                    val body = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // Calling onFailure reuses its message fallback, so a read that breaks
                        // partway gives the same kind of text as a failed connection.
                        onFailure(call, e)
                        return
                    }
                    // Any status outside 200–299 counts as an error; a 404, for example, produces
                    // "Supabase HTTP 404: " followed by the body text.
                    if (!it.isSuccessful) {
                        onError("Supabase HTTP ${it.code}: $body")
                        return
                    }
                    // The body is passed on unparsed, and each public fetch parses it into its own
                    // type.
                    onSuccess(body)
                }
            }
        })
    }
}
