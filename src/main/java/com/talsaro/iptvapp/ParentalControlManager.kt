/*
 * Stores parental-control settings for each account in a private SharedPreferences file and
 * decides whether a live section is locked, hidden or kept out of search. Every stored key starts
 * with an account key, a shortened SHA-256 of a fixed server prefix plus the trimmed, lowercased
 * username, so several accounts can share one file without their settings mixing. Section unlocks
 * live only in an in-memory set keyed the same way, and most setters clear that account's unlocks
 * through lockAllForSession. The PIN is stored as a SHA-256 hex hash salted with the account key.
 * migrateV1IfNeeded runs once per account and moves the old adult flags into the protected-section
 * set.
 */
package com.talsaro.iptvapp

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Control parental local.
 *
 * Principios:
 *  - Se guarda en SharedPreferences propias, separadas por cuenta.
 *  - El PIN nunca se guarda en texto plano; solo su hash SHA-256.
 *  - Los desbloqueos de secciones solo duran en memoria durante la sesión.
 */
object ParentalControlManager {
    private const val PREFS_NAME = "raza_tv_parental_v1"

    private const val KEY_ENABLED = "enabled"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_PROTECTED_SECTION_IDS = "protected_section_ids"
    private const val KEY_HIDE_PROTECTED = "hide_protected"
    private const val KEY_V2_MIGRATED = "v2_migrated"

    private const val LEGACY_KEY_ADULT_LOCK = "adult_lock"
    private const val LEGACY_KEY_HIDE_ADULT = "hide_adult"

    /**
     * Entries look like "accountKey::sectionId" and exist only in process memory, so a restart
     * locks everything again; the concurrent set allows adds and removes from several threads.
     */
    private val unlockedSectionKeys = ConcurrentHashMap.newKeySet<String>()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Usernames that differ only in case or surrounding spaces get the same key; take(24) keeps
     * the first 24 of the 64 hex characters.
     */
    private fun accountKey(context: Context): String {
        val session = SessionManager(context)
        val raw = "http://203.0.113.10:8080|${session.getUsername().trim().lowercase(Locale.ROOT)}"
        return sha256(raw).take(24)
    }

    /**
     * For example, account key "ab12…" and name "enabled" give the preference key
     * "ab12…::enabled".
     */
    private fun key(context: Context, name: String): String = "${accountKey(context)}::$name"

    private fun sectionSessionKey(context: Context, sectionId: String): String =
        "${accountKey(context)}::$sectionId"

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(key(context, KEY_ENABLED), false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(key(context, KEY_ENABLED), enabled).apply()
        lockAllForSession(context)
    }

    /**
     * A blank stored hash counts as no PIN, the same as a missing one.
     */
    fun hasPin(context: Context): Boolean = prefs(context).getString(key(context, KEY_PIN_HASH), "").orEmpty().isNotBlank()

    fun setPin(context: Context, pin: String) {
        // Anything other than exactly four digits, such as "12a4" or "12345", throws
        // IllegalArgumentException before anything is written.
        require(pin.matches(Regex("\\d{4}"))) { "El PIN debe tener exactamente 4 dígitos" }
        prefs(context).edit().putString(key(context, KEY_PIN_HASH), hashPin(context, pin)).apply()
        lockAllForSession(context)
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        // Malformed input is rejected without hashing, and if no hash is saved the result is false
        // even for a valid-looking PIN.
        if (!pin.matches(Regex("\\d{4}"))) return false
        val saved = prefs(context).getString(key(context, KEY_PIN_HASH), "").orEmpty()
        return saved.isNotBlank() && saved == hashPin(context, pin)
    }

    /**
     * The stored set is copied into an immutable set, so callers never hold the instance that
     * SharedPreferences returned.
     */
    fun getProtectedSectionIds(context: Context): Set<String> =
        prefs(context).getStringSet(key(context, KEY_PROTECTED_SECTION_IDS), mutableSetOf())?.toSet().orEmpty()

    fun isSectionProtected(context: Context, sectionId: String): Boolean {
        if (sectionId.isBlank()) return false
        return getProtectedSectionIds(context).contains(sectionId)
    }

    fun isSectionProtected(context: Context, section: SupabaseLiveSection): Boolean =
        isSectionProtected(context, section.id)

    fun setSectionProtected(context: Context, sectionId: String, isProtected: Boolean) {
        if (sectionId.isBlank()) return
        val next = getProtectedSectionIds(context).toMutableSet()
        if (isProtected) {
            next.add(sectionId)
        } else {
            next.remove(sectionId)
            // Removing protection also drops any session unlock, so if the section is protected
            // again later it needs the PIN again.
            unlockedSectionKeys.remove(sectionSessionKey(context, sectionId))
        }
        // A fresh HashSet is written rather than the set read from the preferences.
        prefs(context).edit().putStringSet(key(context, KEY_PROTECTED_SECTION_IDS), HashSet(next)).apply()
    }

    fun setProtectedSections(context: Context, sectionIds: Set<String>) {
        // Trimming can merge entries: {" a ", "a", ""} is stored as {"a"}.
        val cleaned = sectionIds.asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        prefs(context).edit().putStringSet(key(context, KEY_PROTECTED_SECTION_IDS), HashSet(cleaned)).apply()
        lockAllForSession(context)
    }

