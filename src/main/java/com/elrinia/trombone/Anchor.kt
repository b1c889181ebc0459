/*
 * Holds one instruction for placing or acting on a drawn element. It is relative when attached to
 * a MultiDrawPart zone with speed and z motion, or absolute when it has a coordinate string and
 * x,y. Further fields carry show, sound, text, fireworks, speech, scene, pick, trigger, flip, loop
 * and camera-focus values. The setters only store values, and the @JvmField fields are also read
 * and written directly from Java.
 */
package com.elrinia.trombone

import android.util.Log

class Anchor {
    @JvmField
    var part: MultiDrawPart? = null
    @JvmField
    var zone = -1
    var speed = 0f
    var ispeed = 0f    // Initial speed
    @JvmField
    var gone = false
    @JvmField
    var absx = 0f;
    @JvmField
    var absy = 0f;
    @JvmField
    var coord = ""
    @JvmField
    var show = false
    @JvmField
    var text = -1
    @JvmField
    var fwshow = -1
    @JvmField
    var say = ""
    @JvmField
    var name = ""
    @JvmField
    var sound = -1
    @JvmField
    var faceLeft = false
    var loopName = ""   // Name of loop

    @JvmField
    var smooth = 0  // Should focus be on this

    var loopCount = 0
    @JvmField
    var scene = false
    @JvmField
    var pick = false

    @JvmField
    var trigger = ""
    @JvmField
    var flip = ""

    /**
     * zv holds -1000000f when no z change was requested; zChanged tests for exactly that value.
     */
    var zv = 0f   // starting z value
    var za = 0f    // Acceleration.
    var count = 0

    // Camera focus info (for element)
    var zoomTarget = 0f
    var zoomDelta = 0f

    /**
     * Stores a relative placement. When changez is false, zv gets the sentinel, e.g. set(p, 2, 1f,
     * 0.5f, 3f, 0f, false) leaves zChanged() false even though zz was 3.
     */
    operator fun set(partx: MultiDrawPart?, zonex: Int, sx: Float, isx: Float, zz: Float, accel: Float, changez: Boolean) {
        part = partx
        zone = zonex
        speed = sx
        ispeed = isx
        if (changez) {
            zv = zz
        } else {
            zv = -1000000f
        }
        za = accel
    }

    fun zChanged(): Boolean {
        if (zv == -1000000f) return false
        return true
    }

    /**
     * With a null part the safe call yields null, so the logged text starts with "null" followed
     * by the zone number.
     */
    fun print() {
        Log.i("anchor", part?.name + zone.toString())
    }

    /**
     * Stores an absolute placement; isAbsolute becomes true only if coordx is non-empty.
     */
    operator fun set(coordx: String, faceback: Boolean, x: Float, y: Float) {
        absx = x
        absy = y
        faceLeft = faceback
        coord = coordx
    }

    fun setFocus(smoothx: Int, zt: Float, zd: Float) {
        smooth = smoothx
        zoomTarget = zt
        zoomDelta = zd
    }

    fun setSmooth(smoothx: Int) {
        smooth = smoothx
    }

    fun setFlip(flipx: String) {
        flip = flipx
    }

    fun setShow() {
        show = true;
    }

    fun setSound(x: Int) {
        sound = x;
    }

    fun setText(x: Int) {
        text = x;
    }

    fun setGone() {
        gone = true
    }

    fun setFireworks(x: Int) {
        fwshow = x;
    }

    fun setSay(x: String) {
        say = x;
    }

    fun setScene() {
        scene = true;
    }

    fun setPick() {
        pick = true;
    }

    fun setTrigger(x: String) {
        trigger = x;
    }

    fun setName(x: String) {
        name = x
    }

    fun setLoop(x: String, count: Int) {
        loopName = x
        loopCount = count
    }

    /**
     * isRelative and isAbsolute are tested separately, so both are true when both set overloads
     * have been called.
     */
    val isRelative: Boolean
        get() = part != null

    val isAbsolute: Boolean
        get() = coord != ""

}
