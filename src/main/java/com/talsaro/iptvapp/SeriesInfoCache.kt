/*
 * Remembers the raw response for only the last saved series id, process-wide; saving another id
 * replaces both values.
 */
package com.talsaro.iptvapp

object SeriesInfoCache {

    private var cachedSeriesId: String? = null
    private var cachedResponse: String? = null

    fun guardar(seriesId: String, response: String) {
        cachedSeriesId = seriesId
        cachedResponse = response
    }

    /**
     * Returns null for any id other than the last saved one, and after limpiar.
     */
    fun obtener(seriesId: String): String? {
        return if (cachedSeriesId == seriesId) {
            cachedResponse
        } else {
            null
        }
    }

    fun limpiar() {
        cachedSeriesId = null
        cachedResponse = null
    }
}
