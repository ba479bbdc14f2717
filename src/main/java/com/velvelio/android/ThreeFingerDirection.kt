/*
 * Swipe directions that touchpad gesture logic maps to a key shortcut.
 */
package com.velvelio.android

enum class ThreeFingerDirection { UP, DOWN, LEFT, RIGHT }
