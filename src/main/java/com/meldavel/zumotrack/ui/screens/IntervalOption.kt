/*
 * Data class pairing a text label with an interval length; equality and hashing compare both
 * fields.
 */
package com.meldavel.zumotrack.ui.screens

data class IntervalOption(val label: String, val intervalMs: Long)
