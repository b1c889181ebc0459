/*
 * Precomputes cos and sin for a fixed angle in degrees, then applies that rotation in place to a
 * FloatArray, to a FloatCoord as a new value, or as a 4x4 matrix.
 */
package com.elrinia.trombone

class Rotate2D(degrees : Float) {

    private val cos = Math.cos(Math.toRadians(degrees.toDouble())).toFloat()
    private val sin = Math.sin(Math.toRadians(degrees.toDouble())).toFloat()

    /**
     * Counter-clockwise in standard axes: at 90 degrees cos is about 0 and sin 1, so (1,0) becomes
     * about (0,1).
     */
    fun rotate(vector : FloatArray) : Unit {

        var vx = vector[0] * cos + vector[1] * -sin;
        var vy = vector[0] * sin + vector[1] * cos;
        vector[0] = vx
        vector[1] = vy
    }

    // rotates in the opposite direction to rotate(FloatArray)
    fun rotate(c: FloatCoord) : FloatCoord {
        var x = c.x * cos + c.y * sin;
        var y = -c.x * sin + c.y * cos;
        return (FloatCoord(x,y))
    }

    /**
     * Entries 0, 1, 4 and 5 hold the 2D rotation, 10 and 15 are 1, and the rest stay zero, so
     * there is no translation.
     */
    fun M4 (): FloatArray {
        var r = FloatArray(16)
        r[0] = cos
        r[1] = -sin
        r[4] = sin
        r[5] = r[0]
        r[10] = 1.0f
        r[15] = r[10]
        return r
    }
}
