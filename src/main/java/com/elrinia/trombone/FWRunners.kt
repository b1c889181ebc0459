/*
 * Builds and steps firework shows sized to the drawing area. startShow appends a batch of FWRunner
 * objects made from random positions, colours, drifts, shapes and delays, and runStep advances
 * them all each frame. Once every runner has finished, runStep empties the list. Both methods are
 * synchronized on this object, so a show can be added while frames are being drawn. The shape
 * vertex sets and the random source are built once in the companion and shared by all instances.
 */
package com.elrinia.trombone

import java.util.ArrayList
import kotlin.random.Random

class FWRunners(val width: Float, val height: Float) {
    /**
     * Radii scale with the shorter side: for 1920x1080, bigr is 360, smallr 180 and huger 540.
     */
    val bigr = if (width > height) height /3 else width /3
    var autoplay = 0

    val smallr = bigr/2

    val huger = bigr*1.5f
    val runners = ArrayList<FWRunner>()

    companion object {
        val random = Random(System.currentTimeMillis())

        // Packed 0xRRGGBB values, picked uniformly by getColor.
        public var colors = arrayOf(
            0xFF0030, 0xFFA000, 0xFFFF00, 0xFFFFFF, 0x00FFFF, 0x0080FF, 0x5000FF, 0xFF00FF
        )
        public var huge = arrayOf(
            FWVertices.sphere(90), FWVertices.sphere(95)
        )
        public var big = arrayOf(
                FWVertices.sphere(70), FWVertices.sphere(75)
        )

        public var small = arrayOf(
            FWVertices.sphere(30), FWVertices.sphere(33), FWVertices.sphere(36)
        )
        public var sloop = arrayOf(
            FWVertices.loop(15, .5f, 0),
            FWVertices.loop(15, .5f, 30),
            FWVertices.loop(15, .5f, 60),
            FWVertices.loop(15, .5f, 90),
            FWVertices.loop(15, .5f, 120),
            FWVertices.loop(15, .5f, 150),
            FWVertices.loop(15, 1f, 0)
        )
        public var bloop = arrayOf(
            FWVertices.loop(20, .5f, 0),
            FWVertices.loop(20, .5f, 45),
            FWVertices.loop(20, .5f, 90),
            FWVertices.loop(20, .5f, 135),
            FWVertices.loop(20, 1.0f, 0)
        )
    }

    public fun getColor() : Int {
        return  colors[random.nextInt(colors.size)]
    }

    public fun getDrift() : Float {
        // nextInt(100) gives 0..99, so drift spans from -smallr up to 0.98*smallr.
        return smallr*(random.nextInt(100) -50.0f)/50.0f
    }

    public fun getRandom(bound : Int) : Int {
        return getRandom(0, bound)
    }

    /**
     * bound is a count, not an end: the result lies in start until start+bound, and bound must be
     * positive or nextInt throws.
     */
    public fun getRandom(start : Int, bound : Int) : Int {
        return start + random.nextInt(bound)
    }

    public fun getX(perc1 : Int, perc2 : Int) : Float {
        // perc2 is exclusive and must exceed perc1.
        return getX(perc1 + getRandom(perc2 - perc1))
    }

    public fun getX(perc : Int) : Float {
        // Maps a percentage into the span that keeps a smallr margin from each edge: with width
        // 1920 and smallr 180, 50% lands at 960 and 0% at 180.
        return smallr + (width - 2*smallr)*perc/100.0f
    }

    public fun getY(perc1 : Int, perc2 : Int) : Float {
        return getY(perc1 + getRandom(perc2 - perc1))
    }
    public fun getY(perc : Int) : Float {
        return smallr + (height - 2*smallr)*perc/100.0f
    }

    private fun show1() {
        // 32 small bursts with delays of 0 to 99, then four low-sound huge ones at delays 110,
        // 125, 140 and 155.
        for (i in 0 .. 31) {
            val v = small[getRandom(small.size)]
            val s = FWSpec(v, getX(0,100), getY(0, 100), getDrift(),
                smallr, getColor(), false, getRandom(100))
            runners.add(FWRunner(s))
        }
        for (i in 0 .. 3) {
            val v = huge[getRandom(huge.size)]
            val s = FWSpec(v, getX(0,100), getY(0, 100), getDrift(),
                huger, getColor(), true, 110 + i*15)
            runners.add(FWRunner(s))

        }
    }

