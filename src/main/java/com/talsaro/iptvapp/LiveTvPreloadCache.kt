/*
 * Keeps one in-memory snapshot of live TV data for the current Xtream account and loads it on
 * demand. prefetch returns a fresh cached snapshot at once. Otherwise it queues the caller's
 * callbacks under the account key, and only the first caller for that key starts four parallel
 * requests. startLoading gathers their results, then exactly one of finishSuccess or finishError
 * stores the snapshot and drains the queued callbacks. lock guards the shared set, map and
 * snapshot, and callbacks run only after it is released.
 */
package com.talsaro.iptvapp

import java.util.concurrent.atomic.AtomicBoolean

object LiveTvPreloadCache {
    /**
     * Five minutes, i.e. 300,000 ms; isFresh accepts ages from 0 up to and including this value.
     */
    private const val FRESH_TIME_MS = 5 * 60 * 1000L

    data class Snapshot(
        val accountKey: String,
        val providerCategoriesResponse: String,
        val liveSections: List<SupabaseLiveSection>,
        val liveGroups: List<SupabaseLiveGroup>,
        val groupAssignments: List<SupabaseLiveGroupAssignment>,
        val loadedAtMillis: Long
    )

    private data class Waiter(
        val onReady: ((Snapshot) -> Unit)?,
        val onError: ((String) -> Unit)?
    )

    private val lock = Any()
    /**
     * Account keys with a load in flight; membership decides who starts a load and whether a later
     * finish call still counts.
     */
    private val loadingKeys = mutableSetOf<String>()
    /**
     * Callbacks waiting on each account key's load, drained once by whichever finish call wins.
     */
    private val waiters = mutableMapOf<String, MutableList<Waiter>>()
    private var snapshot: Snapshot? = null

    private fun currentAccountKey(): String? {
        if (!XtreamConfig.hasCredentials()) return null
        // The key combines a fixed server part, the username and the password's hash code, so
        // changing either credential yields a different account key.
        return "http://203.0.113.10:8080|${XtreamConfig.USERNAME}|${XtreamConfig.PASSWORD.hashCode()}"
    }

    fun getSnapshotForCurrentAccount(): Snapshot? {
        val currentKey = currentAccountKey() ?: return null
        return synchronized(lock) {
            // A snapshot kept for another account is hidden rather than returned.
            snapshot?.takeIf { it.accountKey == currentKey }
        }
    }

    fun isFresh(value: Snapshot): Boolean {
        val age = System.currentTimeMillis() - value.loadedAtMillis
        // A negative age, as when the clock moved back, counts as stale; for example a snapshot
        // loaded 299,000 ms ago is fresh, while one loaded 300,001 ms ago is not.
        return age in 0..FRESH_TIME_MS
    }

    fun prefetch(
        forceRefresh: Boolean = false,
        onReady: ((Snapshot) -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val currentKey = currentAccountKey()
        if (currentKey == null) {
            // Fails immediately, without queuing a waiter or starting a load.
            onError?.invoke("No hay una cuenta Xtream activa")
            return
        }

        val cached: Snapshot?
        var ready: Snapshot? = null
        val shouldLoad: Boolean

        synchronized(lock) {
            cached = snapshot?.takeIf { it.accountKey == currentKey }
            if (!forceRefresh && cached != null && isFresh(cached)) {
                ready = cached
                shouldLoad = false
            } else {
                // Callers without callbacks are not queued but can still start a load.
                if (onReady != null || onError != null) {
                    waiters.getOrPut(currentKey) { mutableListOf() }
                        .add(Waiter(onReady, onError))
                }
                // add returns false if this key is already loading, so a forced refresh during a
                // load joins that load instead of starting a second one.
                shouldLoad = loadingKeys.add(currentKey)
            }
        }

        val readySnapshot = ready
        if (readySnapshot != null) {
            // Called after the lock is released, so caller code never runs while holding it.
            onReady?.invoke(readySnapshot)
            return
        }

        if (shouldLoad) {
            startLoading(currentKey)
        }
    }

    // Loads the four sources in parallel; completes once all have arrived, or on the first error.
    private fun startLoading(accountKey: String) {
        // Set by the first success or failure, so later results or errors from the same load are
        // ignored.
        val completed = AtomicBoolean(false)
        // Guards the four partial results, which the request callbacks write and tryFinish reads.
        val loadLock = Any()
        var providerCategories: String? = null
        var sections: List<SupabaseLiveSection>? = null
        var groups: List<SupabaseLiveGroup>? = null
        var groupAssignments: List<SupabaseLiveGroupAssignment>? = null

        fun fail(message: String) {
            if (completed.compareAndSet(false, true)) {
                finishError(accountKey, message)
            }
        }

        fun tryFinish() {
            val value = synchronized(loadLock) {
                val pc = providerCategories
                val sec = sections
                val grp = groups
                val asg = groupAssignments
                // Any missing result means the load is still pending.
                if (pc == null || sec == null || grp == null || asg == null) {
                    null
                } else {
                    Snapshot(
                        accountKey = accountKey,
                        providerCategoriesResponse = pc,
                        liveSections = sec.toList(),
                        liveGroups = grp.toList(),
                        groupAssignments = asg.toList(),
                        loadedAtMillis = System.currentTimeMillis()
                    )
                }
            }

            if (value != null && completed.compareAndSet(false, true)) {
                finishSuccess(accountKey, value)
            }
        }

        XtreamClient.obtenerCategoriasTv(
            onSuccess = { result ->
                synchronized(loadLock) {
                    providerCategories = result
                }
                tryFinish()
            },
            onError = { error -> fail("Proveedor: $error") }
        )

        SupabaseApi.obtenerSeccionesEnVivo(
            onSuccess = { result ->
                synchronized(loadLock) {
                    sections = result
                }
                tryFinish()
            },
            onError = { error -> fail("Secciones: $error") }
        )

        SupabaseApi.obtenerGruposEnVivo(
            onSuccess = { result ->
                synchronized(loadLock) {
                    groups = result
                }
                tryFinish()
            },
            onError = { error -> fail("Grupos: $error") }
        )

        SupabaseApi.obtenerAsignacionesGrupos(
            onSuccess = { result ->
                synchronized(loadLock) {
                    groupAssignments = result
                }
                tryFinish()
            },
            onError = { error -> fail("Asignaciones: $error") }
        )
    }

    private fun finishSuccess(accountKey: String, value: Snapshot) {
        val toNotify = synchronized(lock) {
            // Returns false when clear() ran during the load; the result is then neither stored
            // nor delivered.
            if (!loadingKeys.remove(accountKey)) return
            // If the account changed meanwhile, waiters still receive the value, but it is not
            // cached.
            if (currentAccountKey() == accountKey) {
                snapshot = value
            }
            waiters.remove(accountKey).orEmpty()
        }
        toNotify.forEach { it.onReady?.invoke(value) }
    }

    private fun finishError(accountKey: String, error: String) {
        val toNotify = synchronized(lock) {
            if (!loadingKeys.remove(accountKey)) return
            // Any earlier snapshot stays in place on failure.
            waiters.remove(accountKey).orEmpty()
        }
        toNotify.forEach { it.onError?.invoke(error) }
    }

    fun clear() {
        synchronized(lock) {
            snapshot = null
            // Loads already in flight then finish without effect, and the removed callbacks are
            // never called.
            loadingKeys.clear()
            waiters.clear()
        }
    }
}
