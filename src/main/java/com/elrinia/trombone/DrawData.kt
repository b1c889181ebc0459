/*
 * Keeps a picture bitmap and a palette bitmap and uploads them as two GL textures, the picture
 * with linear filtering and the palette with nearest filtering. The palette is a stack of entries,
 * each rowHeight rows of rowWidth pixels. addLow hands out the lowest free entry id and doubles
 * the bitmap when every entry is taken, while setSkin and addToPalette write into an entry and set
 * paletteUpdated so the next createTexture uploads it again. outdateDrawData resets the texture
 * names to -1 when a release was requested or the surface id changed, and createTexture then
 * generates them anew for the current surface id.
 */
package com.elrinia.trombone

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

open class DrawData {
    var picture: Bitmap? = null
    /**
     * Every palette method dereferences this with !!, so they throw while it is null.
     */
    protected var palette: Bitmap? = null
    /**
     * GL name of the picture texture; -1 means none has been generated.
     */
    var texture = 0
        private set
    var paletteName = 0
        private set
    /**
     * Surface id of the last upload; outdateDrawData compares it with the caller's current id.
     */
    private var surfaceId = -1
    var isRequestRelease = false
        private set
    var isReleased = false
        private set
    @JvmField
    var paletteMax = 0
    /**
     * In-use flag per entry id; it can be longer than paletteMax, and only the first paletteMax
     * flags are searched.
     */
    lateinit var paletteUsed: BooleanArray
    var paletteUpdated = false
    var paletteCount = 0
    /**
     * When set, createTexture uploads through this object and copies its texture names, and
     * outdateDrawData checks it first.
     */
    var useOther: DrawData? = null
    var noflip = false

    var subDatas = ArrayList<DrawData>()
    fun setSkin(id: Int, skin: Int, eyebrows: Boolean) {
        setSkin(id, skin, eyebrows, false, 0)
    }

    fun setSkin(id: Int, skin: Int, eyebrows: Boolean, halfHeight: Boolean, shirtRGB: Int) {
        var ii: Int
        var jj: Int
        var ii0: Int
        // Eyebrow colour is the skin colour with full alpha and each channel scaled by .7, each
        // product masked back into its own channel: red 200 (0xC80000) becomes 0x8C0000, red 140.
        val eyebrow = 0xFF000000.toInt() or 
            (0x00FF0000 and ((skin and 0x00FF0000) * .7f).toInt()) or 
            (0x0000FF00 and ((skin and 0x0000FF00) * .7f).toInt()) or 
            ((skin and 0x000000FF) * .7f).toInt()
        // With halfHeight, skin and eyebrows fill only the lower half of the entry's rows (rows 2
        // and 3 for rowHeight 4), and the first rowHeight / 2 rows of the skin columns get
        // shirtRGB.
        ii0 = if (halfHeight) rowHeight / 2 else 0
        ii = 0
        while (ii < colorWidth) {
            jj = ii0
            while (jj < rowHeight) {
                // Skin fills the first colorWidth columns of entry id, eyebrows the next
                // colorWidth columns.
                palette!!.setPixel(ii, rowHeight * id + jj, skin)
                if (eyebrows) palette!!.setPixel(
                    colorWidth + ii,
                    rowHeight * id + jj,
                    eyebrow
                )
                jj++
            }
            if (halfHeight) {
                jj = 0
                while (jj < rowHeight / 2) {
                    palette!!.setPixel(ii, rowHeight * id + jj, shirtRGB)
                    jj++
                }
            }
            ii++
        }
        paletteUpdated = true
    }

    fun addToPalette(copyfrom: Int): Int {
        // addLow may replace palette with a doubled copy, so the pixels are read after it, from
        // the new bitmap, which still holds entry copyfrom.
        val id = addLow()
        val colors = IntArray(rowHeight * rowWidth)
        palette!!.getPixels(
            colors,
            0,
            rowWidth,
            0,
            copyfrom * rowHeight,
            rowWidth,
            rowHeight
        )
        palette!!.setPixels(
            colors,
            0,
            rowWidth,
            0,
            id * rowHeight,
            rowWidth,
            rowHeight
        )
        paletteUpdated = true
        return id
    }

    fun getPrimaryColor(x: Int, y: Int): Int {
        // Samples the middle column of colour slot x and the row a quarter into entry y: with
        // colorWidth 2 and rowHeight 4, x 3 and y 5 read pixel (7, 21).
        val xt = ((x + .5) * colorWidth).toInt()
        val yt = ((y + .25) * rowHeight).toInt()
        return palette!!.getPixel(xt, yt)
    }

