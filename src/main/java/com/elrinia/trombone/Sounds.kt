/*
 * Loads the three effects of the shared sounds array into a SoundPool when constructed, and play
 * then starts one of them by index. newPlayer separately builds an unprepared MediaPlayer for a
 * raw resource in its own audio session, and kill releases the pool.
 */
package com.elrinia.trombone

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import java.io.IOException

class Sounds(val model: GeoViewModel) {



    val TAG = "Sounds"
    var elapsed:Int = 0
    var interrupt:Boolean = false
    val backwait = 50

    val context:Context
    val soundpool: SoundPool
    var backmedia:MediaPlayer? = null

    // Defaults to 0.2  0.6 0.8
    companion object {
        /**
         * These live in the companion, so every Sounds instance writes its pool ids into the same
         * Sound objects; the last instance built wins.
         */
        val sounds = arrayOf(Sound(R.raw.doodleling,0.2f), Sound(R.raw.wclick,0.6f), Sound(R.raw.click,0.8f))

        @Throws(IOException::class)
        fun newPlayer(context: Context, resource: Int, volume:Float):MediaPlayer {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val audioSessionId = audioManager.generateAudioSessionId()
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioSessionId(audioSessionId)
            val assetFileDescriptor = context.resources.openRawResourceFd(resource)
            mediaPlayer.setDataSource(
                assetFileDescriptor.getFileDescriptor(),
                assetFileDescriptor.getStartOffset(),
                assetFileDescriptor.getLength()
            )
            assetFileDescriptor.close()
            mediaPlayer.setVolume(volume, volume)
            return mediaPlayer
        }
    }

    init {
        context = model.application.applicationContext

            // Three streams at most; when more sounds overlap, SoundPool stops the lowest-priority
            // stream.
            soundpool = SoundPool.Builder().setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
                .setMaxStreams(3)
                .build()
        for (sound in sounds) {
            // SoundPool loads in the background, so playing before loading finishes may produce no
            // sound.
            sound.id = soundpool.load(context, sound.resource, 1)

        }
    }



    val settingAdjust = arrayOf(0.8f,0.3f,0.1f,0f)
    fun resetElapsed() {

    }

    fun play(index:Int) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { resetElapsed() }
        val priority:Int
        // Index 0 gets priority 500, so the other sounds are stopped first when the stream limit
        // is hit. An index outside 0 to 2 throws.
        when (index) {
            0 -> {
                priority = 500
            }
            else -> {
                priority = 100
            }
        }


        val sound = sounds[index]

            // Same left and right volume, no loop, normal rate.
            soundpool.play(sound.id, sound.volume, sound.volume, priority, 0, 1f)

    }

    fun tick(scene: Scene) {
        // NOP
    }

    fun kill() {
        soundpool.release()
    }
}
