/*
 * Reports a completed tap: true only for an up that follows a down with no cancel between.
 */
package com.velvelio.android.ui

import android.view.MotionEvent

class TapToRefocusGesture {
    /**
     * Cleared on up and cancel, so an up without a new down returns false.
     */
    private var isPressed = false

    fun onAction(action: Int): Boolean =
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                false
            }
            MotionEvent.ACTION_UP -> {
                val shouldRefocus = isPressed
                isPressed = false
                shouldRefocus
            }
            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                false
            }
            else -> false
        }
}
