package com.velvelio.android

import com.velvelio.android.model.AudioSpectrum

import kotlinx.coroutines.flow.FlowCollector

internal class SpectrumCollector(private val model: MainViewModel) : FlowCollector<AudioSpectrum> {
    /**
     * Each emission replaces the whole spectrum held in UI state, while connected.
     */
    override suspend fun emit(value: AudioSpectrum) { model._ui.value = model._ui.value.copy(audioSpectrum = audioSpectrumForState(model._ui.value.connectionState, value)) }
}
