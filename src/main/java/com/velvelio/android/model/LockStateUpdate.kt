/*
 * Pairs a LockState with the deviceKey string it belongs to.
 */
package com.velvelio.android.model

data class LockStateUpdate(
    val deviceKey: String,
    val state: LockState
)
