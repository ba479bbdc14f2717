/*
 * Enumerates seven direction values, held in RgbSettings.direction, which defaults to
 * LEFT_TO_RIGHT.
 */
package com.velvelio.android.model

enum class RgbDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM,
    BOTTOM_TO_TOP,
    RADIAL,
    CENTER_OUT,
    OUTSIDE_IN
}
