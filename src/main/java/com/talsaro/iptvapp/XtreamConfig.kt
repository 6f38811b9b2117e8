package com.talsaro.iptvapp

/**
 * The active account's credentials in memory. SessionManager holds the saved copy and fills this
 * one; login writes it from OkHttp's callback thread, hence @Volatile.
 */
object XtreamConfig {

    /** The IPTV server; the system property xtream.server points the app at another one. */
    val SERVER: String
        get() = System.getProperty("xtream.server", "http://203.0.113.10:8080")

    @Volatile
    var USERNAME: String = ""
        private set

    @Volatile
    var PASSWORD: String = ""
        private set

    fun setCredentials(username: String, password: String) {
        USERNAME = username
        PASSWORD = password
    }

    fun clearCredentials() {
        USERNAME = ""
        PASSWORD = ""
    }

    fun hasCredentials(): Boolean {
        return USERNAME.isNotBlank() && PASSWORD.isNotBlank()
    }
}
