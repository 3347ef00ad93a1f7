/*
 * Persists update-check state in the private "website_updates" SharedPreferences file behind
 * UpdateStore. A cached check pairs the last manifest text with its check time, while
 * pendingManifest and waitingForPermission use their own keys.
 */
package com.meldavel.zumotrack.update

import android.content.Context
import android.content.SharedPreferences

class PreferenceUpdateStore(context: Context) : UpdateStore {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "website_updates",
        Context.MODE_PRIVATE
    )

    override fun read(): CachedUpdateCheck? {
        // A missing manifest means no cached check, even if checked_at exists; a missing
        // checked_at reads as 0.
        val manifest = preferences.getString("manifest", null) ?: return null
        return CachedUpdateCheck(
            checkedAt = preferences.getLong("checked_at", 0),
            manifest = manifest
        )
    }

    override fun save(check: CachedUpdateCheck) {
        preferences.edit()
            .putLong("checked_at", check.checkedAt)
            .putString("manifest", check.manifest)
            .apply()
    }

    override var pendingManifest: String?
        get() = preferences.getString("pending_manifest", null)
        set(value) {
            // Setting null removes the key, so the getter returns null again.
            preferences.edit().putString("pending_manifest", value).apply()
        }

    override var waitingForPermission: Boolean
        get() = preferences.getBoolean("waiting_for_permission", false)
        set(value) {
            preferences.edit().putBoolean("waiting_for_permission", value).apply()
        }
}
