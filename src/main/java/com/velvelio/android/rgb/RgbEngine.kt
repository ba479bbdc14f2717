/*
 * Computes the color of one light in a row of `total` lights at a given moment, for use on every
 * animation frame. `colorFor` turns the light's index into a 0..1 position and reshapes it by
 * direction. It scales elapsed time by speed, then picks an effect-specific color from the primary
 * and secondary colors, a hue sweep or audio activity. It finishes by blending that color toward a
 * dark base by intensity and scaling it by brightness. The helpers `wave`, `hsv`, `mix` and
 * `brighten` hold no state, so calls can come in any order.
 */
package com.velvelio.android.rgb

import androidx.compose.ui.graphics.Color
import com.velvelio.android.model.AudioSpectrum
import com.velvelio.android.model.RgbDirection
import com.velvelio.android.model.RgbEffect
import com.velvelio.android.model.RgbSettings
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object RgbEngine {
    fun colorFor(
        settings: RgbSettings,
        index: Int,
        total: Int,
        timeMs: Long,
        isPressed: Boolean,
        activity: Float = if (isPressed) 1f else 0f,
        audioSpectrum: AudioSpectrum = AudioSpectrum()
    ): Color {
        if (!settings.enabled) return Color(0xFF273449)

        // Dividing by total - 1 maps the last index to exactly 1.0 (total 5, index 4 gives 4/4 =
        // 1.0), and max(1, …) prevents division by zero when total is 0 or 1.
        val safeTotal = max(1, total - 1)
        val rawPosition = (index.toFloat() / safeTotal).coerceIn(0f, 1f)
        val position = directedPosition(rawPosition, settings.direction)
        // Gives elapsed seconds scaled by speed, for example speed 1 and 1500 ms give 1.5.
        val time = settings.speed.coerceIn(0.05f, 2.5f) * (timeMs / 1000.0)
        val primary = Color(settings.primaryColor)
        val secondary = Color(settings.secondaryColor)

        val animated = when (settings.effect) {
            RgbEffect.STATIC -> primary
            RgbEffect.BREATHING -> brighten(primary, 0.35f + 0.65f * wave(time))
            // RAINBOW depends only on position, so the colors stay fixed over time.
            RgbEffect.RAINBOW -> hsv(((position * 360f + 20f) % 360f), 0.82f, 0.95f)
            RgbEffect.RAINBOW_WAVE -> hsv(((position * 360.0 + time * 120.0) % 360.0).toFloat(), 0.85f, 0.98f)
            RgbEffect.SPECTRUM_CYCLE -> hsv(((time * 80.0) % 360.0).toFloat(), 0.82f, 0.95f)
            RgbEffect.COLOR_CYCLE -> mix(primary, secondary, ((sin(time * 2.0) + 1.0) / 2.0).toFloat())
            RgbEffect.GRADIENT_WAVE -> mix(primary, secondary, wave(position * 2.0 + time))
            RgbEffect.REACTIVE -> brighten(primary, if (isPressed) 1.35f else 0.32f)
            RgbEffect.RIPPLE -> brighten(mix(primary, secondary, wave(position * 4.0 + time)), 0.45f + activity * 0.8f)
            RgbEffect.TYPING_FADE -> brighten(secondary, 0.28f + activity * 0.92f)
            RgbEffect.STARLIGHT -> brighten(primary, 0.25f + wave(time * 0.7 + index * 1.71) * 0.8f)
            RgbEffect.COMET -> {
                // At speed 1 the head sweeps from 0 to 1 about every 3 seconds (1 / 0.33).
                // Brightness drops by 3.4 per unit of distance and reaches its 0.18 floor about
                // 0.24 away from the head.
                val head = ((time * 0.33) % 1.0).toFloat()
                val distance = abs(position - head)
                brighten(
                    hsv(((time * 90.0 + position * 150.0) % 360.0).toFloat(), 0.90f, 1.0f),
                    max(0.18f, 1.0f - distance * 3.4f)
                )
            }
            RgbEffect.AURORA -> {
                val shimmer = sin(position * 8.0 + time) * 30.0
                // Because shimmer can be negative, `mod` keeps the hue within 0..360.
                hsv(((position * 130.0 + time * 35.0 + shimmer).mod(360.0)).toFloat(), 0.55f, 0.82f)
            }
            RgbEffect.PER_KEY_RANDOM -> hsv(((index * 47.0 + time * 65.0).mod(360.0)).toFloat(), 0.75f, 0.72f)
            RgbEffect.HEATMAP -> mix(Color(0xFF15304A), Color(0xFFFF4D32), (0.35f + activity * 0.65f).coerceIn(0f, 1f))
            RgbEffect.NEON_PULSE -> brighten(mix(primary, secondary, 0.35f), 0.45f + wave(time * 1.8) * 0.85f)
            RgbEffect.SCANNER -> {
                val scan = ((time * 0.50) % 1.0).toFloat()
                val distance = abs(position - scan)
                // The falloff of 6 per unit of distance hits the 0.22 floor at a distance of 0.13,
                // so the lit band is narrower than COMET's.
                brighten(primary, max(0.22f, 1.0f - distance * 6.0f))
            }
            RgbEffect.COLOR_SPLASH -> {
                val splash = wave(time * 1.5 + index * 0.33)
                mix(primary, hsv(((index * 37.0 + time * 110.0).mod(360.0)).toFloat(), 0.90f, 1.0f), splash * 0.8f)
            }
            RgbEffect.AUDIO_EQ -> {
                val band = audioSpectrum.activityAt(position, timeMs)
                brighten(mix(primary, secondary, position), 0.16f + band * 1.25f)
            }
        }

        val density = settings.intensity.coerceIn(0f, 1f)
        // Intensity 0 shows 25% of the effect over the dark base, and intensity 1 shows the effect
        // unblended.
        val visible = mix(Color(0xFF273449), animated, 0.25f + density * 0.75f)
        // The 0.10 floor keeps brightness from scaling enabled lights to pure black.
        return brighten(visible, settings.brightness.coerceIn(0.10f, 1.0f))
    }

    private fun directedPosition(position: Float, direction: RgbDirection): Float =
        when (direction) {
            RgbDirection.LEFT_TO_RIGHT, RgbDirection.TOP_TO_BOTTOM -> position
            RgbDirection.RIGHT_TO_LEFT, RgbDirection.BOTTOM_TO_TOP -> 1f - position
            // Peaks at 1 in the middle (0.5 becomes 1) and falls to 0 at both ends.
            RgbDirection.CENTER_OUT -> (1f - (abs(position - 0.5f) * 2f)).coerceIn(0f, 1f)
            RgbDirection.OUTSIDE_IN, RgbDirection.RADIAL -> (abs(position - 0.5f) * 2f).coerceIn(0f, 1f)
        }

    /**
     * Maps any value to 0..1 with a period of 1: 0 gives 0.5, 0.25 gives 1, 0.75 gives 0.
     */
    private fun wave(value: Double): Float = (sin(PI * value * 2.0).toFloat() + 1f) / 2f

    private fun hsv(hue: Float, saturation: Float, value: Float): Color =
        Color.hsv(hue.mod(360f), saturation.coerceIn(0f, 1f), value.coerceIn(0f, 1f))

    private fun mix(first: Color, second: Color, amount: Float): Color {
        // An out-of-range amount is clamped, so mix never overshoots either color, and the alpha
        // is always opaque.
        val a = amount.coerceIn(0f, 1f)
        return Color(
            red = first.red + (second.red - first.red) * a,
            green = first.green + (second.green - first.green) * a,
            blue = first.blue + (second.blue - first.blue) * a,
            alpha = 1f
        )
    }

    /**
     * Each channel is capped at 1 on its own, so factors above 1 (REACTIVE's 1.35, or RIPPLE and
     * AUDIO_EQ at high activity) can shift the hue toward white.
     */
    private fun brighten(color: Color, factor: Float): Color =
        Color(
            red = min(1f, color.red * factor),
            green = min(1f, color.green * factor),
            blue = min(1f, color.blue * factor),
            alpha = 1f
        )
}
