/*
 * Animates one firework burst frame by frame from its FWSpec: after waiting out the spec's delay
 * it plays a sound, grows and recolours the burst, and moves its centre under a constant downward
 * pull.
 */
package com.elrinia.trombone

class FWRunner(var spec : FWSpec) {
    var ind = 0
    var colorInd = 0
    var radius = 0.0f
    var center = FloatArray(2)
    var yv = 0f
    val ya = -1.0f
    var color = FloatArray(4)

    init {
        reset()
    }

    fun reset() {
        // A negative start makes runStep idle for one call per delay frame before the burst
        // begins.
        ind = -spec.delay
        radius = 0.0f
        center = spec.center.clone()
        yv = spec.yv
        colorInd++
        color = FloatArray(4)
        for(i in 0 until 4)
            color[i] = 1.0f
    }

    /**
    return true for continue
    return false once the run is finished
     */
    fun runStep(model: GeoViewModel, fwProgram: GLFWProgram, xform: FloatArray) : Boolean {
        if (ind > 30)
            return false
        if (ind < 0) {
            ind++
            return true
        }
        if (ind == 0) {
            if (spec.lowSound)
                model.sounds.play(4)
            else
                model.sounds.play(19)
        }

        if (ind < 5) {
            for(i in 0 until 3)
                // Fades from white toward the base colour; at ind 4 each channel is 80% of the way
                // there.
                color[i]  = 1.0f - (1.0f - spec.baseColor[i]) * ind/5
            radius += 6*spec.rfactor
        } else if (ind < 10) {
            radius += 4*spec.rfactor
        } else  if (ind < 15) {
            radius += 2*spec.rfactor
        } else {
            radius += spec.rfactor
            color[3] -= .1f
        }
        fwProgram.draw(xform, spec, radius, center, color)
        // yv starts at 10 and loses 1 on each of 20 frames, ending at -10, so the burst rises and
        // then falls.
        if (ind < 20)
            yv += ya
        ind++
        center[0] += spec.xv
        center[1] += yv

        return true
    }
}
