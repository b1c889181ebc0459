/*
 * Integer x/y pair whose minus and plus return new coordinates.
 */
package com.elrinia.trombone

class IntCoord(@JvmField val x :Int, @JvmField val y :Int)
{
    /**
     * Float input is rounded to the nearest integer, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    constructor(fx: Float, fy: Float) : this(Math.round(fx), Math.round(fy))

    companion object {
        fun get(c : FloatCoord) =
                IntCoord(c.x, c.y)
    }

    operator fun minus (c2 : IntCoord) =
            IntCoord (x - c2.x, y - c2.y)
    operator fun plus (c2 : IntCoord) =
            IntCoord (x + c2.x, y + c2.y)
}
