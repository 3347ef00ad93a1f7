/*
 * Implements the update transport over HTTPS: the manifest and the update file both go through one
 * streaming fetch that rejects non-200 responses and bodies over a size limit. The manifest is
 * collected in memory and decoded as UTF-8, while the update file streams to disk with percent
 * progress.
 */
package com.meldavel.zumotrack.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Fetches the manifest and update files over HTTPS, within UpdateConfig's size limits. */
class HttpsUpdateTransport(
    private val manifestUrl: String = UpdateConfig.MANIFEST_URL,
) : UpdateTransport {
    override suspend fun fetchManifest(): String = withContext(Dispatchers.IO) {
        val bytes = ByteArrayOutputStream()
        fetch(manifestUrl, bytes, UpdateConfig.MAX_MANIFEST_BYTES.toLong()) {}
        bytes.toString(Charsets.UTF_8.name())
    }

    override suspend fun download(info: UpdateInfo, target: File, onProgress: (Int) -> Unit) {
        withContext(Dispatchers.IO) {
            // use closes the file even when fetch throws.
            target.outputStream().use { fetch(info.apkUrl, it, UpdateConfig.MAX_APK_BYTES, onProgress) }
        }
    }

    /** Copies the body of [url] into [output]; more than [limit] bytes throw. */
    private fun CoroutineScope.fetch(url: String, output: OutputStream, limit: Long, onProgress: (Int) -> Unit) {
        // The URL passes through requireHttps before any connection opens.
        val connection = URL(UpdateConfig.requireHttps(url)).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            val length = connection.contentLengthLong
            // Rejects early when the declared length exceeds the limit; the counted check below
            // still applies, since the length is -1 when the server sends none.
            if (length > limit) throw IOException("$url is larger than $limit bytes")
            connection.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                var reported = -1
                while (true) {
                    // Lets cancellation of the calling coroutine stop the copy between chunks.
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > limit) throw IOException("$url is larger than $limit bytes")
                    output.write(buffer, 0, read)
                    // With a known length, 250 of 1,000 bytes gives 25, and each percent is
                    // reported once; an unknown length yields -1 and no progress at all.
                    val percent = if (length > 0) (total * 100 / length).toInt() else -1
                    if (percent >= 0 && percent != reported) {
                        reported = percent
                        onProgress(percent)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
