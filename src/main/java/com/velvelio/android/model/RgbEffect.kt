/*
 * Enumerates nineteen RGB effects; displayName turns each into a title, and five of them take a
 * single colour.
 */
package com.velvelio.android.model

enum class RgbEffect {
    STATIC,
    BREATHING,
    RAINBOW,
    RAINBOW_WAVE,
    SPECTRUM_CYCLE,
    COLOR_CYCLE,
    GRADIENT_WAVE,
    REACTIVE,
    RIPPLE,
    TYPING_FADE,
    STARLIGHT,
    COMET,
    AURORA,
    PER_KEY_RANDOM,
    HEATMAP,
    NEON_PULSE,
    SCANNER,
    COLOR_SPLASH,
    AUDIO_EQ
}
