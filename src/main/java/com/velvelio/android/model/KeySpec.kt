/*
 * Immutable key description whose weight defaults to 1 and whose secondary label is optional.
 */
package com.velvelio.android.model

data class KeySpec(
    val label: String,
    val code: String,
    val weight: Float = 1f,
    val secondary: String? = null,
    val isModifier: Boolean = false
)
