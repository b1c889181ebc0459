/*
 * Builds the screen frame geometry from a size and a lower edge. b0 is the outer rectangle (left,
 * bottom, right, top), and b1 is the same rectangle inset by the density-scaled border; the main*
 * getters read from b1. The init block also fills xform with a 3x3 matrix that maps pixels to the
 * -1..1 range. setColorBoxes passes shaded colours from getValueColor to a colour program for the
 * strip from y 0 up to the lower edge.
 */
package com.elrinia.trombone

import android.graphics.Matrix
import android.util.Log

class PFrame(val density: Float, var width: Float, var height: Float, lower: Float) {

    //constant offsets around main frame
    val border = floatArrayOf(0f,    //border width, scaled by density
        .35f,        //highlight offset as fraction of border
        -.25f        //non-highlight offset as fraction of border
    )
    var b0: FloatArray
    var b1: FloatArray

    var xform: FloatArray
    val mainWidth: Float get() = b1[2] - b1[0] + .35f
    val mainHeight: Float get() = b1[3] - b1[1]
    val mainX: Float get() = b1[0]
    val mainY: Float get() = b1[1]
    val baseY: Float get() = b0[1]

    /**
     * Shifts a colour's value. A v in -1..0 scales each RGB channel toward black by (1+v), and a v
     * in 0..1 moves each channel that fraction of the way to white. For example, a channel of .4
     * gives .2 at v=-.5 and .61 at v=.35. Alpha is always 1.
     */
    fun getValueColor(color: FloatArray, v: Float):FloatArray {
        val dst = FloatArray(4);
        if (v<=0f) {
            dst[0] = color[0]*(1+v)
            dst[1] = color[1]*(1+v)
            dst[2] = color[2]*(1+v)
        } else {
            dst[0] = color[0] + (1-color[0])*v
            dst[1] = color[1] + (1-color[1])*v
            dst[2] = color[2] + (1-color[2])*v
        }
        dst[3] =1f
        return dst
    }

    fun setColorBoxes(cprogram: GLColorProgram, bcolor:FloatArray) {
        val high = getValueColor(bcolor, border[1])
        val low = getValueColor(bcolor, -.5f)
        cprogram.addGradBox(b0[0], 0f, b0[2], b0[1], low, high)
    }

    @get:JvmName("getMenuCenter")
    val menuCenter: FloatCoord
        get() = FloatCoord(width - 52* density, height - 42* density)

    @get:JvmName("getPersonCenter")
    val personCenter: FloatCoord
        get() =FloatCoord(56* density, height - 46* density)

    init {
        val offset = border[0]*density
        val b0 = floatArrayOf(0f, lower, width, height)
        this.b0 = b0
        this.b1 = floatArrayOf(b0[0]+offset, b0[1]+offset, b0[2]-offset, b0[3]-offset)
        Log.i("PFrame", String.format("(%.0f %.0f %.0f %.0f)", b1[0], b1[1], b1[2], b1[3]))

        //matrix to take us to -1..1 of screen
        val mat = Matrix()
        // Scale is applied before translate, so x=0 maps to -1 and x=width maps to 1; y maps the
        // same way with height.
        mat.postScale(2.0f / width, 2.0f / height)
        mat.postTranslate(-1.0f, -1.0f)
        val xvalues = FloatArray(9)
        xform = xvalues
        mat.getValues(xvalues)
        //in opengl, these need flipping to index correctly from matrix.getvalues
        var t = xform[1]
        xform[1] = xform[3]
        xform[3] = t
        t = xform[2]
        xform[2] = xform[6]
        xform[6] = t
        t = xform[5]
        xform[5] = xform[7]
        xform[7] = t
    }
}
