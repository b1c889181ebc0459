/*
 * Plays mono 16-bit PCM at one sample rate through a single AudioTrack that starts playing on
 * construction, so audio from queue and padding from silent sound as soon as they are written.
 */
package com.elrinia.trombone

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Build
import android.util.Log

class Track(rate: Int) {
    val rate = rate
    val player: AudioTrack
    val silence = ShortArray(2000) // 1/8 sec of silence at 16 kHz

    init {
        var bufferSize: Int = (AudioTrack.getMinBufferSize(
            rate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ) * 1.5).toInt()
        // The size is in bytes: 1.5 times the platform minimum, but at least 4000 bytes, i.e. 2000
        // samples.
        if (bufferSize < 4000)
            bufferSize = 4000
        Log.e("AudioTrack", "Min buffer = %d ms".format(bufferSize / 8 / 2))
        player = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .build()
        player.play()
    }

    fun queue(buffer: ShortArray) {
        player.write(buffer, 0, buffer.size)
    }

    fun silent(size: Int) {
        // Writes size zero samples in chunks of rate / 8; rate 16000 and size 5000 give two
        // 2000-sample writes plus a 1000-sample remainder. rate must lie between 8 and 16000 so
        // each chunk is nonzero and fits the 2000-sample array.
        val buffers = size / (rate / 8)
        for (i in 0 until buffers) {
            player.write(silence, 0, rate / 8)
        }
        val remainder = size % (rate / 8)
        if (remainder > 0)
            player.write(silence, 0, remainder)
    }

    fun getTimestamp(ts: AudioTimestamp): Boolean {
        return player.getTimestamp(ts)
    }

    fun getUnderrun(): Int {
        // underrunCount needs API 24; below that 0 is returned.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            player.underrunCount
        } else
            0
    }
}
