/*
 * Holds three lock flags together, and each flag defaults to off.
 */
package com.velvelio.android.model

data class LockState(
    val capsLock: Boolean = false,
    val numLock: Boolean = false,
    val scrollLock: Boolean = false
)
