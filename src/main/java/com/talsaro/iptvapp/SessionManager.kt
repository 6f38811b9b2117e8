/*
 * Keeps a username and password in private shared preferences and copies them into XtreamConfig
 * when asked. Screens create an instance and call loadIntoXtreamConfig at startup, which copies
 * the stored pair only when both are non-blank. clearSession removes the stored values and the
 * XtreamConfig credentials together.
 */
package com.talsaro.iptvapp

import android.content.Context

class SessionManager(context: Context) {

    private val preferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun saveSession(username: String, password: String) {
        preferences.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun getUsername(): String {
        // A missing key gives an empty string, never null, so callers can test with isNotBlank.
        return preferences.getString(KEY_USERNAME, "") ?: ""
    }

    fun getPassword(): String {
        return preferences.getString(KEY_PASSWORD, "") ?: ""
    }

    /**
     * Whitespace-only values count as absent, so a blank username or password means no session.
     */
    fun hasSession(): Boolean {
        return getUsername().isNotBlank() && getPassword().isNotBlank()
    }

    fun loadIntoXtreamConfig() {
        // With no complete session, XtreamConfig keeps whatever credentials it already holds.
        if (!hasSession()) return

        XtreamConfig.setCredentials(
            getUsername(),
            getPassword()
        )
    }

    fun clearSession() {
        preferences.edit().clear().apply()
        XtreamConfig.clearCredentials()
    }

    companion object {
        private const val PREFS_NAME = "raza_tv_session"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
    }
}
