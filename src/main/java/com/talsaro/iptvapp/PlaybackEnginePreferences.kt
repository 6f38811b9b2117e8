/*
 * Stores, for each account and content type, which playback engine to use and whether fallback is
 * on, in one private SharedPreferences file. Every key is prefixed with a hash that includes the
 * session username, so each user on the device sees separate settings. Reads map any stored value
 * to auto, native or enhanced, and resolveEngine turns auto into a concrete engine.
 * inferContentType picks a content type from launch intent extras, and that type selects which
 * stored mode applies.
 */
package com.talsaro.iptvapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import java.security.MessageDigest

object PlaybackEnginePreferences {
    const val ENGINE_AUTO = "auto"
    const val ENGINE_MEDIA3 = "media3_native"
    const val ENGINE_ENHANCED = "media3_enhanced"
    /**
     * These aliases hold the same strings as the two engine constants, so a comparison against
     * either name matches the same stored value.
     */
    const val ENGINE_NATIVE = ENGINE_MEDIA3
    const val ENGINE_VLC = ENGINE_ENHANCED

    const val TYPE_LIVE = "live"
    const val TYPE_SPORTS = "sports"
    const val TYPE_REALITY = "reality"
    const val TYPE_MOVIE = "movie"
    const val TYPE_SERIES = "series"
    const val TYPE_MULTIVIEW = "multiview"

    const val EXTRA_CONTENT_TYPE = "NEXPLAY_PLAYER_CONTENT_TYPE"
    const val EXTRA_START_POSITION_MS = "NEXPLAY_PLAYER_START_POSITION_MS"
    const val EXTRA_FORCE_MEDIA3 = "NEXPLAY_FORCE_MEDIA3_NATIVE"
    const val EXTRA_FORCE_NATIVE = EXTRA_FORCE_MEDIA3
    const val EXTRA_FORCE_ENHANCED = "NEXPLAY_FORCE_MEDIA3_ENHANCED"
    const val EXTRA_FORCE_VLC = EXTRA_FORCE_ENHANCED
    const val EXTRA_FALLBACK_USED = "NEXPLAY_PLAYER_FFMPEG_FALLBACK_USED"

    /**
     * This list decides which types setAll writes and which types setMode and inferContentType
     * accept.
     */
    val allTypes = listOf(TYPE_LIVE, TYPE_SPORTS, TYPE_REALITY, TYPE_MOVIE, TYPE_SERIES, TYPE_MULTIVIEW)

    private const val PREFS_NAME = "raza_tv_player_engine_v1"
    private const val KEY_FALLBACK = "fallback_enabled"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Per-account key prefix: first 24 hex chars of SHA-256(server|username)
    private fun accountKey(context: Context): String {
        val session = SessionManager(context)
        // The username is trimmed and lowercased, so " User1 " and "user1" share settings. A new
        // SessionManager is read on every lookup, so switching users switches settings at once.
        val key = "http://203.0.113.10:8080|${session.getUsername().trim().lowercase()}"
        return MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(24)
    }

    /**
     * For the suffix "engine_movie", the key is the 24 hex characters, then "::", then
     * "engine_movie".
     */
    private fun key(context: Context, suffix: String): String = "${accountKey(context)}::$suffix"
    private fun modeKey(context: Context, type: String): String = key(context, "engine_$type")

    fun getMode(context: Context, type: String): String {
        // Type is not checked against allTypes here, and a missing key reads as auto.
        val value = prefs(context).getString(modeKey(context, type), ENGINE_AUTO) ?: ENGINE_AUTO
        if (value == ENGINE_MEDIA3 || value == ENGINE_ENHANCED) return value
        // A stored "media3" maps to native and "vlc" maps to enhanced. Any other string reads as
        // auto.
        if (value == "media3") return ENGINE_MEDIA3
        if (value == "vlc") return ENGINE_ENHANCED
        return ENGINE_AUTO
    }

    fun setMode(context: Context, type: String, mode: String) {
        // Unknown types return without writing anything.
        if (type !in allTypes) return
        val normalized = when (mode) {
            ENGINE_MEDIA3 -> ENGINE_MEDIA3
            ENGINE_ENHANCED -> ENGINE_ENHANCED
            else -> ENGINE_AUTO
        }
        prefs(context).edit().putString(modeKey(context, type), normalized).apply()
    }

    fun setAll(context: Context, mode: String) {
        val normalized = when (mode) {
            ENGINE_MEDIA3 -> ENGINE_MEDIA3
            ENGINE_ENHANCED -> ENGINE_ENHANCED
            else -> ENGINE_AUTO
        }
        val editor = prefs(context).edit()
        // All six type keys are written through one editor and committed by a single apply.
        allTypes.forEach { editor.putString(modeKey(context, it), normalized) }
        editor.apply()
    }

    /**
     * The type is ignored, so auto resolves to enhanced for every content type.
     */
    fun defaultEngine(type: String): String = ENGINE_ENHANCED

    fun resolveEngine(context: Context, type: String): String {
        val selected = getMode(context, type)
        return if (selected == ENGINE_AUTO) defaultEngine(type) else selected
    }

    fun isEnhanced(context: Context, type: String): Boolean = resolveEngine(context, type) == ENGINE_ENHANCED

    /**
     * When the flag has never been set for this account, fallback counts as enabled.
     */
    fun fallbackEnabled(context: Context): Boolean = prefs(context).getBoolean(key(context, KEY_FALLBACK), true)

    fun setFallbackEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(key(context, KEY_FALLBACK), enabled).apply()
    }

    fun inferContentType(intent: Intent): String {
        val explicit = intent.getStringExtra(EXTRA_CONTENT_TYPE).orEmpty()
        if (explicit in allTypes) return explicit
        return when {
            // MOVIE_ID is checked before EPISODE_ID, so an intent carrying both is treated as a
            // movie. An explicit type outside allTypes, such as "kids", falls through to these
            // checks.
            !intent.getStringExtra("MOVIE_ID").isNullOrBlank() -> TYPE_MOVIE
            !intent.getStringExtra("EPISODE_ID").isNullOrBlank() -> TYPE_SERIES
            else -> TYPE_LIVE
        }
    }

    fun engineLabel(mode: String): String = when (mode) {
        ENGINE_MEDIA3 -> "Media3 nativo"
        ENGINE_ENHANCED -> "Media3 mejorado"
        else -> "Automático"
    }

    fun resolvedLabel(context: Context, type: String): String {
        val mode = getMode(context, type)
        return if (mode == ENGINE_AUTO) {
            "Automático · ${engineLabel(resolveEngine(context, type))}"
        } else {
            engineLabel(mode)
        }
    }
}
