/*
 * Turns keystrokes into switch click sounds. The constructor starts loading one sample per
 * SwitchSound into a SoundPool, and the load-complete listener records each sample ID as loaded or
 * failed. play() either starts the selected sample at once or queues the keystroke until its
 * sample finishes loading. Each load completion then drains that queue. configure() can change the
 * enabled flag and the selected sound at any time, and play() reads them on every call. After
 * release(), play() and the test hooks return false.
 */
package com.velvelio.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.velvelio.android.R
import com.velvelio.android.model.AppSettings
import com.velvelio.android.model.SwitchSound
import java.util.EnumMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Plays bundled mechanical-switch click samples.
 *
 * All samples are loaded into a SoundPool up front, and playback is guarded by load-complete status.
 * A short queue lets first keystrokes wait for async decoding; samples that fail to load are never
 * played.
 */
class SwitchSoundPlayer(context: Context) {
    private val soundPool: SoundPool
    /**
     * Maps each SwitchSound to the sample ID that SoundPool.load returned; it is filled once in
     * init and only cleared by release().
     */
    private val sampleIds = EnumMap<SwitchSound, Int>(SwitchSound::class.java)
    /**
     * Sample IDs whose load-complete status was 0 (success); a sample is only ever played once its
     * ID is in this set.
     */
    private val loadedSampleIds = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Sample IDs whose load reported a non-zero status; play() and the drain skip them for the
     * life of the player.
     */
    private val failedSampleIds = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Keystrokes made before their sample finished loading, in arrival order and capped at
     * MAX_PENDING_SOUNDS.
     */
    private val pendingSounds = ConcurrentLinkedQueue<SwitchSound>()

    @Volatile
    private var enabled = true

    @Volatile
    private var selectedSound = SwitchSound.CHERRY_BLUE

