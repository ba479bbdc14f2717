/*
 * Pairs a touchpad button's label with its mouse button and weight.
 */
package com.velvelio.android.ui

import com.velvelio.android.model.MouseButton

data class TouchpadButtonSpec(
    val label: String,
    val button: MouseButton,
    val weight: Float,
)
