/*
 * Owns the off-screen ARGB bitmap and canvas that an AniwallImplementer draws into. It also
 * carries scratch storage for the implementer: specs, four blit slots, and eight scales and sizes.
 * Width and height are copied from the companion size (default 64) at construction, so changing
 * size affects only holders created afterwards.
 */
package com.elrinia.trombone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

class AniwallHolder(impl: AniwallImplementer) {
    var width = size
    var height = size

    /**
     * -1 means no GL texture; Aniwall.updateTextures skips such holders.
     */
    @JvmField
    var textureId = -1  // If this is a texture
    lateinit var implementer: AniwallImplementer
    @JvmField
    var specs: ArrayList<AniwallSpec>
    lateinit var bitmap: Bitmap

    lateinit var canvas: Canvas
    lateinit var bpaint: Paint
    @JvmField
    var blits: Array<Bitmap?>
    @JvmField
    var scales: FloatArray
    @JvmField
    var hsizes: IntArray
    fun setTextureId(id: Int) {
        textureId = id
    }
    companion object {
        var size = 64
    }

    init {
        specs = ArrayList()
        blits = arrayOfNulls(4)
        scales = FloatArray(8)
        hsizes = IntArray(8)
        implementer = impl
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap)
        bpaint = Paint()
        bpaint.color = implementer.background
        // With CLEAR mode the paint's colour is ignored, so drawRect leaves the whole bitmap
        // transparent.
        bpaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bpaint)
    }


}
