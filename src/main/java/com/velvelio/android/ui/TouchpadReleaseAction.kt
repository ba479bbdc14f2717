/*
 * Outcome of lifting the fingers, as chosen by releaseAction.
 */
package com.velvelio.android.ui

enum class TouchpadReleaseAction {
    SWIPE,
    TAP,
    NONE,
}
