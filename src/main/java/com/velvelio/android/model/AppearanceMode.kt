/*
 * Lists the three appearance choices: follow the system, light or dark.
 */
package com.velvelio.android.model

enum class AppearanceMode { SYSTEM, LIGHT, DARK }
