/*
 * Lazily builds one process-wide updater that pairs an UpdateRepository (preference store, HTTPS
 * transport, an updates folder under the cache directory) with a main-thread coroutine scope; get
 * throws once instrumentation has disabled updates.
 */
package com.meldavel.zumotrack.update

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class WebsiteUpdater private constructor(context: Context) {
    val repository = UpdateRepository(
        14,
        PreferenceUpdateStore(context),
        HttpsUpdateTransport(),
        File(context.cacheDir, "updates"),
    )
    /**
     * SupervisorJob stops one failing child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    companion object {
        @Volatile private var instance: WebsiteUpdater? = null
        fun get(context: Context): WebsiteUpdater {
            check(UpdateRuntime.enabled)
            return instance ?: synchronized(this) {
                // Second null check inside the lock stops a racing thread from building a
                // duplicate instance.
                instance ?: WebsiteUpdater(context.applicationContext).also { instance = it }
            }
        }
    }
}
