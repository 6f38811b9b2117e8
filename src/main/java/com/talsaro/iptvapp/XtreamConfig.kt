package com.talsaro.iptvapp

/**
 * The active account's credentials in memory. SessionManager holds the saved copy and fills this
 * one; login writes it from OkHttp's callback thread, hence @Volatile.
 */
object XtreamConfig {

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
