/*
 * Stores an audio level with optional band values and maps a 0–1 position to a clamped 0–1 band
 * value, giving zero for stale data.
 */
package com.velvelio.android.model

import kotlin.math.roundToInt

data class AudioSpectrum(
    val level: Float = 0f,
    val bands: List<Float> = emptyList(),
    val timestampEpochMs: Long = 0L,
) {
    // A spectrum older than 750 ms counts as silence.
    fun activityAt(position: Float, nowEpochMs: Long): Float {
        // A timestamp of zero or less means no sample has arrived yet.
        if (timestampEpochMs <= 0L || nowEpochMs - timestampEpochMs > 750L) return 0f
        return bandAt(position)
    }

    fun bandAt(position: Float): Float {
        val clamped = position.coerceIn(0f, 1f)
        val values = bands.ifEmpty { listOf(level) }
        // With 5 bands and position 0.6, 0.6 × 4 = 2.4 rounds to index 2.
        val index = (clamped * (values.size - 1)).roundToInt().coerceIn(0, values.lastIndex)
        // NaN or infinite values become 0.
        return values[index].takeUnless { it.isNaN() || it.isInfinite() }?.coerceIn(0f, 1f) ?: 0f
    }
}
