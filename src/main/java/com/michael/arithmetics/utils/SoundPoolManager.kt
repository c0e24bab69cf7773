package com.michael.arithmetics.utils

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.sounds

/**
 * Owns one SoundPool at a time; sample ids are stored on the shared Sounds entries, so only the
 * latest pool's ids are valid.
 */
class SoundPoolManager(// Member variables
        private val context: Context) : SoundPool.OnLoadCompleteListener {
    private lateinit var soundPool: SoundPool

    init {
        createSoundPool()
    }

    /**
     * Create a SoundPool.
     */
    private fun createSoundPool() {
        soundPool = SoundPool(MAX_NUM_STREAMS,
                AudioManager.STREAM_MUSIC,
                STREAM_PRIORITY)
        // The listener is registered before any load so no completion callback is missed.
        soundPool.setOnLoadCompleteListener(this)
        loadSounds()
    }

    /**
     * Load sounds into the sound pool.
     */
    private fun loadSounds() {
        for (sounds in Sounds.values()) {
            sounds.id = soundPool.load(context, sounds.rawId, SOUND_PRIORITY)
        }
    }

    /**
     * Builds a fresh pool and reloads every sound, assigning new ids; it pairs with onPause, which
     * releases the old pool.
     */
    fun onResume() {
        createSoundPool()
    }

    /**
     * Releases the sound pool.
     */
    fun onPause() {
        soundPool.release()
    } // End of method onPause

    /**
     * Once the sound has loaded, we can mark the
     * sound as loaded.
     */
    override fun onLoadComplete(
            soundPool: SoundPool, sampleId: Int,
            status: Int) {
        // Matches the callback to its entry by sample id; an id with no entry is ignored.
        for (sounds in Sounds.values()) {
            if (sounds.id == sampleId) {
                sounds.isLoaded = true
                break
            }
        }
    } // End of method onLoadComplete

    /**
     * Plays the given sound if sounds are enabled
     * and it has been loaded.
     */
    fun playSound(sound: Sounds) {
        if(!prefs.areSoundsOn)
            return
        if (sound.isLoaded) {
            playSound(sound.id)
        }
    }

    /**
     * This method will play a sound.
     *
     * @param soundId The integer value for that sound, which
     * is assigned to the sound when the SoundPool is created.
     */
    private fun playSound(soundId: Int) {
        soundPool.play(soundId, DEFAULT_VOLUME,
                DEFAULT_VOLUME, STREAM_PRIORITY, LOOP_MODE,
                PLAYBACK_RATE)
    } // End of method playSound

    companion object {

        // This constant defines the maximum number of sound
        // streams that can play at a time.
        private const val MAX_NUM_STREAMS = 2
        // This constant holds the priority level.
        private const val SOUND_PRIORITY = 1
        // Varaibles for sound pool.
        private const val STREAM_PRIORITY = 0
        private const val PLAYBACK_RATE = 1.0f
        const val DEFAULT_VOLUME = 1.0f
        /**
         * 0 plays each sound once without looping.
         */
        private const val LOOP_MODE = 0
        private const val LOAD_STATUS_SUCCESS = 0
    }

}

/**
 * Shortcuts to the shared manager; silent when sounds are off or not loaded.
 */
fun click(){
    sounds.playSound(Sounds.Click)
}

fun correct(){
    sounds.playSound(Sounds.Correct)
}

fun wrong(){
    sounds.playSound(Sounds.Wrong)
}

fun playWinSound(){
    sounds.playSound(Sounds.Win)
}

fun playLoseSound(){
    sounds.playSound(Sounds.Lose)
}
