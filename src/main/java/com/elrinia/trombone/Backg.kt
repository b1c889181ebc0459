/*
 * Builds a staggered hexagonal grid sized to the view, paints it into a Bitmap and uploads that as
 * an OpenGL ES 2.0 texture. The constructor fixes the grid's dimensions and fills a row-major
 * array of BackgHex cells. The coordinate helpers turn a cell's gx, gy into positions in raw
 * units, and the neighbour helpers step between rows. draw() uses both to paint gap triangles,
 * edge rectangles and one circle per cell from each cell's color, then stores the bitmap in
 * picture and the GL handle in textureName. The GL calls in draw() need a current GL context on
 * the calling thread.
 */
package com.elrinia.trombone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.opengl.GLES20
import android.opengl.GLUtils

class Backg(model: GeoViewModel, width: Float, height: Float, val cobble: Boolean) : BackgBase(width, height) {
    companion object {
        val grout = 0xffebcda2.toInt()
        val stones = arrayOf(
                0xfff7d9ab.toInt(),
                0xfff5d6a9.toInt(),
                0xfff2d4a7.toInt(),
                0xfff0d2a5.toInt(),
                0xfff7d6ad.toInt(),
                0xfff5d4ab.toInt(),
                0xfff2d2aa.toInt(),
                0xfff7f9ab.toInt()
                )
    }
    var grid: Array<BackgHex>
    /**
     * hexw is twice hexs and xstride is three times hexs; xstride is the horizontal distance
     * between neighbouring cells of one row, in raw units.
     */
    val hexs = 0.57735f
    val hexw = hexs * 2f
    val xstride = hexw + hexs
    @JvmField
    var gheight : Int
    var rawHeight : Float  // "raw", = what one gets without stretching.
    var stretchy : Float  // "stretchvertical", =1 if not stretching
    @JvmField
    var gwidth : Int
    var rawWidth : Float
    var stretchx : Float

    init {
        // Rows are half a raw unit apart, so twice the height in grid units gives the row count;
        // e.g. height 100 with backgGridSize 10 gives 20, bumped to 21, so rawHeight is (21+1)/2 =
        // 11 and stretchy 100/11, about 9.09.
        var ih = (height / model.backgGridSize * 2f).toInt()
        if (ih % 2 == 0) ih++
        gheight = ih
        rawHeight = ((ih+1) / 2).toFloat()
        stretchy = height / rawHeight

        // Columns are xstride apart, with one extra so the width is covered; e.g. width 100, grid
        // 10: 10/1.732 truncates to 5, plus 1 gives 6, rawWidth = 6*1.732 - 0.577, about 9.815,
        // and stretchx about 10.19.
        var iw = (width / model.backgGridSize/xstride).toInt() + 1
        gwidth = iw
        rawWidth = iw*xstride - hexs
        stretchx = width / rawWidth

        // The placeholders are replaced below so that each cell carries its own gx, gy.
        grid = Array(gheight*gwidth, { BackgHex(0,0)  }) // need an explicit initialization lambda
        for (x in 0 until gwidth) {
            for (y in 0 until gheight) {
                grid[index(x, y)] = BackgHex(x, y)
            }
        }
    }

    fun index(gx: Int, gy: Int) : Int {
        // Row-major, so gx must stay in 0 until gwidth: a larger gx lands in the next row, and a
        // total outside the array throws.
        return gy*gwidth+gx
    }

    // TODO would be much cooler if this formatting was done only in constructor
    fun getLeft(hex: BackgHex) : FloatCoord {
        // Each row sits half a unit above the previous one, and odd rows shift right by half a
        // stride to nest between even ones; e.g. hex (1,3) gives left x 1.5*1.732, about 2.598,
        // and y 2.0.
        val ay: Float = hex.gy/2f+.5f
        return if (hex.gy % 2 == 0) {
            FloatCoord(hex.gx*xstride, ay)
        } else { // offset for prettiness
            FloatCoord((hex.gx+.5f)*xstride, ay)
        }
    }

