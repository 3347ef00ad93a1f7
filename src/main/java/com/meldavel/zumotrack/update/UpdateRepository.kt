/*
 * Keeps the app's update state in a StateFlow that is rebuilt from the store and the downloaded
 * files at construction, then moved forward by checks, downloads, verification and installer
 * callbacks. check fetches and caches the manifest under checkLock, and download fetches the file
 * under downloadLock, recording a pending manifest first so a restart can find it.
 * installRequested is a one-shot flag that download and permissionGranted set and
 * consumeInstallRequest clears. verifiedApk hashes the file again before handing it out, and the
 * permission and installer methods keep store.waitingForPermission in step with the phase.
 */
package com.meldavel.zumotrack.update

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Coordinates the update lifecycle without erasing previously discovered metadata when later phases
 * fail. The initial state is restored from the store and the downloaded files.
 */
class UpdateRepository(
    private val localVersionCode: Int,
    private val store: UpdateStore,
    private val transport: UpdateTransport,
    private val directory: File,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val checkLock = Mutex()
    /**
     * Flipped only by the first checkOncePerSession call, so later calls in the same session
     * return Skipped without fetching.
     */
    private val startupCheckStarted = AtomicBoolean(false)
    private val downloadLock = Mutex()
    private val downloader = ApkDownloader(directory, transport)
    /**
     * restore() runs during construction, so building the repository reads the store and the disk
     * synchronously.
     */
    private val mutableState = MutableStateFlow(restore())
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    private fun restore(): UpdateState {
        try {
            val pending = store.pendingManifest
                ?.let(UpdateInfo::parse)
                ?.takeIf { it.isNewerThan(localVersionCode) && File(directory, it.fileName).isFile }
            if (pending == null) store.pendingManifest = null
            val info = pending
                ?: store.read()?.let { UpdateInfo.parse(it.manifest)?.takeIf { info -> info.isNewerThan(localVersionCode) } }
            if (info == null) {
                // Clears a stale permission flag, so it cannot resurface once a newer update
                // appears.
                store.waitingForPermission = false
                return UpdateState()
            }
            val ready = File(directory, info.fileName).isFile
            return UpdateState(
                info = info,
                phase = when {
                    // With the file present, a persisted permission wait restores
                    // PermissionRequired. Without that wait it restores Ready.
                    ready && store.waitingForPermission -> UpdatePhase.PermissionRequired
                    ready -> UpdatePhase.Ready
                    else -> UpdatePhase.Available
                },
            )
        } catch (_: Exception) {
            // Any failure while reading the store or parsing gives an empty state rather than
            // failing construction.
            return UpdateState()
        }
    }

    suspend fun checkOncePerSession(): UpdateCheckResult =
        if (startupCheckStarted.compareAndSet(false, true)) check(force = true)
        else UpdateCheckResult.Skipped

    suspend fun check(force: Boolean = false): UpdateCheckResult {
        // A forced check waits for a running check to finish. An unforced check reports Skipped
        // instead.
        if (force) checkLock.lock() else if (!checkLock.tryLock()) return UpdateCheckResult.Skipped
        return try {
            val before = now()
            val cached = store.read()
            // A successful, valid manifest check is reused for one day unless forced.
            // The check is fresh only if it parsed and its time is not ahead of the clock. A
            // stored time in the future never suppresses checks.
            val recentValidSuccess = cached != null &&
                UpdateInfo.parse(cached.manifest) != null &&
                before >= cached.checkedAt &&
                before - cached.checkedAt < UpdateConfig.CHECK_INTERVAL_MS
            if (!force && recentValidSuccess) return UpdateCheckResult.Skipped
            val raw = transport.fetchManifest()
            val info = UpdateInfo.parse(raw) ?: return UpdateCheckResult.InvalidManifest
            // Saved only after parsing succeeds, so an invalid manifest never restarts the one-day
            // window. The timestamp is taken after the fetch.
            store.save(CachedUpdateCheck(now(), raw))
            if (info.isNewerThan(localVersionCode)) {
                mutableState.update {
                    // The new manifest replaces the state only when nothing is known yet or the
                    // state is still Available. This keeps a download, ready file or failure phase
                    // intact.
                    if (it.info == null || it.phase == UpdatePhase.Available) UpdateState(info) else it
                }
            }
            if (info.isNewerThan(localVersionCode)) UpdateCheckResult.Available
            else UpdateCheckResult.UpToDate
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation propagates instead of being reported as NetworkError. The
            // finally block still releases checkLock.
            throw cancelled
        } catch (_: Exception) {
            UpdateCheckResult.NetworkError
        } finally {
            checkLock.unlock()
        }
    }

    fun requestDownload(scope: CoroutineScope) { scope.launch { download() } }

    suspend fun download() {
        // A second concurrent download returns immediately instead of waiting.
        if (!downloadLock.tryLock()) return
        try {
            val current = state.value
            val target = current.info ?: return
            // The file is already on disk, so this only re-requests installation instead of
            // downloading again.
            if (current.phase == UpdatePhase.Ready ||
                current.phase == UpdatePhase.PermissionRequired ||
                (current.phase == UpdatePhase.InstallFailed && File(directory, target.fileName).isFile)
            ) {
                mutableState.update { it.copy(installRequested = true) }
                return
            }
            mutableState.update { it.copy(phase = UpdatePhase.Downloading, progress = null, installRequested = false) }
            // Written before the transfer so that, after a restart, restore() can pick up this
            // manifest if its file exists.
            store.pendingManifest = target.toJson()
            downloader.download(target) { progress -> mutableState.update { it.copy(progress = progress) } }
            mutableState.update {
                it.copy(
                    phase = UpdatePhase.Ready,
                    progress = null,
                    installRequested = true,
                )
            }
        } catch (cancelled: CancellationException) {
            // Clearing the pending manifest keeps restore() from offering a cancelled download.
            // The state becomes DownloadFailed before cancellation propagates.
            store.pendingManifest = null
            mutableState.update { it.copy(phase = UpdatePhase.DownloadFailed, progress = null) }
            throw cancelled
        } catch (_: HashMismatchException) {
            store.pendingManifest = null
            mutableState.update { it.copy(phase = UpdatePhase.VerificationFailed, progress = null) }
        } catch (_: Exception) {
            store.pendingManifest = null
            mutableState.update { it.copy(phase = UpdatePhase.DownloadFailed, progress = null) }
        } finally {
            downloadLock.unlock()
        }
    }

    /**
     * Returns true once per request, letting the caller open the installer a single time.
     */
    fun consumeInstallRequest(): Boolean {
        if (!state.value.installRequested) return false
        mutableState.update { it.copy(installRequested = false) }
        return true
    }

    /**
     * Runs on the IO dispatcher because checking the hash reads the whole file.
     */
    suspend fun verifiedApk(): File? = withContext(Dispatchers.IO) {
        val info = state.value.info ?: return@withContext null
        val file = File(directory, info.fileName)
        try {
            // A version that is no longer newer is treated like a hash mismatch and goes to the
            // same cleanup.
            if (!info.isNewerThan(localVersionCode) || !ApkVerifier.matches(file, info.sha256))
                throw HashMismatchException()
            file
        } catch (_: Exception) {
            // Deletes the file and clears both persisted flags, so restore() will not offer this
            // download again.
            file.delete()
            store.pendingManifest = null
            store.waitingForPermission = false
            mutableState.update {
                it.copy(
                    phase = UpdatePhase.VerificationFailed,
                    installRequested = false,
                )
            }
            null
        }
    }

    fun requirePermission() {
        // Persisted so that restore() returns PermissionRequired after a restart, provided the
        // file still exists.
        store.waitingForPermission = true
        mutableState.update { it.copy(phase = UpdatePhase.PermissionRequired) }
    }

    fun permissionGranted() {
        // Acts only from PermissionRequired, so repeated calls do not request installation again.
        if (state.value.phase == UpdatePhase.PermissionRequired) {
            store.waitingForPermission = false
            mutableState.update {
                it.copy(
                    phase = UpdatePhase.Ready,
                    installRequested = true,
                )
            }
        }
    }

    fun installerOpened() {
        store.waitingForPermission = false
        mutableState.update { it.copy(phase = UpdatePhase.Ready) }
    }

    /**
     * From InstallFailed, download() requests installation again if the file is still on disk, and
     * downloads again otherwise.
     */
    fun installFailed() { mutableState.update { it.copy(phase = UpdatePhase.InstallFailed) } }
}
