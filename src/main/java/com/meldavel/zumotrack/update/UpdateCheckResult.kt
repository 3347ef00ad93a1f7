/*
 * Outcomes of one update check, which the manual button maps to toasts.
 */
package com.meldavel.zumotrack.update

enum class UpdateCheckResult {
    Available,
    UpToDate,
    NetworkError,
    InvalidManifest,
    Skipped
}
