/*
 * Playback snapshot whose defaults give an unavailable, stopped, non-seekable player with empty
 * text and all millisecond fields at zero.
 */
package com.velvelio.android.model

data class MediaPlayerState(
    val available: Boolean = false,
    val title: String = "",
    val artist: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val minSeekMs: Long = 0L,
    val maxSeekMs: Long = 0L,
    val isPlaying: Boolean = false,
    val canSeek: Boolean = false
)
