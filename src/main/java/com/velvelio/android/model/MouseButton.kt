/*
 * Lists three mouse buttons, with ordinals LEFT 0, RIGHT 1 and MIDDLE 2.
 */
package com.velvelio.android.model

enum class MouseButton {
    LEFT,
    RIGHT,
    MIDDLE
}