    @Volatile
    private var released = false

    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .setMaxStreams(MAX_STREAMS)
            .build()
        // Called once per load; a completion arriving after release() is ignored so it cannot
        // refill the cleared sets or touch the released pool.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (released) {
                return@setOnLoadCompleteListener
            }
            if (status == 0) {
                loadedSampleIds += sampleId
                // Any completed load retries the whole queue; entries whose own sample is still
                // loading are put back by drainPendingSounds.
                drainPendingSounds()
            } else {
                failedSampleIds += sampleId
                // Drops queued keystrokes for the failed sample so they are not re-queued on every
                // later drain; entries for other samples stay.
                pendingSounds.removeAll { sound -> sampleIds[sound] == sampleId }
            }
        }
        // Every entry is loaded, not just the selected one, so a sound chosen later through
        // configure() has been loading since construction.
        for (sound in SwitchSound.entries) {
            sampleIds[sound] = soundPool.load(context, sound.rawResource(), 1)
        }
    }

    /**
     * Only stores the two values; the new sound applies from the next play(), and keystrokes
     * already queued are left alone.
     */
    fun configure(settings: AppSettings) {
        enabled = settings.switchSoundEnabled
        selectedSound = settings.switchSound
    }

    /**
     * Returns true when a click was played or queued, and false when disabled, released or the
     * sample failed. Example: before the blue sample loads, the first 32 calls each queue a sound
     * and return true; a 33rd call also returns true but is dropped.
     */
    fun play(): Boolean {
        if (!enabled || released) {
            return false
        }
        // Reads the volatile once so the lookups below all use the same sound even if configure()
        // runs meanwhile.
        val sound = selectedSound
        val sampleId = sampleIds[sound] ?: return false
        if (sampleId in failedSampleIds) {
            return false
        }
        if (sampleId !in loadedSampleIds) {
            if (pendingSounds.size < MAX_PENDING_SOUNDS) {
                pendingSounds += sound
            }
            return true
        }
        return playLoaded(sound)
    }

    /**
     * Sets released before clearing so a load callback arriving afterwards sees the flag and
     * returns early; the player cannot be used again.
     */
    fun release() {
        released = true
        pendingSounds.clear()
        loadedSampleIds.clear()
        failedSampleIds.clear()
        sampleIds.clear()
        soundPool.release()
    }

    /**
     * Moves the whole queue into a local list first so sounds re-added below are not polled again
     * in the same pass, which would loop while their sample is still loading.
     */
    private fun drainPendingSounds() {
        // Disabling after keystrokes were queued discards that backlog instead of playing it when
        // loading ends.
        if (released || !enabled) {
            pendingSounds.clear()
            return
        }
        val ready = mutableListOf<SwitchSound>()
        while (true) {
            ready += pendingSounds.poll() ?: break
        }
        for (sound in ready) {
            val sampleId = sampleIds[sound] ?: continue
            if (sampleId in failedSampleIds) {
                continue
            }
            if (sampleId in loadedSampleIds) {
                playLoaded(sound)
            } else if (pendingSounds.size < MAX_PENDING_SOUNDS) {
                pendingSounds += sound
            }
        }
    }

    /**
     * Plays once at full volume, normal rate and without looping; SoundPool.play returns 0 when no
     * stream started, which becomes false.
     */
    private fun playLoaded(sound: SwitchSound): Boolean {
        val sampleId = sampleIds[sound] ?: return false
        return soundPool.play(
            sampleId,
            VOLUME,
            VOLUME,
            PLAYBACK_PRIORITY,
            PLAYBACK_NON_LOOPING,
            PLAYBACK_RATE,
        ) != 0
    }

    /**
     * The when has no else, so a new SwitchSound entry will not compile until it is given a raw
     * resource here.
     */
    private fun SwitchSound.rawResource(): Int = when (this) {
        SwitchSound.CHERRY_BLACK -> R.raw.cherry_black_switch
        SwitchSound.CHERRY_BLUE -> R.raw.cherry_blue_switch
        SwitchSound.CHERRY_BROWN -> R.raw.cherry_brown_switch
        SwitchSound.CHERRY_CLEAR -> R.raw.cherry_clear_switch
        SwitchSound.CHERRY_GREEN -> R.raw.cherry_green_switch
        SwitchSound.CHERRY_RED -> R.raw.cherry_red_switch
        SwitchSound.CHERRY_RGB_SILVER -> R.raw.cherry_rgb_silver_switch
        SwitchSound.CHERRY_SILENT_BLACK -> R.raw.cherry_silent_black_switch
        SwitchSound.CHERRY_SILENT_RED -> R.raw.cherry_silent_red_switch
        SwitchSound.CHERRY_SPEED_SILVER -> R.raw.cherry_speed_silver_switch
        SwitchSound.CHERRY_TACTICAL_GREY -> R.raw.cherry_tactical_grey_switch
        SwitchSound.CHERRY_WHITE -> R.raw.cherry_white_switch
    }

    /** True only while selected sound setting has loaded without error */
    internal fun isSelectedSampleLoadedForTest(): Boolean {
        val sampleId = sampleIds[selectedSound] ?: return false
        return sampleId in loadedSampleIds && sampleId !in failedSampleIds
    }

    /** True only while the enabled selected sample has loaded and started playback synchronously */
    internal fun playSelectedSampleForTest(): Boolean {
        // Unlike play(), this never queues: it returns false instead of waiting for a load.
        if (!enabled || released || !isSelectedSampleLoadedForTest()) {
            return false
        }
        return playLoaded(selectedSound)
    }

    private companion object {
        /**
         * Caps how many click streams the pool plays at once.
         */
        const val MAX_STREAMS = 16
        const val MAX_PENDING_SOUNDS = 32
        const val VOLUME = 1.0f
        const val PLAYBACK_PRIORITY = 1
        const val PLAYBACK_NON_LOOPING = 0
        const val PLAYBACK_RATE = 1.0f
    }
}
