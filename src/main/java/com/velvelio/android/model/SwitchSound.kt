/*
 * Enumerates twelve switch sound choices, each with a fixed displayName string; unlike RgbEffect,
 * whose titles are derived from the constant names, these labels are written out one by one.
 */
package com.velvelio.android.model

enum class SwitchSound(val displayName: String) {
    CHERRY_BLACK("Cherry Black Switch"),
    CHERRY_BLUE("Cherry Blue Switch"),
    CHERRY_BROWN("Cherry Brown Switch"),
    CHERRY_CLEAR("Cherry Clear Switch"),
    CHERRY_GREEN("Cherry Green Switch"),
    CHERRY_RED("Cherry Red Switch"),
    CHERRY_RGB_SILVER("Cherry RGB Silver Switch"),
    CHERRY_SILENT_BLACK("Cherry Silent Black Switch"),
    CHERRY_SILENT_RED("Cherry Silent Red Switch"),
    CHERRY_SPEED_SILVER("Cherry Speed Silver Switch"),
    CHERRY_TACTICAL_GREY("Cherry Tactical Grey Switch"),
    CHERRY_WHITE("Cherry White Switch")
}
