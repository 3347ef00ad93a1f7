package com.meldavel.zumotrack.update

/** Process-wide switch that disables the update mechanism during instrumentation. */
object UpdateRuntime {
    @Volatile private var instrumentedFlag = false
    val instrumented: Boolean get() = instrumentedFlag
    val enabled: Boolean get() = !instrumented

    /**
     * One-way: nothing resets the flag, so updates stay off for the rest of the process.
     */
    fun disableForInstrumentation() {
        instrumentedFlag = true
    }
}
