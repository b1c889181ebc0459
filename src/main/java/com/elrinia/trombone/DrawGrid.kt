/*
 * Lays out a grid of square blocks over a width by height area, builds a hex background coloured
 * by position and draws it once per surface. create sizes the grid from the model's pictureFrames
 * and calls setScreenData, which stores the screen size and a transform from screen units to the
 * -1..1 range. draw redraws the background only when the model's current surface id differs from
 * the one it last drew for, and createBackground clears that id and rebuilds the background. The
 * position helpers place block (gx, gy) at its index times the stride, plus the margin.
 */
package com.elrinia.trombone

import android.graphics.Matrix
import android.util.Log
import java.util.Random

// A grid with a background image
class DrawGrid(var model: GeoViewModel, var width: Float, var height: Float, blockSize: Float, boverlap: Float, @JvmField var charSize: Float,
               @JvmField val type:DGType, val minWidth : Int, val minHeight : Int, var minCapacity : Int) {
    val reserves = ArrayList<GridReserve>()
    @JvmField
    var backg: BackgBase? = null
    var blockSize = blockSize
    var boverlap = boverlap
    var gwidth = 0
    var gheight = 0
    var ssquish = 0f
    var swidth = 0f
    var sheight = 0f
    var llx = 0f
    var lly = 0f
    lateinit var xform: FloatArray
    var isLandscape = false

    val TAG = "DrawGrid"

    var xmargin = 0f
    var ymargin = 0f

    var xstride = 0f
    var ystride = 0f
    var topRow = 100

    fun createBackground(background: Int) {
        // The background argument is not read; clearing surfaceId makes the next draw run even on
        // the same surface.
        surfaceId = -1
        createPlazaBackground()
    }

    fun createPlazaBackground() {
        model.score.onLayoutChange(model, width, height)
        val backg = Backg(model, width, height, true)
        var ii : Int
        var jj : Int
        ii = 0
        while (ii < backg.gwidth) {
            jj = 0
            while (jj < backg.gheight) {
                val hex = backg.getHex(ii, jj)
                val p = backg.getFractionCenter(hex!!)
                // A hex turns green in two corner triangles next to p.y = 1, left of x .333 and
                // right of x .667, with edges whose slope d grows with the aspect ratio. Example:
                // for a square area d is 1.2, so hex (0.1, 0.8) gives 0.8 - 0.12 = 0.68 > 0.6 and
                // is green.
                val d = width / height * 1.2
                if (p.x<.333f && (p.y - p.x*d > 1-.333f*d) ||
                    p.x>.667f && (p.y + p.x*d > 1+.667f*d)) {
                    hex.color = 0xFF00A000.toInt()
                } else hex.color = Backg.grout
                jj++
            }
            ii++
        }
        this.backg = backg
        // done is set only after backg is assigned, and draw needs both before it draws.
        backg.done = true
    }

    var surfaceId = -1
    fun draw() {
        if (null != backg && backg!!.done &&
            surfaceId != model.currentSurfaceId
        ) {
            surfaceId = model.currentSurfaceId
            Log.i(TAG, "Background draw")
            backg!!.draw()
        }
    }
    fun setScreenData(swidth: Float, sheight: Float, llx: Float, lly: Float, ssquish: Float) {
        this.swidth = swidth
        this.sheight = sheight
        this.llx = llx
        this.lly = lly
        this.ssquish = ssquish
        val mat = Matrix()
        // Maps 0..swidth and 0..sheight to -1..1 as x' = 2x / swidth - 1, so swidth 1000 gives a
        // scale of 0.002.
        mat.postScale(2 * 1f / swidth, 2 * 1f / sheight)
        mat.postTranslate(-1f, -1f)
        xform = FloatArray(9)
        mat.getValues(xform)
        // The swaps transpose the row-major values from Matrix into column-major order, moving the
        // -1, -1 translation from indices 2 and 5 to 6 and 7.
        var temp = xform[1]
        xform[1] = xform[3]
        xform[3] = temp
        temp = xform[2]
        xform[2] = xform[6]
        xform[6] = temp
        temp = xform[5]
        xform[5] = xform[7]
        xform[7] = temp
        if (swidth>sheight) setLandscape()
    }

    fun setLandscape() {}

    // Position helpers
    fun getLL(gx: Int, gy: Int): FloatCoord {
        // Example: xstride 10, xmargin 5 and blockSize 8 put block column 2 from x 25 to 33,
        // centre 29.
        return FloatCoord(gx * xstride + xmargin, gy * ystride + ymargin)
    }

    fun getUR(gx: Int, gy: Int): FloatCoord {
        return FloatCoord(gx * xstride + xmargin + blockSize, gy * ystride + ymargin + blockSize)
    }

    fun getCenter(gx: Int, gy: Int): FloatCoord {
        return FloatCoord(
            gx * xstride + blockSize / 2 + xmargin,
            gy * ystride + blockSize / 2 + ymargin
        )
    }

    var firstDraw = true
    /**
     * The fixed seed yields the same sequence on every run.
     */
    val random = Random(0)

    companion object {
        fun create(model:GeoViewModel, blockSize:Float, charSize:Float, type:DGType, minWidth:Int,
                   minHeight:Int, minCapacity:Int) : DrawGrid {
            val pf = model.pictureFrames!!
            // Overlap is a quarter of blockSize, 10 for blockSize 40; the grid covers the main
            // frame, while the screen data uses the whole frame and the main frame's offset.
            val result = DrawGrid(model, pf.mainWidth, pf.mainHeight, blockSize, blockSize / 4,
                charSize, type, minWidth, minHeight, minCapacity)
            result.setScreenData(pf.width, pf.height, pf.mainX, pf.mainY,
                model.screenSquish)
            return result
        }
    }
}
