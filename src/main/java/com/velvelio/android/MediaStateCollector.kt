/*
 * Copies each media player state the connection emits into UI state, replacing the previous one.
 */
package com.velvelio.android

import com.velvelio.android.model.MediaPlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class MediaStateCollector(private val model: MainViewModel) : FlowCollector<MediaPlayerState> {
    override suspend fun emit(value: MediaPlayerState) { model._ui.value = model._ui.value.copy(mediaState = value) }
}
