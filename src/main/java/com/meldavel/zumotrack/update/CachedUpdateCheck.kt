package com.meldavel.zumotrack.update

/** The raw manifest of the last successful check and when it was taken. */
data class CachedUpdateCheck(val checkedAt: Long, val manifest: String)
