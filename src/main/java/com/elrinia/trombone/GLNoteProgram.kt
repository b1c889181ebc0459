/*
 * Renders a measure's audio on the GPU with OpenGL ES 3.1 compute shaders. renderCallback makes
 * the context current, compiles three programs and uploads the sample bank and envelope tables;
 * only then does renderInitialized let waitForReady return. startMeasure turns each part's notes
 * into NoteStats and cues, and getMeasureSlice mixes the pending NoteStats for a tick range into a
 * float buffer, packs it into 16-bit values and copies them into a ShortBuffer. NoteStats advance
 * as slices are mixed, so each slice continues where the previous one stopped. The Runnable
 * classes hand that work to the render view's thread through the shared pendingRun slot and poll
 * until it has run.
 */
package com.elrinia.trombone

import android.opengl.GLES30
import android.opengl.GLES31
import android.util.Log
import com.badlogic.gdx.math.MathUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

class GLNoteProgram(val brick: Brick, val soundoff: Boolean) {
    /**
     * These four stay null until renderCallback runs with soundoff false, and getMeasureSliceLow
     * dereferences egl with !!, so it throws before then.
     */
    var renderView: RenderView? = null
    var egl: EGL10? = null
    var eglDisplay: EGLDisplay? = null
    var eglContext: EGLContext? = null

    /**
     * GL buffer and program names, which stay -1 until compilePrograms and makeBuffers assign
     * them.
     */
    var brickName = -1
    var noteProgram = -1
    var wavProgram = -1
    var wavClearProgram = -1
    /**
     * Direct, native-ordered and zero-filled when allocated, and used only as the initial contents
     * of the wav buffer.
     */
    var wavBuffer: FloatBuffer? = null
    var wavName = -1
    var wavoutName = -1
    /**
     * Set on the render thread at the end of renderCallback and polled by waitForReady on another
     * thread.
     */
    var renderInitialized = AtomicBoolean();
    /**
     * Capacity in floats of the wav buffer, twice the rate; wavout holds the same number of 16-bit
     * values, so framelen must not exceed it.
     */
    val wavCount: Int
    /**
     * Release slopes passed to the note shader as rslope. toslope is so steep that the envelope
     * stays at 1 until the last sample, while soslope and roslope fall to 0 over stime and rtime
     * samples.
     */
    var toslope: Float = 0f
    var soslope: Float = 0f
    var roslope: Float = 0f
    /**
     * Uniform buffers holding the attack, slur and tie envelope tables; dispatchNote binds one of
     * them to binding 2 for each note.
     */
    var aiName: Int = -1
    var siName: Int = -1
    var tiName: Int = -1

    /**
     * Hands a newWavLow call to the render view's thread, and go blocks the caller until run has
     * executed there.
     */
    class NewWavRunnable(val noteProgram: GLNoteProgram, val framelen: Int): Runnable {
        val done = AtomicBoolean()
        /**
         * Publishes itself in pendingRun before requesting the run, then polls done every 20 ms
         * with no time limit.
         */
        @Throws(InterruptedException::class)
        fun go(rv: RenderView) {
            pendingRun = this
            rv.requestRun(this)
            while (!done.get()) {
                Thread.sleep(20)
            }
        }
        /**
         * Returns at once when already done, so a second call through both requestRun and
         * runPending does nothing; pendingRun is cleared before done is set.
         */
        override fun run() {
            if (done.get()) return
            noteProgram.newWavLow(framelen)
            pendingRun = null
            done.set(true)
        }
    }

    /**
     * Same hand-off as NewWavRunnable, carrying the slice produced by getMeasureSliceLow back to
     * the waiting caller.
     */
    class SliceRunnable(val noteProgram: GLNoteProgram, val measure: Measure, val from: Int, val to: Int): Runnable {
        val done = AtomicBoolean()
        var result: ShortBuffer? = null
        /**
         * result is assigned in run before done is set, so it is non-null once the loop ends.
         */
        @Throws(InterruptedException::class)
        fun go(rv: RenderView): ShortBuffer {
            pendingRun = this
            rv.requestRun(this)
            while (!done.get()) {
                Thread.sleep(20)
            }
            return result!!
        }
        override fun run() {
            if (done.get()) return
            Log.e(TAG, "Running slice " + Thread.currentThread().name)
            result = noteProgram.getMeasureSliceLow(measure, from, to)
            pendingRun = null
            done.set(true)
        }
    }