    private fun show2() {
        var delay = 0
        var px : Int
        for(i in 0 .. 6) {
            var v = small[getRandom(small.size)]
            delay = i*4
            // Percentages run 0..96 in steps of 16, and the partner at (6-i)*16 mirrors each one
            // with the opposite drift. At i = 0 one burst sits at the left edge drifting left
            // while the other sits at 96% drifting right; at i = 3 both sit at 48% with no drift.
            px = i*16
            //left/right from center outward
            var s = FWSpec(v, getX(px), getY(35, 65),
                smallr*(i-3)/3.0f, smallr, getColor(), false, delay + getRandom(4))
            runners.add(FWRunner(s))
            px = (6-i) * 16
            s = FWSpec(v, getX(px), getY(35, 65),
                smallr*(3-i)/3.0f, smallr, getColor(), false, delay + getRandom(4))
            runners.add(FWRunner(s))
            //second wave
            v = small[getRandom(small.size)]
            // The second wave repeats the pattern 30 frames later with a fresh shape.
            delay += 30
            px = i*16
            s = FWSpec(v, getX(px), getY(35, 65),
                smallr*(i-3)/3.0f, smallr, getColor(), false, delay + getRandom(4))
            runners.add(FWRunner(s))
            px = (6-i)*16
            s = FWSpec(v, getX(px), getY(35, 65),
                smallr*(3-i)/3.0f, smallr, getColor(), false, delay + getRandom(4))
            runners.add(FWRunner(s))
        }

        for(i in 1 .. 4) {
            val v = big[getRandom(big.size)]
            // Delays run from 77 to 98, plus 0..2; each pair sits at 50±10i percent.
            delay = 70 + i*7
            px = i*10
            //left/right from center outward
            var s = FWSpec(v, getX(50+px), getY(20, 100), getDrift(),
                bigr, getColor(), true, delay + getRandom(3))
            runners.add(FWRunner(s))
            s = FWSpec(v, getX(50-px), getY(20, 100), getDrift(),
                bigr, getColor(), true, delay + getRandom(3))
            runners.add(FWRunner(s))
        }
    }

    private fun show3() {
        for(i in 1 .. 12) {
            val vs = small[getRandom(small.size)]
            val vb = big[getRandom(big.size)]
            val x = getX(0, 100)
            val y = getY(0, 100)
            var cr = getRandom(1000)
            // The offset from cr is 2 to 6 in the eight-colour ring, so the small burst never
            // shares the big burst's colour.
            var crs = cr + 2 + getRandom(colors.size-3)
            var delay = i*15
            // The first six pairs start every 15 frames (15..90); the last six are packed tighter
            // at 105..130.
            if (i > 6)
                delay = 100 + (i-6)*5

            var s = FWSpec(vb, x, y, 0f,
                bigr, FWRunners.colors[cr%FWRunners.colors.size], true, delay )
            runners.add(FWRunner(s))
            // The small burst starts at the same point 1 or 2 frames after the big one.
            s = FWSpec(vs, x, y, 0f,
                smallr, FWRunners.colors[crs%colors.size], false, delay + getRandom(2) + 1)
            runners.add(FWRunner(s))
        }
    }

    private fun show4() {
        // Same layout and timing as show1, but with loop shapes instead of spheres.
        for (i in 0 .. 31) {
            val v = sloop[getRandom(sloop.size)]
            val s = FWSpec(v, getX(0,100), getY(0, 100), getDrift(),
                smallr, getColor(), false, getRandom(100))
            runners.add(FWRunner(s))
        }
        for (i in 0 .. 3) {
            val v = bloop[getRandom(bloop.size)]
            val s = FWSpec(v, getX(0,100), getY(0, 100), getDrift(),
                huger, getColor(), true, 110 + i*15)
            runners.add(FWRunner(s))

        }
    }

    @Synchronized fun runStep(model: GeoViewModel, fwProgram: GLFWProgram, xform: FloatArray)  {
        var step = false
        for (rnr in runners) {
            val moved = rnr.runStep(model, fwProgram, xform)
            if (moved)
                step = true
        }
        // The list is cleared only when every runner reports finished; runners that finished
        // earlier stay in the list and return false at once on each poll.
        if (!step) {
            runners.clear()
        }
    }

    @Synchronized fun startShow(show : Int) {
        // Shows are appended without removing runners still in the list; numbers other than 1..4
        // add nothing.
        when (show)  {
            1 -> show1()
            2 -> show2()
            3 -> show3()
            4 -> show4()
        }
    }
}
