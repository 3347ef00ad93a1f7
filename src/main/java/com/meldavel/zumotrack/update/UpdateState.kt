/*
 * Value holder for update status; defaults mean no info, phase Available, no progress, no install
 * requested.
 */
package com.meldavel.zumotrack.update

data class UpdateState(
    val info: UpdateInfo? = null,
    val phase: UpdatePhase = UpdatePhase.Available,
    val progress: Int? = null,
    val installRequested: Boolean = false,
)
