/*
 * Handles installing a downloaded APK. hasPermission and permissionIntent cover the
 * unknown-sources setting. installIntent checks the archive and builds a view intent over a
 * content URI. launch starts an intent only while updates are enabled at runtime.
 */
package com.meldavel.zumotrack.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import java.io.File

class UpdateInstaller(private val context: Context) {
    fun launch(intent: Intent) {
        // When updates are disabled, this throws IllegalStateException instead of starting the
        // activity.
        check(UpdateRuntime.enabled)
        context.startActivity(intent)
    }

    fun hasPermission(): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun permissionIntent(): Intent {
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
    }

    /**
     * Throws unless the file parses as an APK whose package name matches this app's and whose
     * version code equals info's.
     */
    fun installIntent(file: File, info: UpdateInfo): Intent {
        val archive =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            }
        val verified = checkNotNull(archive) { "Invalid APK" }
        require(verified.packageName == context.packageName)
        require(PackageInfoCompat.getLongVersionCode(verified) == info.versionCode.toLong())

        // getUriForFile throws if the file lies outside the configured paths of this
        // ".update-files" authority.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".update-files",
            file
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The clip data repeats the URI so the read grant also applies through the clip.
            clipData = ClipData.newRawUri("Zumo Track update", uri)
        }
    }
}
