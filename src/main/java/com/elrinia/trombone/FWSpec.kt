/*
 * Holds one burst's fixed launch values, deriving its per-frame sideways speed as drift/30 and its
 * growth step as radius/75.
 */
package com.elrinia.trombone

class FWSpec(public val vertices: FWVertices, cenx: Float, ceny:Float, drift: Float, radius: Float,
             color: Int, val lowSound : Boolean, public val delay: Int) {
    val yv = 10f
    val center = FloatArray(2)
    val xv : Float = drift/30
    val rfactor : Float = radius/75
    var baseColor : FloatArray = Color.getColor(color)


    init {
        center[0] = cenx
        center[1] = ceny
    }
}
