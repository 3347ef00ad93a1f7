/*
 * Names seven update states; the enum defines no transitions between them.
 */
package com.meldavel.zumotrack.update

enum class UpdatePhase {
    Available,
    Downloading,
    Ready,
    PermissionRequired,
    DownloadFailed,
    VerificationFailed,
    InstallFailed
}
