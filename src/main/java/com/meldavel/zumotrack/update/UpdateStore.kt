package com.meldavel.zumotrack.update

interface UpdateStore {
    /**
     * Never returns null, so implementations must supply a value even before any check.
     */
    fun read(): CachedUpdateCheck
    fun save(check: CachedUpdateCheck)
    var pendingManifest: String?
    var waitingForPermission: Boolean
}
