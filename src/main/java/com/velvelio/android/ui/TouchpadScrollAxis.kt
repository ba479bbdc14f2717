/*
 * Dominant scroll direction from scrollAxis, where ties count as VERTICAL.
 */
package com.velvelio.android.ui

enum class TouchpadScrollAxis {
    VERTICAL,
    HORIZONTAL,
}
