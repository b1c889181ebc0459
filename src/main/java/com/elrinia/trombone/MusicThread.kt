/*
 * Streams the score as audio and feeds note timing to the GL renderer. run() creates the
 * GLNoteProgram, waits for it, then starts a 50 ms interval. Each tick is posted to myExecutor and
 * run by this thread's own loop, so musicUpdate always runs here. musicUpdate ties wall-clock time
 * to the track's audio timestamp and estimates how many frames are still pending. When too few are
 * pending, it writes a quarter of a measure through playPart or writes silence. measure and
 * measpart hold the play position and are shared with the synchronized setters, and model.atEnd
 * marks the end of the score.
 */
package com.elrinia.trombone

import android.content.Context
import android.media.AudioTimestamp
import android.util.Log
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

/**
 * Thread for playing the music
 * This send out the sound and liaisons with the GL thread to render the pieces
 */
class MusicThread(val model: GeoViewModel, val brick: Brick, score: Score) :
    Thread() {
    /**
     * Only writeToFile uses this, to open the debug wav file.
     */
    val context: Context = model.context

    val TAG = "MusicThread"
    val rate = brick.rate
    /**
     * Frames per millisecond, found by integer division in init; for example a rate of 44100 gives
     * 44.
     */
    val ratemult: Int

    @JvmField
    var score: Score
    val track: Track

    var donesync: Boolean = false
    var synctime: Long = 0 // wall time of last audio sync
    var starttime: Long = 0 // wall time of start

    /**
     * Starts at -1000 on the first update; only a real audio timestamp with a positive frame
     * position sets donesync.
     */
    var syncw: Int = 0 // Source frame at last sync point
    var totalw: Int = 0 // Total source frames written
    var recentw: Int = 0
    /**
     * Estimated frames still pending in the track; musicUpdate lowers it by elapsed milliseconds
     * times ratemult.
     */
    var queued: Int = 0 // Total source frames in queue

    var lasttime: Long = 0 // Time of last update

    @JvmField
    var measure: Int = 0

    /**
     * Which quarter of the measure comes next, from 0 to meassplit-1; with 2 beats of 2 parts,
     * meassplit is 4.
     */
    var measpart: Int = 0
    val beatspermeas = 2
    val partsperbeat = 2
    val meassplit = beatspermeas * partsperbeat

    enum class PlayState {
        INIT0, INIT1,
        PLAY1, PLAY2,
        WAIT0, BREAK0, BREAK1
    }

    var state: PlayState = PlayState.INIT0

    // An Executor which posts to a queue, used for the Rx task thread
    class MyExecutor : Executor {
        /**
         * The Rx interval puts its work here, and run() takes it off in order on this thread.
         */
        val tasks: BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>()

        override fun execute(command: Runnable) {
            tasks.add(command)
        }
    }

    val myExecutor: MyExecutor = MyExecutor()

    // Rx continuation control
    var intervalStop: Disposable? = null
    var intervalObservable: Observable<Long>? = null

    var noteProgram: GLNoteProgram? = null

    /**
     * Flat pairs laid out as from0, to0, from1, to1 and so on; demoJSwitchCount counts the pairs
     * already applied.
     */
    var demoJSwitcher: Array<Int>? = null
    var demoJSwitchCount = 0
    /**
     * If more than this many frames are estimated to be pending, musicUpdate writes nothing.
     */
    val minqueued = 1000
    /**
     * Frames of silence written when not playing or not yet synced.
     */
    val maxsilence = 500

    init {
        this.track = Track(rate)
        this.score = score
        this.ratemult = rate / 1000
    }

    fun renderCallback(renderView: RenderView, eglContext: EGLContext, eglDisplay: EGLDisplay,
                       egl: EGL10) {
        // noteProgram is created in run(), so this needs the thread to have started first.
        noteProgram!!.renderCallback(renderView, eglContext, eglDisplay, egl)
    }

    fun renderContextDestroyed(eglContext: EGLContext) {
        noteProgram?.renderContextDestroyed(eglContext)
    }

    @Synchronized fun setScore(score: Score) {
        this.score = score
        setMeasure(0)
    }

    /**
     * Clearing every part's cues drops display cues from the old position; a measure at or past
     * the end sets atEnd.
     */
    @Synchronized fun setMeasure(measure: Int) {
        Log.e(TAG, "setMeasure " + measure)
        // Clear all cues
        for (spart in score.parts) {
            spart.clearCues()
        }
        this.measure = measure
        measpart = 0

        if (measure >= score.measures.size) {
            model.atEnd = true
        } else {
            if (model.atEnd) model.atEnd = false
        }
    }

    // Polls musicUpdate every 50ms on the executor's thread
    @Synchronized fun onResume() {
        // An active interval is kept, so it is never subscribed twice.
        if (intervalObservable != null) return

        val rxscheduler = io.reactivex.schedulers.Schedulers.from(myExecutor)
        // Ticks are made on the io scheduler but observed on myExecutor, so they only take effect
        // while the run() loop is taking tasks.
        intervalObservable = Observable.interval(50, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(rxscheduler)
        intervalObservable!!.subscribe(object : Observer<Long> {
            var prevstart: Long = 0
            var count = 0

            override fun onSubscribe(d: Disposable) {
                intervalStop = d
            }

            override fun onNext(value: Long) {
                val curtime = System.currentTimeMillis()
                count++
                musicUpdate()
                prevstart = curtime
            }

            override fun onError(e: Throwable) {}

            override fun onComplete() {}
        })
    }

    @Synchronized fun onPause() {
        // Disposing stops the ticks; clearing both fields lets onResume subscribe again.
        if (intervalStop == null) return
        intervalStop!!.dispose()
        intervalObservable = null
        intervalStop = null
    }

    override fun run() {
        Log.e(TAG, "Start thread " + Thread.currentThread())
        noteProgram = GLNoteProgram(brick, model.soundoff)
        noteProgram!!.waitForReady()
        onResume()
        // A loop to process the messages as they turn up
        while (true) {
            // take() blocks until a task arrives; the loop never exits.
            myExecutor.tasks.take().run()
        }
    }

    fun getMeasurePart(): Int {
        return measpart
    }

    fun getMeasure(): Int {
        return if (measure >= score.measures.size) {
            -1
        } else {
            score.measures[measure].number
        }
    }

    // Details of the JSwitcher state machine
    fun getMeasureIndex(): Int {
        // Maps a jumped-to measure back to its place in sequence; with pairs 10,3 applied once,
        // measure 4 gives 4+10-3 = 11.
        var index = measure

        if (demoJSwitcher != null && demoJSwitchCount > 0) {
            val switchFrom = demoJSwitcher!![(demoJSwitchCount - 1) * 2]
            val switchTo = demoJSwitcher!![(demoJSwitchCount - 1) * 2 + 1]
            index += switchFrom - switchTo
        }

        return index
    }

    fun getProgress(): Float {
        return measure.toFloat() / score.measures.size
    }

    fun setProgress(p: Float) {
        // For example, p = 0.5 with 20 measures gives measure 10.
        setMeasure((score.measures.size * p).toInt())
    }

    fun setProgress(measure: Int) {
        // Clamps the value; anything past the last index becomes size, which marks the end.
        var nmeasure = measure
        if (nmeasure < 0)
            nmeasure = 0
        if (nmeasure > score.measures.size - 1)
            nmeasure = score.measures.size
        setMeasure(nmeasure)
    }

    fun playSilence(len: Int) {
        // Silence adds to both counters, so the queue estimate and the sync arithmetic include it.
        track.silent(len)
        queued += len
        totalw += len
    }

    // If we reach the end we will set atEnd with playing still true
    @Synchronized fun playPart(starttime: Long, framelen0: Int) {
        if (model.atEnd)
            return
        var framelen = framelen0

        // Frame length is clamped to 200..rate and made even.
        if (framelen > brick.rate)
            framelen = brick.rate
        else if (framelen < 200)
            framelen = 200
        if (framelen % 2 == 1) framelen--

        val imeasure = measure
        val instcol = starttime % 10000 // Instrument collision offest

        // Each quarter covers 96/4 = 24 ticks; measpart 2 gives ticks 48 to 72.
        val timepart = 96 / meassplit
        val startpos = timepart * measpart
        val endpos = startpos + timepart

        noteProgram!!.newWav(framelen)

        val measure = score.measures[imeasure]

        // On the first quarter, instruments are updated and the warp type is chosen. A nonzero
        // type gets +10 for a 6/8 measure and +20 for slow scores, so 1 becomes 31 when both hold.
        if (measpart == 0) {
            Log.w(TAG, java.lang.String.format("start %d.%d", imeasure, startpos))
            score.updateInstrs(this.measure, starttime)

            var warptype = score.warptype
            if (measure.is68 && warptype != 0) warptype += 10
            if (score.isSlow && warptype != 0) warptype += 20

            val warp = Warp(measure.keybase, score.minorize, warptype)

            noteProgram!!.startMeasure(measure, this.measure * 96, warp, score.musicCount,
                    if (model.pointMode) score.pointedFraction else 0.0f)
        }

        // This is painful and should not be done on every time quantum, just every cue modification
        for (part in measure.parts) {
            // Cue window in 1/96 measure resolution
            part.part.setCueTimes(
                    this.measure * 96 + startpos,
                    this.measure * 96 + endpos,
                    starttime, framelen.toFloat() / ratemult / timepart)
        }
        // The cue loop above gives each tick a duration of framelen/ratemult/timepart ms; for
        // example 4410/44/24 gives 4 in integer math. Audio is queued only when sound is on, but
        // the counters below still advance, so timing and cues still move forward when muted.
        if (!model.soundoff) {
            val slice = noteProgram!!.getMeasureSlice(score.measures[imeasure], startpos, endpos)
            track.queue(slice.array())
            writeToFile(slice.array())
        }

        queued += framelen
        totalw += framelen

        // After meassplit quarters the measure advances. If the demo switcher's next from value
        // equals the current index, playback jumps to its to value.
        measpart++
        if (measpart == meassplit) {
            measpart = 0
            this.measure++
            if (demoJSwitcher != null) {
                val cindex = getMeasureIndex()
                if (demoJSwitcher!!.size > 2 * demoJSwitchCount) {
                    if (cindex == demoJSwitcher!![2 * demoJSwitchCount]) {
                        Log.e(TAG, "Measure switch")
                        this.measure = demoJSwitcher!![2 * demoJSwitchCount + 1]
                        demoJSwitchCount++
                    }
                }

            }
        }
        // Once atEnd is set, later playPart calls return at once.
        if (this.measure >= score.measures.size) {
            model.atEnd = true
        }
    }

    // Routines for writing the raw wav file for testing/debugging
    var wavfile: FileOutputStream? = null
    var wavcount: Int = 0

    @kotlin.jvm.Throws(IOException::class)
    fun write4(out: FileOutputStream, str: String) {
        // Writes the first four characters as single bytes, for RIFF chunk tags.
        out.write(str[0].toInt())
        out.write(str[1].toInt())
        out.write(str[2].toInt())
        out.write(str[3].toInt())
    }

    @kotlin.jvm.Throws(IOException::class)
    fun writeUShortRev(out: FileOutputStream, `val`: Int) {
        // Little-endian: low byte first; FileOutputStream.write keeps only the low 8 bits of each
        // value.
        out.write(`val`)
        out.write(`val`.shr(8))
    }

    @kotlin.jvm.Throws(IOException::class)
    fun writeShortRev(out: FileOutputStream, `val`: Int) {
        writeUShortRev(out, `val`)
    }

    @kotlin.jvm.Throws(IOException::class)
    fun writeIntRev(out: FileOutputStream, `val`: Int) {
        out.write(`val`)
        out.write(`val`.shr(8))
        out.write(`val`.shr(16))
        out.write(`val`.shr(24))
    }

    fun writeToFile(wavbuf: ShortArray) {
        if (wavfile == null) {
            try {
                wavfile = context.openFileOutput("output.wav", Context.MODE_PRIVATE)
            } catch (e: FileNotFoundException) {
                Log.d(TAG, "Can't write")
            }

            try {
                val out = wavfile!!
                write4(out, "RIFF")
                // RIFF size is 36 header bytes plus 2400000 data bytes, which is 1200000 16-bit
                // samples and matches the wavcount limit.
                writeIntRev(out, 2400036)
                write4(out, "WAVE")
                write4(out, "fmt ")
                writeIntRev(out, 16)
                writeUShortRev(out, 1)
                writeUShortRev(out, 1)
                writeIntRev(out, rate)
                // Byte rate is rate times 2 for 16-bit mono; block align is 2.
                writeIntRev(out, 16 * rate / 8 * 1)
                writeUShortRev(out, 2)
                writeUShortRev(out, 16)
                write4(out, "data")
                writeIntRev(out, 2400000)
            } catch (e: IOException) {
                Log.d("save state", "IO exception")
            }

        }
        if (wavcount < 1200000) {
            for (i in wavbuf.indices) {
                // Samples are doubled, and only the low 16 bits of the result are written.
                writeShortRev(wavfile!!, (wavbuf[i] * 2.0f).toInt())
            }
            wavcount += wavbuf.size

            // After 1200000 samples the file is closed, and the wavcount check stops any more
            // writes.
            if (wavcount >= 1200000) {
                wavfile!!.close()
            }
        }
    }

    fun musicUpdate() {
        val curtime = System.currentTimeMillis()   // Millisecond times
        val curnanos = System.nanoTime()
        // The first call fixes starttime and synctime at now.
        if (synctime == 0L) {
            // First time in update loop, set starttime
            synctime = curtime
            starttime = synctime
            syncw = -1000
            Log.e(TAG, java.lang.String.format("init sync %d", ((synctime - starttime).toInt() * 8 - syncw)))
        } else if ((!donesync && totalw > 1500) || (curtime - synctime > 5000)) {
            // Attempt to sync based on audio
            val ats = AudioTimestamp()
            // A resync runs before the first sync once more than 1500 frames are written, or when
            // 5 s have passed since the last one. synctime becomes the wall time at which frame
            // syncw was played, taking off the nanosecond delay.
            if (track.getTimestamp(ats)) {
                val delay = curnanos - ats.nanoTime
                syncw = ats.framePosition.toInt()
                synctime = curtime - delay / 1000000
                if (syncw > 0)
                    donesync = true
            }
        }
        // queued is Sample-wise number of samples pending in the track
        if (lasttime != 0L) {
            // For example, with 3000 queued, 40 ms elapsed and ratemult 44: 3000-1760 = 1240 >
            // 1000, so it returns. lasttime stays unchanged, so the next estimate covers the whole
            // gap.
            val sq = queued - (curtime - lasttime).toInt() * ratemult
            if (sq > minqueued) {
                return
            } else if (sq < 0) {
                Log.e(TAG, "Sound queue empty")
                queued = 0
            } else {
                queued = sq
            }
        }
        lasttime = curtime
        if (donesync) {
            if (model.playing()) {
                // Wall time of the next frame; for example, with totalw 50000, syncw 6000 and
                // ratemult 44 it is synctime + 1000 ms.
                val newtime = synctime + (totalw - syncw) / ratemult
                // The frame length comes from basespeed times speedmult, and playPart clamps it.
                playPart(newtime, (score.basespeed * model.speedmult).toInt())
            } else {
                playSilence(maxsilence)
            }
        } else {
            // Make sure we write enough audio to trigger the sync code
            playSilence(maxsilence)
        }
    }
}
