/*
 * Holds one piece of text together with the epoch milliseconds at which it was created.
 */
package com.velvelio.android.model

data class UiMessage(
    val text: String,
    val timestampEpochMs: Long = System.currentTimeMillis(),
)
