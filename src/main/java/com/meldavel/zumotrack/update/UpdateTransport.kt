/*
 * Suspending contract to fetch manifest text and download an update into a file, reporting Int
 * progress.
 */
package com.meldavel.zumotrack.update

import java.io.File

interface UpdateTransport {
    suspend fun fetchManifest(): String
    suspend fun download(info: UpdateInfo, target: File, onProgress: (Int) -> Unit)
}
