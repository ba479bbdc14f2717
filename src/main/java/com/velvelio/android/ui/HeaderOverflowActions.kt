/*
 * A fixed list of two action keys in order, "devices" then "settings", exposed to Java as a static
 * field through JvmField.
 */
package com.velvelio.android.ui

@JvmField
internal val headerOverflowActionKeys = listOf("devices", "settings")
