/*
 * Animates twinkling stars on an AniwallHolder's canvas. initHolder scatters 16 stars, loads four
 * star bitmaps and precomputes seven frame sizes that grow and then shrink. Each updateDisplay
 * call erases every star's last box, advances its frame and draws the new frame. Frame 7 is left
 * blank, and at 8 the star moves to a new spot and restarts at 0.
 */
package com.elrinia.trombone

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.util.Random

class StarsImplementer:AniwallImplementer {
    override var background:Int = 0

    var random = Random()
    override fun initHolder(h:AniwallHolder, resources: Resources) {
        // Positions fall in 4 to width-5; width must exceed 8, or nextInt throws.
        val size = h.width - 8
        for (n in 0 until 16) {
            // n/4 (0 to 3) and 7-n/2 (7 down to 0) stagger the stars' starting values.
            h.specs.add(AniwallSpec(random.nextInt(size) + 4, random.nextInt(size) + 4, n / 4, 7 - (n / 2)))
        }
        h.blits[0] = BitmapFactory.decodeResource(resources,R.drawable.star32)
        h.blits[1] = BitmapFactory.decodeResource(resources,R.drawable.starr32)
        h.blits[2] = BitmapFactory.decodeResource(resources,R.drawable.starg32)
        h.blits[3] = BitmapFactory.decodeResource(resources,R.drawable.starb32)
        for (i in 0 until 7) {
            // Frames 0 to 6 use n = 1,2,3,4,3,2,1, giving scales 0.25 up to 1 and back. Frame 3
            // has half-size ((15+1)/2) = 8, and frame 0 has (4.75/2) = 2.
            val n = if (i <= 3) i + 1 else 7 - i
            h.scales[i] = (n) / 4.0f
            h.hsizes[i] = ((h.scales[i] * 15 + 1) / 2).toInt()
            // This converts the scale so a frame-3 star is 15 pixels across whatever blits[0]'s
            // width is; all four bitmaps use that width.
            h.scales[i] = h.scales[i] * (15f / h.blits[0]!!.width)

        }

    }

    override fun updateDisplay(h:AniwallHolder) {
        val matrix = Matrix()
        // The erase uses each star's current frame before it advances, so it clears what the last
        // call drew.
        for (spec in h.specs) {
            val hs = h.hsizes[spec.ani]
            h.canvas.drawRect(spec.x - hs.toFloat(), spec.y - hs.toFloat(), spec.x + hs.toFloat(), spec.y + hs.toFloat(), h.bpaint)
        }
        val size = h.width - 8
        for (spec in h.specs) {
            spec.ani += 1
            if (spec.ani == 8) {
                spec.x = random.nextInt(size) + 4
                spec.y = random.nextInt(size) + 4
                spec.ani = 0
            }
            val n = spec.ani
            if (spec.ani < 7) {
                matrix.reset()
                val scl = h.scales[n]
                    val hs = h.hsizes[n]
                matrix.postScale(scl, scl)
                // The shift by the half-size centres the scaled bitmap on (x, y).
                matrix.postTranslate(spec.x - hs.toFloat(), spec.y - hs.toFloat())
                h.canvas.drawBitmap(h.blits[spec.dir]!!, matrix, null)

            }
        }

    }

}
