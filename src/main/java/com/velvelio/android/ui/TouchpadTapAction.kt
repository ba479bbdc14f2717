/*
 * Tap result that tapAction maps from finger counts 1 to 5.
 */
package com.velvelio.android.ui

enum class TouchpadTapAction {
    LEFT_CLICK,
    RIGHT_CLICK,
    MIDDLE_CLICK,
    NOTIFICATION_CENTER,
    CUSTOM_ACTION,
}
