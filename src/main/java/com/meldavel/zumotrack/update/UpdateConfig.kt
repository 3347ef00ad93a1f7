/*
 * Holds the manifest address, check interval, size limits and an HTTPS check.
 */
package com.meldavel.zumotrack.update

import java.net.URI

object UpdateConfig {
    const val MANIFEST_URL = "https://updates.example/apps/manifest.json"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1_000L
    const val MAX_MANIFEST_BYTES = 16 * 1024
    const val MAX_APK_BYTES = 200L * 1024L * 1024L

    fun requireHttps(url: String): String {
        val uri = URI(url)
        // A missing scheme or host fails here.
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank())
        // User info or a fragment is rejected.
        require(uri.rawUserInfo == null && uri.rawFragment == null)
        return url
    }
}
