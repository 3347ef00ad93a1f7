/*
 * Computes a file's SHA-256 by streaming it through a digest in 64 KiB chunks, so the whole file
 * is never held in memory, then compares the lowercase hex form case-insensitively.
 */
package com.meldavel.zumotrack.update

import java.io.File
import java.security.MessageDigest

object ApkVerifier {
    /** True when the file's SHA-256 equals [sha256] (hex, any case). */
    fun matches(file: File, sha256: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(sha256, ignoreCase = true)
    }
}