    var programReady = false
    val forceRender = true

    /**
     * Number of 16-bit output values per slice, which is also the number of floats mixed. The
     * constructor replaces this default with brick.rate, and newWavLow changes it.
     */
    var framelen: Int = 8000

    init {
        framelen = brick.rate
        wavCount = brick.rate*2
        if (!soundoff) {
            Log.e(TAG, "Constructor finish")
        }
    }


    /**
     * Needs the context current, so renderCallback calls it after compilePrograms. It uploads the
     * sample bank as brick.samples*notecount floats, allocates the float mix and packed output
     * buffers, and writes three 16-byte tables matching the shader's std140 block of aslope,
     * dslope, ex1 and ex2.
     */
    fun makeBuffers() {
        val ids = IntArray(3)
        GLES31.glGenBuffers(1, ids, 0)
        brickName = ids[0]
        val fbb = FloatBuffer.wrap(brick.data)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, brickName)
        GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, brick.samples * brick.notecount * 4, fbb, GLES31.GL_STATIC_DRAW)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)

        GLES31.glGenBuffers(1, ids, 0)
        wavName = ids[0]
        val wavbb = ByteBuffer.allocateDirect(wavCount * 4)
        wavbb.order(ByteOrder.nativeOrder())
        wavBuffer = wavbb.asFloatBuffer()
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, wavName)
        GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, wavCount * 4, wavBuffer, GLES31.GL_STATIC_DRAW)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)

        GLES31.glGenBuffers(1, ids, 0)
        wavoutName = ids[0]
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, wavoutName)
        GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, wavCount * 2, null, GLES31.GL_STATIC_DRAW)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)

        // Envelope times are in samples. At a rate of 48000, aTime and dTime are 960, atime is
        // 1920 and rtime is 1440.
        val aTime = 0.02f * brick.rate
        val dTime = 0.02f * brick.rate
        val atime = aTime + dTime
        val rtime = 0.03f * brick.rate
        val rval = 0.2f

        // slurred attack
        val slurTime = .002f * brick.rate

        // quick release
        val stime = .003f * brick.rate
        toslope = 1000000.0f
        soslope = 1.0f / stime
        roslope = 1.0f / rtime

        // The attack rises at 1.2/aTime to 1.2 at ex1=aTime, then falls by rval to 1.0 at
        // ex2=atime. Both pieces give 1.2 at aTime, since 1 + (-0.2/dTime)(aTime - atime) = 1.2.
        val acurve = floatArrayOf( 1.2f/aTime, -rval/dTime, aTime, atime)
        // Ramps from 0 to 1 over slurTime samples with no overshoot; because ex1 equals ex2, the
        // decay piece is never used.
        val scurve = floatArrayOf( 1.0f/slurTime, 0.0f, slurTime, slurTime)
        // With both bounds at 0, no envelope index falls below them, so tied continuations skip
        // the attack and start at full level under the release piece.
        val tcurve = floatArrayOf( 0.0f, 0.0f, 0.0f, 0.0f)

        // ids has three elements, so this one call fills all three uniform buffer names.
        GLES31.glGenBuffers(3, ids, 0)
        aiName = ids[0]
        siName = ids[1]
        tiName = ids[2]

        val temp = FloatBuffer.wrap(acurve)
        GLES31.glBindBuffer(GLES31.GL_UNIFORM_BUFFER, aiName)
        GLES31.glBufferData(GLES31.GL_UNIFORM_BUFFER, 16, temp, GLES31.GL_STATIC_DRAW)
        GLES31.glBindBuffer(GLES31.GL_UNIFORM_BUFFER, 0)

        val temp2 = FloatBuffer.wrap(scurve)
        GLES31.glBindBuffer(GLES31.GL_UNIFORM_BUFFER, siName)
        GLES31.glBufferData(GLES31.GL_UNIFORM_BUFFER, 16, temp2, GLES31.GL_STATIC_DRAW)
        GLES31.glBindBuffer(GLES31.GL_UNIFORM_BUFFER, 0)

        val temp3 = FloatBuffer.wrap(tcurve)
        GLES31.glBindBuffer(GLES31.GL_UNIFORM_BUFFER, tiName)
        GLES31.glBufferData(GLES31.GL_UNIFORM_BUFFER, 16, temp3, GLES31.GL_STATIC_DRAW)
        GLES31.glBindBuffer(GLES31.GL_UNIFORM_BUFFER, 0)
    }

    /**
     * Polls every 100 ms until renderCallback has built the programs and buffers, waits two more
     * seconds, then records readiness so later calls return at once.
     */
    @Throws(InterruptedException::class)
    fun waitForReady() {
        if (programReady) return
        while (!renderInitialized.get()) {
            Thread.sleep(100)
        }
        Thread.sleep(2000)
        programReady = true
    }

    /**
     * Keeps the render view's EGL objects for later eglMakeCurrent calls and makes the context
     * current without a surface. It compiles the programs before creating buffers and sets
     * renderInitialized only after both steps.
     */
    fun renderCallback(renderView: RenderView, eglContext: EGLContext, eglDisplay: EGLDisplay, egl: EGL10) {
        Log.e(TAG, "Render callback")
        if (soundoff) return
        this.renderView = renderView
        this.eglContext = eglContext
        this.eglDisplay = eglDisplay
        this.egl = egl
        Log.e(TAG, "Render setting up noteProgram")
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext)

        compilePrograms()
        makeBuffers()
        renderInitialized.set(true)
    }

    /**
     * Builds three compute programs from the companion's sources, one shader each, with
     * checkGlError after every step; only the note program gets the binary-retrievable hint.
     */
    fun compilePrograms() {
        val noteShader = GLProgram.loadShader(GLES31.GL_COMPUTE_SHADER, noteComputeShader)
        GLProgram.checkGlError("note shader")

        noteProgram = GLES31.glCreateProgram()
        GLES31.glAttachShader(noteProgram, noteShader)
        GLES30.glProgramParameteri(noteProgram, GLES30.GL_PROGRAM_BINARY_RETRIEVABLE_HINT, GLES30.GL_TRUE)
        GLES31.glLinkProgram(noteProgram)
        GLProgram.checkGlError("note program")

        val waveShader = GLProgram.loadShader(GLES31.GL_COMPUTE_SHADER, wavComputeShader)
        GLProgram.checkGlError("wave shader")
        wavProgram = GLES31.glCreateProgram()
        GLES31.glAttachShader(wavProgram, waveShader)
        GLES31.glLinkProgram(wavProgram)
        GLProgram.checkGlError("wave program")

        val waveClearShader = GLProgram.loadShader(GLES31.GL_COMPUTE_SHADER, wavClearShader)
        GLProgram.checkGlError("wave clear shader")
        wavClearProgram = GLES31.glCreateProgram()
        GLES31.glAttachShader(wavClearProgram, waveClearShader)
        GLES31.glLinkProgram(wavClearProgram)
        GLProgram.checkGlError("wave clear program")
    }

    /**
     * Tempo thresholds for snare rolls. startMeasure picks the last index whose threshold the
     * tempo reaches, then reads stroke lengths in ticks from the matching entries of the three
     * length tables.
     */
    val rtempos = intArrayOf(47, 60, 90, 125, 140, 190, 375, 500)
    val rslowlen = intArrayOf(6, 8, 12, 12, 16, 24, 48, 96)
    val rfastlen = intArrayOf(4, 6, 8, 8, 12, 16, 48, 96)
    val rvfastlen = intArrayOf(4, 6, 8, 8, 12, 16, 48, 96)
    /**
     * Divided by tickt in startMeasure to get the grace-note length in ticks.
     */
    val flamtime = 50

    // Mixes the part of a note that falls in the slice [from, to) into the wav buffer
    fun dispatchNote(ns: NoteStats, from: Int, to: Int, framelen: Int, part: Part) {
        // Expects noteProgram in use with the brick and wav buffers bound, as getMeasureSliceLow
        // sets up. noteoffm and notelenm are ticks within the measure, while noteoffw (sample
        // position) and envoffw (envelope position) carry over between slices.
        if (soundoff) return
        // A finished note, or one starting at or after the slice end, adds nothing to this slice.
        if (ns.done || ns.noteoffm >= to) { // sanity check
            return
        }
        // Samples per tick; for example, a framelen of 6000 over a 24-tick slice gives 250.
        val framesPerTick = framelen.toFloat() / (to - from)
        val bn = ns.bn
        // A loopEnd of 0 marks a sample without a loop.
        val loop = bn.loopEnd != 0

        if (!loop) {
            // non-looping sample: limit the note length by the loop start
            val nlf = (bn.loopStart / framesPerTick).toInt()
            if (nlf < ns.notelenm) {
                ns.notelenm = nlf
            }
        }
        val n = ns.note
        // A tied continuation (slur bit 4) that has not started yet resumes at the sample position
        // its tie-start note stored in part.tiestart; for looped samples, that position is folded
        // back into the loop.
        if (ns.noteoffw == 0 && (n.slur and 4) != 0) {
            ns.noteoffw = part.tiestart
            if (loop) {
                while (ns.noteoffw > bn.loopEnd) {
                    ns.noteoffw = ns.noteoffw - (bn.loopEnd-bn.loopStart)
                }
            }
        }
        val ntick = ns.noteoffm + ns.notelenm
        // nend is the envelope position where the release reaches 0. It stays the same across
        // slices because envoffw grows as notelenm shrinks: 0+12*250 in the first slice and
        // 1000+8*250 in the next.
        val nend = ns.envoffw+MathUtils.floor(ns.notelenm * framesPerTick)
        // noteoff compensates for rounding errors
        var off = MathUtils.ceil((ns.noteoffm - from) * framesPerTick)
        // off and amt are the note's start and end as sample indices in this slice, and amt can
        // exceed framelen. From tick 0 to 24 at 250 samples per tick, a note at tick 20 lasting 12
        // ticks gives off 5000 and amt 8000.
        var amt = MathUtils.floor((ns.notelenm+ns.noteoffm - from) * framesPerTick)
        if (amt <= off) {
            ns.done = true
            return
        }
        // A note ending inside the slice is marked done. Otherwise its offset moves to the slice
        // end and its length shrinks by the ticks used, so the example note becomes offset 24,
        // length 8, with off 0 and amt 2000 in the next slice.
        if (ntick <= to) {
            ns.done = true
        } else {
            val dgot = to - ns.noteoffm
            ns.notelenm = ns.notelenm - dgot
            ns.noteoffm = ns.noteoffm + dgot
        }
        // attack envelope
        if ((n.slur and 1) != 0 || n.artic == 5) {
            GLES31.glBindBufferBase(GLES31.GL_UNIFORM_BUFFER, 2, siName)
        } else if ((n.slur and 4) != 0) {
            GLES31.glBindBufferBase(GLES31.GL_UNIFORM_BUFFER, 2, tiName)
        } else {
            GLES31.glBindBufferBase(GLES31.GL_UNIFORM_BUFFER, 2, aiName)
        }
        // release slope
        if ((n.slur and 2) != 0 || n.artic == 5) {
            GLES31.glUniform1f(6, soslope)
        } else if ((n.slur and 8) != 0) {
            GLES31.glUniform1f(6, toslope)
        } else {
            GLES31.glUniform1f(6, roslope)
        }
        // These locations match the note shader's layout qualifiers: 0 is the sample row and 4 the
        // envelope end, while 1, 2, 3 and 5 are set per chunk below.
        GLES31.glUniform1i(0, bn.index)
        GLES31.glUniform1i(4, nend)
        var iend = false
        // Dispatches the note in chunks, one invocation per sample, splitting wherever the sample
        // reaches loopEnd or the slice ends.
        while (!iend) {
            GLES31.glUniform1i(1, ns.noteoffw)
            GLES31.glUniform1i(2, ns.envoffw)
            GLES31.glUniform1i(3, off)

            // camt is what remains of the note, framemax is the room left in the slice, and samax
            // is the samples before loopEnd; non-looping samples get a bound large enough that it
            // never splits them.
            var camt = amt-off
            val framemax = framelen - off
            var samax = bn.loopEnd - ns.noteoffw
            if (!loop) {
                samax = 1_000_000
            }
            // The whole remainder fits, so this is the last chunk and only the sample position
            // advances.
            if (camt <= samax && camt <= framemax) {
                if (camt < 0) Log.e(TAG, "end: negative amt")
                iend = true
                GLES31.glUniform1f(5, ns.volume)
                GLES31.glDispatchCompute(camt, 1, 1)
                ns.noteoffw = ns.noteoffw+camt
            } else if (samax < framemax) {
                GLES31.glUniform1f(5, ns.volume)
                GLES31.glDispatchCompute(samax, 1, 1)
                if (samax < 0) Log.e(TAG, "until: negative amt")
                ns.noteoffw = bn.loopStart
                ns.envoffw = ns.envoffw+samax
                camt = samax
                off += samax
            } else {
                GLES31.glUniform1f(5, ns.volume)
                GLES31.glDispatchCompute(framemax, 1, 1)
                if (framemax < 0) Log.e(TAG, "frame: negative amt")
                ns.noteoffw = ns.noteoffw+framemax
                if (ns.noteoffw == bn.loopEnd) {
                    ns.noteoffw = bn.loopStart
                }
                ns.envoffw = ns.envoffw+framemax
                camt = framemax
                iend = true
            }
            // A negative chunk size is logged with the part name and then thrown.
            if (camt < 0) {
                Log.e(TAG, String.format("part=%s", part.name))
                throw RuntimeException(String.format("negative dispatch note %d", camt))
            }
            GLProgram.checkGlError(String.format("dispatch note %d", camt))
        }
        // A tie-start note (slur bit 8) leaves its sample position here for the next tied note to
        // resume from.
        if ((n.slur and 8) != 0) {
            part.tiestart = ns.noteoffw
        }
    }

    fun newWav(framelen: Int) {
        newWavLow(framelen)
    }


    /**
     * framelen sets both the tick-to-sample ratio in dispatchNote and the size of every slice, so
     * it must stay within wavCount.
     */
    fun newWavLow(framelen: Int) {
        this.framelen = framelen
    }

    /**
     * Rebuilds every part's NoteStats and cues for one measure, with starttick offsetting the cue
     * positions. A count of 1 keeps only lead parts and boosts solo ranges, 10 keeps only lead
     * parts, and a nonzero pointedFraction rebalances pointed parts.
     */
    fun startMeasure(measure: Measure, starttick: Int, warp: Warp, count: Int, pointedFraction: Float) {
        // Both values use integer arithmetic. A rate of 8000 and framelen of 2000 give tempo 120,
        // and tickt is 2000/24 = 83, then 83/8 = 10; a framelen below 192 makes tickt 0, and a
        // grace note then divides by zero.
        val tempo = (brick.rate*30)/framelen
        val tickt = framelen / 24 / 8

        // Cleared in a separate pass because snare rolls add strokes to the partner part's list,
        // and a later clear would wipe them.
        for (p in measure.parts) {
            p.notestats.clear()
        }
        for (p in measure.parts) {
            val np = p.part
            if (np.isSilent) continue
            val pname = np.name
            val highlight = p.highlight
            val snarer = np.name == "snarer"
            val snarel = np.name == "snarel"
            val instr: Instrument? = if (np.altinstr != null) np.altinstr else np.instrument
            if (instr == null) continue
            for (ij in 0 until p.notes.size) {
                var vadj = 0.2f
                if (np.altinstr != null) {
                    vadj *= instr.altvol
                }
                if (count == 1) { // adjust volume
                    if (!np.isLead) {
                        continue
                    }
                    // Solo bounds are counted in 96-tick units, so solofrom 2 and soloto 4 cover
                    // positions 192 to 383.
                    val inRange = if (p.soloto > 0) {
                        val n = p.notes[ij]
                        n.position >= p.solofrom * 96 && n.position < p.soloto * 96
                    } else {
                        false
                    }
                    if (inRange) {
                        vadj *= when (pname) {
                            "cym" -> 1.0f
                            "cor1" -> 2.5f
                            "clar1", "flute1", "oboe1" -> 3.0f
                            "bassoon1", "tuba1" -> 3.5f
                            else -> 2.0f
                        }
                    } else if (np.isDrum) {
                        vadj *= 0.5f
                    } else if (!np.isRhythm) {
                        vadj *= 0.2f
                    } else {
                        vadj *= 1.25f
                    }
                } else if (pointedFraction != 0.0f) {
                    if (np.isPointed) {
                        // Clauses are tried in order, so horn1 gets 4.0 before the contains check
                        // gives other horn parts 6.0.
                        val cpt = when (pname) {
                            "picc" -> 2.0f
                            "scor", "trom1" -> 2.5f
                            "tuba1", "tuba2", "euph" -> 3.0f
                            "cor1", "cor2", "cor3", "trom2", "basstrom", "clar2", "clar3", "bassclar", "flute2", "oboe1", "bassoon1", "asax1", "asax2", "tsax", "bsax" -> 4.0f
                            "oboe2", "bassoon2" -> 6.0f
                            "horn1" -> 4.0f
                            else -> if (pname.contains("horn")) {
                                6.0f
                            } else if (pname == "bdrum") {
                                1.5f
                            } else {
                                2.0f
                            }
                        }
                        // The boost falls linearly from 2*cpt at pointedFraction 0 to 1 at 0.5 and
                        // no longer applies from there. trom1 at 0.25 gets 5*0.5+0.5 = 3, making
                        // vadj 0.6.
                        val cpf = cpt*2.0f
                        val upf = pointedFraction*2.0f
                        if (upf < 1) {
                            vadj *= cpf*(1 - upf) + upf
                        }
                    } else {
                        vadj *= 0.125f
                    }
                }
                if (count == 10 && !p.part.isLead) {
                    continue
                }

                // The flag tells the warp whether starttick lies in an odd 96-tick span.
                val n = warp.warp(p.notes[ij], (starttick/96) % 2 == 1)
                var pitch = n.pitch
                // Octave shifts for parts played on a flute or tuba instrument they are not named
                // for; the pitch is then folded by octaves toward lowNote..highNote, raising first
                // and lowering last.
                if (instr.name == "flute" && !pname.contains("picc") && !pname.contains("flute")) {
                    pitch += 12
                }
                if (instr.name == "tuba" && !pname.contains("tuba") && !pname.contains("euph") && np.atb == "t") {
                    pitch -= 12
                }
                while (pitch < instr.lowNote) {
                    pitch += 12
                }
                while (pitch > instr.highNote) {
                    pitch -= 12
                }
                val hfac = if (instr.name == "dog" || instr.name == "bird" || instr.name == "car") true else false
                if (!np.silent) {
                    // The sample row is the pitch's distance above lowNote, counted from the
                    // instrument's firstIndex.
                    var bnlow = brick.getNote(pitch - instr.lowNote + instr.firstIndex)
                    // A snare roll, split into strokes. At tempo 120 the index is 2, so a 96-tick
                    // note, a multiple of 24, gets 8 strokes of 12 ticks, while a 20-tick note
                    // matches no table and stays a single stroke.
                    if (snarer && pitch == 5) {
                        var fstr = 4    // roll stroke length in ticks
                        var ind = -1
                        for (i in 0 until rtempos.size) {
                            if (tempo >= rtempos[i]) {
                                ind = i
                            }
                        }
                        if (ind != -1) {
                            fstr = if (n.value % (rslowlen[ind] * 2) == 0) {
                                rslowlen[ind]
                            } else {
                                if (n.value % (rfastlen[ind] * 2) == 0) {
                                    rfastlen[ind]
                                } else {
                                    if (n.value % (rvfastlen[ind] * 2) == 0) {
                                        rvfastlen[ind]
                                    } else {
                                        n.value
                                    }
                                }
                            }
                        }
                        val nstrokes = n.value / fstr
                        for (i in 0 until nstrokes) {
                            // Each stroke lasts 1.5 stroke lengths, so neighbours overlap, and odd
                            // strokes go to the partner part named by p.other.
                            val f = Note(n, n.position + i*fstr, (1.5*fstr).toInt())
                            val ns = NoteStats(bnlow, f, 0, p.volume * vadj)
                            if (i % 2 == 1) {
                                val partner = p.other!!
                                partner.notestats.add(ns)
                                partner.part.addCue(starttick + f.position, f.value, pitch, highlight)
                            } else {
                                p.notestats.add(ns)
                                np.addCue(starttick+f.position, f.value, pitch, highlight)
                            }
                        }
                    } else if (n.value == 0) {
                        if (!hfac) {
                            val gracemax = p.notes.size
                            var gracelen = 0
                            var i = ij
                            while ((i < gracemax) && p.notes[i].value == 0) {
                                gracelen += 1
                                i += 1
                            }
                            val greal = flamtime / tickt
                            val gracenote = Note(n, n.position - gracelen*greal, greal)
                            if (snarer || snarel) {
                                // Snare grace notes use the sample row of pitch 1 instead of the
                                // played pitch.
                                bnlow = brick.getNote(1 - instr.lowNote + instr.firstIndex)
                            }
                            val ns = NoteStats(bnlow, gracenote, 0, p.volume * vadj)
                            p.notestats.add(ns)
                            np.addCue(starttick+gracenote.position, gracenote.value, pitch, highlight)
                        }
                    } else {
                        var nplay = n
                        // For the dog, bird and car instruments, articulation 5 plays only on
                        // 24-tick boundaries as a new 12-tick note, and tied continuations (slur
                        // bit 4) are dropped.
                        if (hfac && n.artic == 5) {
                            if ((n.position % 24) != 0) {
                                continue
                            }
                            nplay = Note(n.position, 12, n.pitch, 0, 0)
                        }
                        if (!hfac || (n.slur and 4) == 0) {
                            val ns = NoteStats(bnlow, nplay, 0, p.volume * vadj)
                            // Logs notes whose offset plus length exceed 96 ticks.
                            if (ns.notelenm+ns.noteoffm > 96) {
                                Log.e(TAG, String.format("len=%d off=%d tick=%d", ns.notelenm, ns.noteoffm, starttick))
                            }
                            p.notestats.add(ns)
                            np.addCue(starttick + n.position, n.value, pitch, highlight)
                        }
                    }
                }
            }
        }
    }

    fun getMeasureSlice(measure: Measure, from: Int, to: Int): ShortBuffer {
        return getMeasureSliceLow(measure, from, to)
    }

    /**
     * Makes the stored context current on the calling thread, then clears, mixes, packs, waits for
     * the GPU, and maps and copies the result.
     */
    fun getMeasureSliceLow(measure: Measure, from: Int, to: Int): ShortBuffer {
        egl!!.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext)

        // Each clear invocation zeroes two floats, so framelen/2 invocations clear framelen
        // floats, and the barrier makes those zeros visible to the note shader.
        GLES31.glUseProgram(wavClearProgram)
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, wavName)
        GLES31.glDispatchCompute(framelen/2, 1, 1)
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_STORAGE_BARRIER_BIT)

        GLES31.glUseProgram(noteProgram)
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 0, brickName)
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, wavName)

        for (p in measure.parts) {
            if (p.part.silent) continue
            for (ns in p.notestats) {
                dispatchNote(ns, from, to, framelen, p.part)
                // Each note's dispatches read-modify-write the mix, so this barrier orders them
                // before the next note's, in a chord as across parts.
                GLES31.glMemoryBarrier(GLES31.GL_SHADER_STORAGE_BARRIER_BIT)
            }
        }

        // Packs each consecutive float pair into one uint of two snorm16 values, so framelen/2
        // invocations fill framelen*2 bytes.
        GLES31.glUseProgram(wavProgram)
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, wavName)
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 2, wavoutName)
        GLES31.glDispatchCompute(framelen / 2, 1, 1)
        GLProgram.checkGlError("dispatch wavProgram")
        // glFinish waits for the GPU, so the mapping below sees completed data.
        GLES31.glMemoryBarrier(GLES31.GL_ALL_BARRIER_BITS)
        GLES31.glFinish()

        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, wavoutName)
        val outbuf = GLES30.glMapBufferRange(
            GLES31.GL_SHADER_STORAGE_BUFFER,
            0,
            framelen * 2,
            GLES30.GL_MAP_READ_BIT
        )
        GLProgram.checkGlError("wavout glMapBufferRange")

        // The mapped bytes are copied into a heap ShortBuffer so the result stays valid after
        // glUnmapBuffer; put leaves that buffer's position at framelen.
        val sbb = outbuf as ByteBuffer
        sbb.order(ByteOrder.nativeOrder())
        val outb = sbb.asShortBuffer()
        val wavret = ShortBuffer.allocate(framelen)
        wavret.put(outb)
        GLES31.glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)

        return wavret
    }

    /**
     * Empty: no GL names are released, and the stored EGL fields keep their values.
     */
    fun renderContextDestroyed(eglContext: EGLContext) {
    }

    companion object {
        val TAG = "GLNote"
        /**
         * Each invocation zeroes one adjacent pair of mix floats.
         */
        private const val wavClearShader =
"""#version 310 es
layout(local_size_x = 1, local_size_y = 1) in;
layout (std430, binding=1) buffer wavin_buf {
    float wav_samples[];
} ;
void main() {
    uint i = gl_GlobalInvocationID.x;
    uint i2 = i * 2U;
    wav_samples[i2] = 0.0;
    wav_samples[i2+1U] = 0.0;
}
"""
        /**
         * Scales each mixed float by 0.15/32767 and packs neighbouring pairs with packSnorm2x16,
         * which clamps to -1..1 and stores round(v*32767); a mixed value of 10000 becomes 1500.
         * The delay block is commented out and never compiled.
         */
        private const val wavComputeShader =
"""#version 310 es
layout(local_size_x = 1, local_size_y = 1) in;
layout (std430, binding=1) buffer wavin_buf {
    float wav_samples[];
} wavin;
layout(std430, binding=2) buffer wavout_buf {
    uint wav_samples[];
} wavout;
void main() {
    uint i = gl_GlobalInvocationID.x;
    uint i2 = i * 2U;
    float t1 = wavin.wav_samples[i2];
    float t2 = wavin.wav_samples[i2+1U];
    /*  no reverb
    uint delay1 = 240U;   // 30ms
    //uint delay1 = 800U;   // 100ms
    if (i2 > delay1) {
        t1 = t1 + wavin.wav_samples[i2-delay1] * r1mult;
        t2 = t2 + wavin.wav_samples[i2-delay1+1U] * r1mult;
    }
    */
    float v1 = t1 / 32767.0 * 0.15;
    float v2 = t2 / 32767.0 * 0.15;
    wavout.wav_samples[i] = packSnorm2x16(vec2(v1, v2));
}
"""
        /**
         * Each invocation adds one brick sample, times envelope and volume, into the mix. With x
         * as the envelope index, the envelope is aslope*x below ex1, then a line reaching 1 at
         * ex2, then min(1, (end - x)*rslope); the brick is read as rows of 4800 floats selected by
         * noteind.
         */
        private const val noteComputeShader =
"""#version 310 es
layout(local_size_x = 1, local_size_y = 1) in;
layout (std430, binding=0) buffer brick {
    float brick_samples[][4800];
} ;
layout (std430, binding=1) buffer wav {
    float wav_samples[];
} ;
layout(std140, binding=2) uniform envelope {
    float aslope;
    float dslope;
    float ex1, ex2;
} ;
layout(location = 0) uniform int noteind;
layout(location = 1) uniform int noteoff;   // index of note in brick
layout(location = 2) uniform int envoff;   // index in envolope
layout(location = 3) uniform int wavoff;  // index of note in slice
layout(location = 4) uniform int end;    // index of note end in envelope
layout(location = 5) uniform float volume;
layout(location = 6) uniform float rslope;  // release
void main() {
    int i = int(gl_GlobalInvocationID.x);
    float fei = float(i + envoff);
    bool stepx1 = (fei < ex1);
    bool stepx2 = (fei < ex2);
    float env =
            stepx1 ? 0.0 + aslope * fei :
            stepx2 ? 1.0 + dslope * (fei - ex2) :
            min(1.0, (float(end) - fei) * rslope);
    int wi = i + wavoff;
    int ni = i + noteoff;
    float temp = wav_samples[wi];
    wav_samples[wi] = temp + brick_samples[noteind][ni] * env * volume;
    //wav_samples[wi] = temp + env*1000.0;
}
"""

        /**
         * A single slot shared by every instance, so only one handed-off Runnable can be tracked
         * at a time; runPending runs it on the calling thread, and run clears it.
         */
        var pendingRun: Runnable? = null
        fun runPending() {
            pendingRun?.run()
        }
    }
}
