/*
 * Downloads an update file beside its final location, verifies it and only then gives it its final
 * name, so that name never holds an unverified file.
 */
package com.meldavel.zumotrack.update

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads an update into a temporary file, checks its SHA-256, then moves it to its own name. */
class ApkDownloader(private val directory: File, private val transport: UpdateTransport) {
    suspend fun download(info: UpdateInfo, onProgress: (Int) -> Unit): File {
        val temporary = withContext(Dispatchers.IO) {
            directory.mkdirs()
            // Created in the target directory so the later rename stays within one directory.
            File.createTempFile("download-", ".tmp", directory)
        }
        try {
            transport.download(info, temporary, onProgress)
            return withContext(Dispatchers.IO) {
                // The hash is checked before the rename; a mismatch leaves the temporary file to
                // the cleanup below.
                if (!ApkVerifier.matches(temporary, info.sha256)) throw HashMismatchException()
                val target = File(directory, info.fileName)
                if (!temporary.renameTo(target)) throw IOException("Cannot move the download to $target")
                target
            }
        } finally {
            // Gone already after a successful move; removed on every failure.
            temporary.delete()
        }
    }
}
