/*
 * Holds an update manifest with a version code, a name, an APK URL and a SHA-256 hash. parse reads
 * it strictly from JSON text and returns null if any field is bad, and toJson writes it back using
 * the same four keys.
 */
package com.meldavel.zumotrack.update

import org.json.JSONObject
import org.json.JSONTokener

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String
) {
    fun isNewerThan(localVersionCode: Int): Boolean {
        return versionCode > localVersionCode
    }

    /**
     * For example, code 42 with hash "AB12…" gives "zumo-track-42-ab12….apk". Lowercasing makes
     * every case variant of one hash map to the same name.
     */
    val fileName: String get() {
        return "zumo-track-$versionCode-${sha256.lowercase()}.apk"
    }

    fun toJson(): String {
        return JSONObject().apply {
            put("versionCode", versionCode)
            put("versionName", versionName)
            put("apkUrl", apkUrl)
            put("sha256", sha256)
        }.toString()
    }

    companion object {
        fun parse(text: String): UpdateInfo? {
            return try {
                // Counts UTF-8 bytes, not chars, before any tokenizing.
                require(text.toByteArray(Charsets.UTF_8).size <= UpdateConfig.MAX_MANIFEST_BYTES)
                val tokenizer = JSONTokener(text)
                val json = tokenizer.nextValue() as? JSONObject ?: error("Expected object")
                // Reject any trailing content after the top-level object
                require(tokenizer.nextClean() == Char.MIN_VALUE)

                val version = json.get("versionCode")
                // Only integer literals pass, so fractional numbers or quoted digits fail.
                require(version is Int || version is Long)
                val versionCode = (version as Number).toLong()
                // This range keeps the later toInt lossless, and zero or negatives fail.
                require(versionCode in 1..Int.MAX_VALUE.toLong())
                val versionName = json.get("versionName") as? String ?: error("Expected version name")
                require(versionName.isNotBlank() && versionName.length <= 64)
                require(versionName.none(Char::isISOControl))
                val url = json.get("apkUrl") as? String ?: error("Expected URL")
                require(url.length <= 2048)
                UpdateConfig.requireHttps(url)
                val hash = json.get("sha256") as? String ?: error("Expected hash")
                require(hash.matches(Regex("[0-9a-fA-F]{64}")))

                UpdateInfo(versionCode.toInt(), versionName, url, hash)
            } catch (_: Exception) {
                null
            }
        }
    }
}