    @Synchronized
    fun addLow(): Int {
        var ii: Int
        ii = 0
        // The linear scan yields the lowest free id; synchronized keeps two callers from taking
        // the same id.
        while (ii < paletteMax) {
            if (!paletteUsed[ii]) {
                paletteUsed[ii] = true
                paletteCount++
                break
            }
            ii++
        }
        // No free entry: double the palette and take the first new one
        if (ii >= paletteMax) {
            ii = paletteMax
            // The flags grow with the palette, so every entry of the doubled palette has one.
            if (paletteMax * 2 > paletteUsed.size) paletteUsed = paletteUsed.copyOf(paletteMax * 2)
            paletteUsed[ii] = true
            paletteCount++
            val plen0 = paletteMax * rowHeight
            // Example: with 8 entries all in use, id 8 is returned, paletteMax becomes 16 and the
            // bitmap grows from 32 to 64 rows; only the old rows are copied, so the new ones start
            // blank.
            paletteMax *= 2
            val plen = paletteMax * rowHeight
            val colors = IntArray(plen0 * rowWidth)
            val newPalette = Bitmap.createBitmap(rowWidth, plen, palette!!.getConfig())
            palette!!.getPixels(
                colors,
                0,
                rowWidth,
                0,
                0,
                rowWidth,
                plen0
            )
            newPalette.setPixels(
                colors,
                0,
                rowWidth,
                0,
                0,
                rowWidth,
                plen0
            )
            palette = newPalette
        }
        return ii
    }

    @Synchronized
    fun releasePalette(id: Int) {
        // The entry's pixels are left as they are; the next addLow can return this id again.
        paletteUsed[id] = false
        paletteCount--
    }

    constructor() {
        texture = -1
        paletteName = -1
        isRequestRelease = false
        isReleased = false
        paletteMax = 8
        paletteUsed = BooleanArray(64)
        paletteUpdated = false
        // Entries 0 to 7 start in use, so the first addLow returns 8 and doubles the palette.
        for (ii in 0..7) paletteUsed[ii] = true
        paletteCount = 8
    }

    constructor(picture: Bitmap?) {
        // Only the picture is set; the other fields keep their declared values, and paletteUsed
        // stays uninitialized.
        this.picture = picture
    }

    // Returns true if the drawdata was outdated
    fun outdateDrawData(currentSurfaceId: Int): Boolean {
        if (null != useOther) useOther!!.outdateDrawData(currentSurfaceId)
        if (isReleased) return true
        // Names are outdated when either exists and was made for another surface id.
        val outdated = (texture != -1 || paletteName != -1) && this.surfaceId != currentSurfaceId
        if (isRequestRelease || outdated) {
            val textures = IntArray(2)
            textures[0] = texture
            textures[1] = paletteName
            // Names made for another surface are not passed to glDeleteTextures; only a requested
            // release on the same surface deletes them, and both names are reset to -1 either way.
            if (!outdated) GLES20.glDeleteTextures(2, textures, 0)
            isRequestRelease = false
            texture = -1
            paletteName = -1
            return true
        }
        return false
    }

    // Create palette and texture
    fun createTexture(currentSurfaceId: Int): Boolean {
        if (null != useOther) {
            // Returns true whatever the other object holds, copying its names, -1 included.
            useOther!!.createTexture(currentSurfaceId)
            texture = useOther!!.texture
            paletteName = useOther!!.paletteName
            return true
        }
        val textures = IntArray(1)
        // An updated palette texture is deleted here so the block below uploads the bitmap again.
        if (paletteUpdated && -1 != paletteName) {
            textures[0] = paletteName
            GLES20.glDeleteTextures(1, textures, 0)
            paletteName = -1
            paletteUpdated = false
        }
        if (null != palette && -1 == paletteName) {
            GLES20.glGenTextures(1, textures, 0)
            paletteName = textures[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, paletteName)
            // Nearest filtering keeps each sampled texel an exact palette colour, with no blending
            // between neighbouring slots or entries.
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST.toFloat()
            )
            GLProgram.checkGlError("texture")
            GLUtils.texImage2D(
                GLES20.GL_TEXTURE_2D, 0, palette!!, 0
            )
            GLProgram.checkGlError("texture")
            this.surfaceId = currentSurfaceId
        }
        // An existing picture texture is not uploaded again.
        if (-1 != texture) return true
        // False only when there is neither a texture nor a picture to make one from.
        if (null == picture) return false
        val pictures = IntArray(1)
        GLES20.glGenTextures(1, pictures, 0)
        texture = pictures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat()
        )
        GLProgram.checkGlError("texture")
        GLUtils.texImage2D(
            GLES20.GL_TEXTURE_2D, 0, picture!!, 0
        )
        GLProgram.checkGlError("texture")
        // Recorded with the palette and the picture texture; outdateDrawData compares it with the
        // current surface.
        this.surfaceId = currentSurfaceId
        return true
    }

    fun requestRelease() {
        // Only sets the flag; the next outdateDrawData deletes the textures.
        isRequestRelease = true
    }

    companion object {
        var rowHeight = 4
        var colorWidth = 2
        /**
         * Computed once, when the companion is initialised, from colorWidth's value then: 16 slots
         * of 2 pixels, 32.
         */
        var rowWidth = colorWidth * 16
    }
}
