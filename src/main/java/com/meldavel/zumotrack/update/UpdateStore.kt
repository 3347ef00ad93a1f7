package com.meldavel.zumotrack.update

interface UpdateStore {
    /**
     * Returns null until a check has been saved.
     */
    fun read(): CachedUpdateCheck?
    fun save(check: CachedUpdateCheck)
    var pendingManifest: String?
    var waitingForPermission: Boolean
}