    fun getCenter(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexw/2f, 0f)
    }

    fun getTopSide(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexw/2f, .5f)
    }

    fun getRight(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexw, 0f)
    }

    fun getUR(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexs*3f/2f, .5f)
    }

    /**
     * The four side points sit a quarter unit above or below the centre line, a quarter of hexs in
     * from the left or right corner.
     */
    fun getURSide(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexs*7f/4f, .25f)
    }

    fun getLRSide(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexs*7f/4f, -.25f)
    }

    fun getULSide(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexs*1f/4f, .25f)
    }

    fun getLLSide(hex: BackgHex) : FloatCoord {
        return getLeft(hex).plus(hexs*1f/4f, -.25f)
    }

    fun getHex(gx: Int, gy: Int) : BackgHex? {
        return grid[index(gx, gy)]
    }

    fun getFractionCenter(hex: BackgHex) : FloatCoord {
        val cent = getCenter(hex)
        // Dividing by rawWidth and rawHeight gives the centre as a fraction of the grid's
        // unstretched extent.
        return FloatCoord(cent.x/rawWidth, cent.y/rawHeight)
    }

    fun goUp(hex: BackgHex?) : BackgHex? {
        // gy+2 is the nearest cell straight up, because rows of the same parity share x offsets;
        // the caller must keep gy+2 below gheight, and a null hex throws.
        return grid[index(hex!!.gx, hex.gy+2)]
    }

    fun goUpRight(hex: BackgHex?): BackgHex? {
        // An even row's up-right neighbour has the same gx, because the odd row above is shifted
        // right; from an odd row it is gx+1.
        if (hex!!.gy % 2 == 0) {
            return grid[index(hex.gx, hex.gy + 1)]
        } else {
            return grid[index(hex.gx+1, hex.gy + 1)]
        }
    }

    fun goUpLeft(hex: BackgHex?): BackgHex? {
        if (hex!!.gy % 2 == 0) {
            // Mirrors goUpRight: even rows step to gx-1, so gx 0 on an even row has no up-left
            // cell.
            return grid[index(hex.gx-1, hex.gy + 1)]
        } else {
            return grid[index(hex.gx, hex.gy + 1)]
        }
    }

    // TODO move triangles to Bitmap in constructor
    fun drawTriangle(canvas: Canvas, paint: Paint?, pmult: Float,
                     v1: FloatCoord, v2: FloatCoord, v3: FloatCoord) {
        // The vertices are in raw units and are scaled by pmult into bitmap pixels.
        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD // TODO remove if clockwise
        path.moveTo(v1.x * pmult, v1.y*pmult)
        path.lineTo(v2.x * pmult, v2.y*pmult)
        path.lineTo(v3.x * pmult, v3.y*pmult)
        path.lineTo(v1.x * pmult, v1.y*pmult)
        path.close()

        canvas.drawPath(path, paint!!)
    }

    override fun draw() {
        // 32 pixels per raw unit; e.g. rawWidth 9.815 and rawHeight 11 give a 314 x 352 bitmap.
        val pmult = 32f
        val bmwidth : Int = (rawWidth * pmult).toInt()
        val bmheight: Int = (rawHeight * pmult).toInt()
        picture = Bitmap.createBitmap(bmwidth, bmheight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture!!)

        val paint: Paint = Paint()
        paint.style = Paint.Style.FILL
        for (gx in 0 until gwidth) {
            for (gy in 0 until gheight) {
                val hex = getHex(gx, gy)!!
                paint.color = hex.color
                val center = getCenter(hex)
                // kludge to make Canvas often deliver something that dovetails
                if (gy % 2 != 1 || gx != gwidth - 1) {

                    // Even-row cells in the first column extend a one-unit-tall band from x 0 to
                    // their centre, filling the notch left by the stagger. The last column does
                    // the same out to the bitmap's right edge.
                    if (gx == 0 && gy % 2 == 0) {
                        paint.color = hex.color
                        canvas.drawRect(
                                0f,
                                (center.y + .5f) * pmult,
                                center.x * pmult,
                                (center.y - .5f) * pmult,
                                paint)
                    }
                    if (gx == gwidth - 1) {
                        paint.color = hex.color
                        canvas.drawRect(
                                center.x * pmult,
                                (center.y + .5f) * pmult,
                                bmwidth.toFloat(),
                                (center.y - .5f) * pmult,
                                paint)
                    }
                    // Rows 1 and gheight-2 fill a one-unit-wide strip from their centre to the top
                    // or bottom edge. The second pass does the same for rows 0 and gheight-1,
                    // drawn later so they lie on top.
                    if (gy == 1) {
                        paint.color = hex.color
                        canvas.drawRect(
                                (center.x - .5f) * pmult,
                                center.y * pmult,
                                (center.x + .5f) * pmult,
                                0f,
                                paint)
                    }
                    if (gy == gheight-2) {
                        paint.color = hex.color
                        canvas.drawRect(
                                (center.x - .5f) * pmult,
                                bmheight.toFloat(),
                                (center.x + .5f) * pmult,
                                (center.y) * pmult,
                                paint)
                    }

                    // Only rows that have a cell two above get gap triangles, so goUp never leaves
                    // the grid.
                    if (gy < gheight-2) {
                        val up = goUp(hex)

                        if (gx < gwidth - 1) {
                            val ur = goUpRight(hex)
                            // The triangle between this cell, the cell two rows up and the
                            // up-right cell takes this cell's colour when it matches the one
                            // above, otherwise the up-right colour; e.g. this A with up A gives A,
                            // and this A with up B gives the up-right colour.
                            val urc = if (hex.color == up!!.color) {
                                hex.color
                            } else {
                                ur!!.color
                            }

                            paint.color = urc
                            drawTriangle(canvas, paint, pmult,
                                    getTopSide(hex), getURSide(hex), getLRSide(up))
                        }

                        // This is skipped only for gx 0 on even rows, where goUpLeft would reach
                        // gx -1.
                        if (gx > 0 || gy % 2 == 1) {
                            val ul = goUpLeft(hex)
                            val ulc = if (hex.color == up!!.color) {
                                hex.color
                            } else {
                                ul!!.color
                            }
                            paint.color = ulc
                            drawTriangle(canvas, paint, pmult,
                                    getTopSide(hex), getULSide(hex), getLLSide(up))
                        }
                    }
                }
            }
        }

        // The second pass paints a circle of radius half a unit at every drawn centre, on top of
        // the first pass's triangles and rectangles.
        for (gx in 0 until gwidth) {
            for (gy in 0 until gheight) {
                val hex = getHex(gx, gy)!!
                paint.color = hex.color
                val center = getCenter(hex)
                // kludge
                if (gy % 2 != 1 || gx != gwidth - 1) {

                    if (gy == 0) {
                        canvas.drawRect(
                                (center.x - .5f) * pmult,
                                center.y * pmult,
                                (center.x + .5f) * pmult,
                                0f,
                                paint)
                    }
                    if (gy == gheight - 1) {
                        canvas.drawRect(
                                (center.x - .5f) * pmult,
                                bmheight.toFloat(),
                                (center.x + .5f) * pmult,
                                (center.y) * pmult,
                                paint)
                    }

                    // Cobble mode recolours grout cells only for the circle, after the edge
                    // rectangles above have used the plain colour; e.g. gx 2, gy 3 gives (6+3)%7 =
                    // 2, the third stone.
                    if (cobble && hex.color == Backg.grout) {
                        paint.color = Backg.stones[(gx*3+gy)%7]
                    }
                    canvas.drawCircle(center.x * pmult, center.y * pmult, pmult/2, paint)
                }
            }
        }

        // ********** Load the texture
        val textureHandle = IntArray(1)
        // Generates one texture name, binds it, sets linear filtering and uploads the bitmap to
        // level 0 of the bound texture; GL errors are checked once, at the end.
        GLES20.glGenTextures(1, textureHandle, 0)
        textureName = textureHandle[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName)
        // Set filtering
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
                picture, 0)
        GLProgram.checkGlError("texture")
    }
}