    fun hideProtectedSections(context: Context): Boolean = prefs(context).getBoolean(key(context, KEY_HIDE_PROTECTED), false)

    fun setHideProtectedSections(context: Context, hidden: Boolean) {
        prefs(context).edit().putBoolean(key(context, KEY_HIDE_PROTECTED), hidden).apply()
        // Turning hiding off keeps the current unlocks; only turning it on relocks.
        if (hidden) lockAllForSession(context)
    }

    fun unlockSectionForSession(context: Context, sectionId: String) {
        if (sectionId.isBlank()) return
        unlockedSectionKeys.add(sectionSessionKey(context, sectionId))
    }

    fun unlockSectionForSession(context: Context, section: SupabaseLiveSection) {
        unlockSectionForSession(context, section.id)
    }

    fun isSectionUnlockedForSession(context: Context, sectionId: String): Boolean =
        unlockedSectionKeys.contains(sectionSessionKey(context, sectionId))

    fun isSectionUnlockedForSession(context: Context, section: SupabaseLiveSection): Boolean =
        isSectionUnlockedForSession(context, section.id)

    fun lockAllForSession(context: Context) {
        val prefix = "${accountKey(context)}::"
        // The set is copied to a list before removal so iteration runs over a snapshot; other
        // accounts' unlocks are left alone.
        unlockedSectionKeys.toList()
            .filter { it.startsWith(prefix) }
            .forEach { unlockedSectionKeys.remove(it) }
    }

    fun isSectionLocked(context: Context, section: SupabaseLiveSection): Boolean {
        if (!isEnabled(context) || !hasPin(context)) return false
        if (!isSectionProtected(context, section)) return false
        return !isSectionUnlockedForSession(context, section)
    }

    /**
     * Hiding ignores session unlocks, so an unlocked protected section is still hidden while
     * hiding is on.
     */
    fun shouldHideSection(context: Context, section: SupabaseLiveSection): Boolean {
        if (!isEnabled(context) || !hasPin(context)) return false
        if (!hideProtectedSections(context)) return false
        return isSectionProtected(context, section)
    }

    fun shouldExcludeFromSearch(context: Context, section: SupabaseLiveSection): Boolean {
        if (!isEnabled(context) || !hasPin(context)) return false
        if (!isSectionProtected(context, section)) return false
        // A protected section stays out of search while hiding is on or while it is still locked;
        // once unlocked with hiding off it is searchable.
        return hideProtectedSections(context) || isSectionLocked(context, section)
    }

    fun migrateV1IfNeeded(context: Context, sections: List<SupabaseLiveSection>) {
        val p = prefs(context)
        val migratedKey = key(context, KEY_V2_MIGRATED)
        if (p.getBoolean(migratedKey, false)) return

        val selected = getProtectedSectionIds(context).toMutableSet()
        val oldAdultLockKey = key(context, LEGACY_KEY_ADULT_LOCK)
        val oldHideAdultKey = key(context, LEGACY_KEY_HIDE_ADULT)
        // A missing legacy adult_lock value is treated as true.
        val hadOldAdultLock = if (p.contains(oldAdultLockKey)) p.getBoolean(oldAdultLockKey, true) else true
        val hadOldHideAdult = p.getBoolean(oldHideAdultKey, false)

        // Sections are only added when nothing is protected yet and the feature is enabled with a
        // PIN; the first section whose normalized key or name contains "adult" is chosen, so
        // "Adúltos" matches through normalize.
        if (selected.isEmpty() && isEnabled(context) && hasPin(context) && (hadOldAdultLock || hadOldHideAdult)) {
            val legacyAdult = sections.firstOrNull { section ->
                val key = normalize(section.key)
                val name = normalize(section.name)
                key == "adult" || key == "adultos" || key.contains("adult") || name == "adult" || name == "adultos" || name.contains("adult")
            }
            if (legacyAdult != null) selected.add(legacyAdult.id)
        }

        val edit = p.edit()
        if (selected.isNotEmpty()) {
            edit.putStringSet(key(context, KEY_PROTECTED_SECTION_IDS), HashSet(selected))
        }
        // The legacy hide flag is copied only if it was ever written; otherwise the current hide
        // setting stays as it is.
        if (p.contains(oldHideAdultKey)) {
            edit.putBoolean(key(context, KEY_HIDE_PROTECTED), p.getBoolean(oldHideAdultKey, false))
        }
        // The account is marked migrated even when no section matched, so the migration never runs
        // again for it.
        edit.putBoolean(migratedKey, true).apply()
    }

    private fun hashPin(context: Context, pin: String): String {
        // Salting with the account key makes the same PIN hash differently for each account.
        val raw = "NexPlayTV-PARENTAL-V1|${accountKey(context)}|$pin"
        return sha256(raw)
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex characters, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * NFD splits accented letters into base letter plus combining mark, and removing \p{Mn} drops
     * the marks: " Adúltos " becomes "adultos".
     */
    private fun normalize(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        return normalized.replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .trim()
    }
}
