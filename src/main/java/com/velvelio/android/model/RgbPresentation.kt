/*
 * Converts RGB model values to and from forms for display and editing: effect titles, the single
 * colour an effect shows, hex strings and HSV. Colours are Long ARGB values; parseRgbHex and
 * hsvToRgb always set alpha to FF, while formatRgbHex and rgbToHsv ignore it. singleColor and
 * withSingleColor choose the same field, secondaryColor for TYPING_FADE and primaryColor
 * otherwise, so a read after a write returns the written colour.
 */
package com.velvelio.android.model

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Every other effect is lowercased, split on underscores and capitalised per word, so RAINBOW_WAVE
 * becomes "Rainbow Wave"; that rule would give AUDIO_EQ as "Audio Eq".
 */
fun RgbEffect.displayName(): String = when (this) {
    RgbEffect.AUDIO_EQ -> "Audio EQ"
    else -> name.lowercase(Locale.US)
        .split('_')
        .joinToString(" ") { word -> word.replaceFirstChar { char -> char.uppercaseChar() } }
}

private val singleColorEffects = setOf(
    RgbEffect.STATIC,
    RgbEffect.BREATHING,
    RgbEffect.REACTIVE,
    RgbEffect.TYPING_FADE,
    RgbEffect.SCANNER
)

fun RgbEffect.usesSingleColor() = this in singleColorEffects

fun RgbSettings.singleColor(): Long = if (effect == RgbEffect.TYPING_FADE) secondaryColor else primaryColor

fun RgbSettings.withSingleColor(color: Long): RgbSettings = if (effect == RgbEffect.TYPING_FADE) {
    copy(secondaryColor = color)
} else {
    copy(primaryColor = color)
}

fun parseRgbHex(value: String): Long? {
    val normalized = value.trim().removePrefix("#")
    // Needs exactly six hex digits after trimming and one optional leading #, so "#0f0" and
    // "12345G" return null.
    if (normalized.length != 6 || normalized.any { character -> character !in "0123456789abcdefABCDEF" }) return null
    return normalized.toLongOrNull(16)?.let { color -> 0xFF000000L or color }
}

/**
 * Prints only the low 24 bits, uppercase and zero-padded, so 0xFF00E5FF gives "#00E5FF".
 */
fun formatRgbHex(color: Long): String = String.format(Locale.US, "#%06X", color and 0xFFFFFFL)

fun rgbToHsv(color: Long): RgbHsv {
    val red = ((color shr 16) and 0xFF) / 255f
    val green = ((color shr 8) and 0xFF) / 255f
    val blue = (color and 0xFF) / 255f
    val max = maxOf(red, green, blue)
    val min = minOf(red, green, blue)
    val delta = max - min
    val hue = when {
        delta == 0f -> 0f
        // When blue exceeds green this is negative: red 1, green 0, blue 0.5 gives -30, which the
        // wrap below turns into 330.
        max == red -> 60f * (((green - blue) / delta) % 6f)
        max == green -> 60f * (((blue - red) / delta) + 2f)
        else -> 60f * (((red - green) / delta) + 4f)
    }
    val normalizedHue = ((hue % 360f) + 360f) % 360f
    val saturation = if (max == 0f) 0f else delta / max
    return RgbHsv(normalizedHue, saturation, max)
}

fun hsvToRgb(hsv: RgbHsv): Long {
    val normalizedHue = ((hsv.hue % 360f) + 360f) % 360f
    val normalizedSaturation = hsv.saturation.coerceIn(0f, 1f)
    val normalizedValue = hsv.value.coerceIn(0f, 1f)
    val chroma = normalizedValue * normalizedSaturation
    val segment = normalizedHue / 60f
    // Hue 90 at full saturation and value: segment 1.5, x = 1 - |1.5 - 1| = 0.5, giving
    // Triple(0.5, 1, 0) and, after rounding 127.5 to 128, 0xFF80FF00.
    val x = chroma * (1f - abs((segment % 2f) - 1f))
    val match = normalizedValue - chroma
    val (red, green, blue) = when {
        normalizedHue < 60f -> Triple(chroma, x, 0f)
        normalizedHue < 120f -> Triple(x, chroma, 0f)
        normalizedHue < 180f -> Triple(0f, chroma, x)
        normalizedHue < 240f -> Triple(0f, x, chroma)
        normalizedHue < 300f -> Triple(x, 0f, chroma)
        else -> Triple(chroma, 0f, x)
    }
    fun channel(primary: Float): Long = ((primary + match) * 255f).roundToInt().coerceIn(0, 255).toLong()
    return 0xFF000000L or
        (channel(red) shl 16) or
        (channel(green) shl 8) or
        channel(blue)
}
