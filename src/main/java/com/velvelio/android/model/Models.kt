/*
 * Compile-time constants for the lowest device slot number and the slot count.
 */
package com.velvelio.android.model

const val MIN_DEVICE_SLOT = 1
const val MAX_DEVICE_SLOTS = 3
