/*
 * Wraps a single-stream SoundPool that loads two sounds: an incoming-call loop and a one-shot
 * disconnect sound. One instance is shared through the companion object until release clears it. A
 * call to playIncomingSound made before both loads finish sets playPending, and the load listener
 * starts the loop once the second sample is ready.
 */
package com.quarivel.paperkarma.phonemaskingcall

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import com.quarivel.paperkarma.R

class SoundPoolManager(context: Context) {

    private var audioManager: AudioManager? = null
    private var soundPool: SoundPool? = null
    /**
     * volume is the music stream's level as a fraction of its maximum, taken once at construction;
     * e.g. 6 of 15 gives 0.4 for both channels.
     */
    private var actualVolume: Float = 0f
    private var maxStreamVolume: Float = 0f
    private var volume: Float = 0f
    private var soundsLoaded: Boolean = false
    private var isLoopPlaying: Boolean = false
    /**
     * Set when the incoming sound is requested early; the load listener consumes it.
     */
    private var playPending: Boolean = false
    /**
     * Stream ID returned by play for the loop; stop needs it to end the loop.
     */
    private var loopStreamId: Int = 0
    private var samplesLoaded: Int = 0

    // incoming call
    private var incomingSoundId: Int = 0

    // disconnect
    private var disconnectSoundId: Int = 0

    companion object {
        private var instance: SoundPoolManager? = null

        /**
         * Builds an instance only when none exists or the last one was released; otherwise the
         * context passed in is not used.
         */
        fun getOrCreate(context: Context): SoundPoolManager? {
            if (instance == null) {
                instance = SoundPoolManager(context)
            }
            return instance
        }
    }

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // AudioManager audio settings for adjusting the volume
        actualVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        maxStreamVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        volume = actualVolume / maxStreamVolume

        soundPool = SoundPool.Builder()
                .setMaxStreams(1)
                .build()
        // The listener runs once per loaded sample, so soundsLoaded turns true when the second of
        // the two loads completes.
        soundPool!!.setOnLoadCompleteListener { _, _, _ ->
            soundsLoaded = ++samplesLoaded == 2
            if (soundsLoaded && playPending) {
                playIncomingSound()
                playPending = false
            }
        }
        incomingSoundId = soundPool!!.load(context, R.raw.incoming, 1)
        disconnectSoundId = soundPool!!.load(context, R.raw.disconnect, 1)
    }

    /**
     * Play disconnect sound
     */
    fun playDisconnectSound() {
        if (soundsLoaded) {
            // This plays once (loop 0), after stopping the incoming loop if it is playing.
            if (isLoopPlaying) soundPool!!.stop(loopStreamId)
            // Left and right volume, priority 1, loop 0 (plays once), normal rate.
            soundPool!!.play(disconnectSoundId, volume, volume , 1, 0, 1.0f)
            isLoopPlaying = false
        }
    }

    /**
     * Play incoming-call sound
     */
    fun playIncomingSound() {
        if (soundsLoaded && !isLoopPlaying) {
            // A loop value of -1 repeats the sound until its stream is stopped, so the ID is kept.
            loopStreamId = soundPool!!.play(incomingSoundId, volume, volume , 1, -1, 1.0f)
            isLoopPlaying = true
        } else playPending = true
    }

    /**
     * Release resources
     */
    fun release() {
        // Unloads both samples before releasing, then nulls the pool so this block runs only once.
        soundPool?.let {
            it.unload(incomingSoundId)
            it.unload(disconnectSoundId)
            it.release()
            soundPool = null
        }
        instance = null
    }
}
