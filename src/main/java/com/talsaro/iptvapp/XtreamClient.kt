/*
 * Fetches catalogue data from a player_api.php endpoint and builds playback URLs, using the server
 * address and credentials held in XtreamConfig. Each fetch method puts an action and an optional
 * id into a query string, and hacerPeticionUrl sends it asynchronously on one shared OkHttpClient.
 * The response text goes to onSuccess, and failures go to onError as a plain message. An error
 * while building the URL is reported through onError on the calling thread, while network results
 * arrive later on an OkHttp background thread. The construirUrl methods only build path-based URLs
 * and do no network I/O.
 */
package com.talsaro.iptvapp

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object XtreamClient {

    /**
     * This one client serves every request, so all calls share its connection pool and dispatcher
     * threads.
     */
    private val client = OkHttpClient()

    fun obtenerCategoriasTv(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_live_categories",
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun obtenerCanalesTv(
        categoryId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_live_streams",
            categoryId = categoryId,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Uses the same action as obtenerCanalesTv, but the query carries no category_id parameter.
     */
    fun obtenerTodosLosCanalesTv(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_live_streams",
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun obtenerCategoriasPeliculas(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_vod_categories",
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun obtenerPeliculas(
        categoryId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_vod_streams",
            categoryId = categoryId,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Uses the same action as obtenerPeliculas, but the query carries no category_id parameter.
     */
    fun obtenerTodasLasPeliculas(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_vod_streams",
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun obtenerInfoPelicula(
        movieId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The try only covers building the URL: toHttpUrl throws IllegalArgumentException when
        // SERVER is not a valid http or https URL. That error goes to onError right away instead
        // of reaching the caller.
        try {
            val url = "${XtreamConfig.SERVER}/player_api.php"
                .toHttpUrl()
                .newBuilder()
                .addQueryParameter("username", XtreamConfig.USERNAME)
                .addQueryParameter("password", XtreamConfig.PASSWORD)
                .addQueryParameter("action", "get_vod_info")
                .addQueryParameter("vod_id", movieId)
                .build()

            hacerPeticionUrl(
                url = url.toString(),
                onSuccess = onSuccess,
                onError = onError
            )

        } catch (e: Exception) {
            onError(e.message ?: "Error desconocido")
        }
    }

    fun obtenerCategoriasSeries(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_series_categories",
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun obtenerSeries(
        categoryId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_series",
            categoryId = categoryId,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Uses the same action as obtenerSeries, but the query carries no category_id parameter.
     */
    fun obtenerTodasLasSeries(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        hacerPeticion(
            action = "get_series",
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun obtenerInfoSerie(
        seriesId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val url = "${XtreamConfig.SERVER}/player_api.php"
                .toHttpUrl()
                .newBuilder()
                .addQueryParameter("username", XtreamConfig.USERNAME)
                .addQueryParameter("password", XtreamConfig.PASSWORD)
                .addQueryParameter("action", "get_series_info")
                .addQueryParameter("series_id", seriesId)
                .build()

            hacerPeticionUrl(
                url = url.toString(),
                onSuccess = onSuccess,
                onError = onError
            )

        } catch (e: Exception) {
            onError(e.message ?: "Error desconocido")
        }
    }

    /**
     * Produces SERVER/live/USERNAME/PASSWORD/<streamId>.m3u8, so streamId "123" ends in
     * ".../live/<user>/<pass>/123.m3u8". addPathSegment encodes each part, so a '/' inside a
     * credential stays within one segment. There is no try here, so an invalid SERVER throws to
     * the caller.
     */
    fun construirUrlCanalHls(streamId: String): String {
        return XtreamConfig.SERVER
            .toHttpUrl()
            .newBuilder()
            .addPathSegment("live")
            .addPathSegment(XtreamConfig.USERNAME)
            .addPathSegment(XtreamConfig.PASSWORD)
            .addPathSegment("$streamId.m3u8")
            .build()
            .toString()
    }

    /**
     * Uses the same path layout as construirUrlCanalHls, but the file ends in .ts.
     */
    fun construirUrlCanalTs(streamId: String): String {
        return XtreamConfig.SERVER
            .toHttpUrl()
            .newBuilder()
            .addPathSegment("live")
            .addPathSegment(XtreamConfig.USERNAME)
            .addPathSegment(XtreamConfig.PASSWORD)
            .addPathSegment("$streamId.ts")
            .build()
            .toString()
    }

    fun construirUrlPelicula(
        movieId: String,
        extension: String
    ): String {
        // trim runs before removePrefix, so " .mkv " becomes "mkv". An empty, blank or lone "."
        // extension falls back to "mp4". Only one leading dot is removed, so "..mkv" becomes
        // ".mkv".
        val safeExtension = extension
            .trim()
            .removePrefix(".")
            .ifBlank { "mp4" }

        return XtreamConfig.SERVER
            .toHttpUrl()
            .newBuilder()
            .addPathSegment("movie")
            .addPathSegment(XtreamConfig.USERNAME)
            .addPathSegment(XtreamConfig.PASSWORD)
            .addPathSegment("$movieId.$safeExtension")
            .build()
            .toString()
    }

    /**
     * Built the same way as construirUrlPelicula, but under the "series" path segment.
     */
    fun construirUrlEpisodio(
        episodeId: String,
        extension: String
    ): String {
        val safeExtension = extension
            .trim()
            .removePrefix(".")
            .ifBlank { "mp4" }

        return XtreamConfig.SERVER
            .toHttpUrl()
            .newBuilder()
            .addPathSegment("series")
            .addPathSegment(XtreamConfig.USERNAME)
            .addPathSegment(XtreamConfig.PASSWORD)
            .addPathSegment("$episodeId.$safeExtension")
            .build()
            .toString()
    }

    /**
     * Both parameters are optional. A null action or categoryId is left out of the query, and
     * every caller that passes no categoryId sends no category_id.
     */
    private fun hacerPeticion(
        action: String?,
        categoryId: String? = null,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val urlBuilder = "${XtreamConfig.SERVER}/player_api.php"
                .toHttpUrl()
                .newBuilder()
                .addQueryParameter("username", XtreamConfig.USERNAME)
                .addQueryParameter("password", XtreamConfig.PASSWORD)

            if (action != null) {
                urlBuilder.addQueryParameter("action", action)
            }

            if (categoryId != null) {
                urlBuilder.addQueryParameter("category_id", categoryId)
            }

            val url = urlBuilder.build()

            hacerPeticionUrl(
                url = url.toString(),
                onSuccess = onSuccess,
                onError = onError
            )

        } catch (e: Exception) {
            onError(e.message ?: "Error desconocido")
        }
    }

    /**
     * enqueue returns at once. The callbacks run on an OkHttp dispatcher thread, not on the thread
     * that called this method.
     */
    private fun hacerPeticionUrl(
        url: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val request = Request.Builder()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // An IOException with no message is reported with a generic connection text.
                onError(e.message ?: "Error de conexión")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns, so the
                // connection is released.
                response.use {
                    // For a code outside 200–299, such as 404, the result is "Error HTTP 404", and
                    // the body is never read.
                    if (!response.isSuccessful) {
                        onError("Error HTTP ${response.code}")
                        return
                    }

                    // A connection lost while the body is read still reaches onError.
                    val body = try {
                        response.body?.string()
                    } catch (e: IOException) {
                        // The read error goes through the same handler as a network failure, so
                        // both give the same kind of message. The return still leaves use, so the
                        // response is closed.
                        onFailure(call, e)
                        return
                    }

                    // A null body or one made only of whitespace counts as an error, so onSuccess
                    // only ever receives non-blank text.
                    if (body.isNullOrBlank()) {
                        onError("El servidor respondió vacío")
                    } else {
                        onSuccess(body)
                    }
                }
            }
        })
    }
}
