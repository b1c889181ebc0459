/*
 * Combines several separately defined drawing parts into one figure with a single global zone
 * numbering, and builds that figure's per-frame angles, scales and anchor settings. Parts are
 * declared with addPart and may be queued again with drawAgain. doneAdding then gives each part an
 * offset so that parents are numbered before their children. startAni must come after that,
 * because it sizes Frames by the final highZone. For each time slot, setAniTrans writes key values
 * to the slot's last frame and interpolates the earlier ones, while the anchor setters change the
 * slot's first frame.
 */
package com.elrinia.trombone

import android.util.Log

class MultiDrawData(var aniData: CharAniData) {
    var frames = Frames(0, 0)

    /**
     * Draw order list, where a part can appear more than once through drawAgain; zCutoffs runs
     * parallel to it, index for index.
     */
    @JvmField var drawParts = ArrayList<MultiDrawPart>()
    var zCutoffs = ArrayList<Float>()
    /**
     * Holds each processed part once, in offset order, and is the list that getPart(zone)
     * searches.
     */
    var processParts = ArrayList<MultiDrawPart>()
    var name2part = HashMap<String, MultiDrawPart>()

    /**
     * Running total of zones assigned so far; after doneAdding it equals the zone count summed
     * over all parts.
     */
    @JvmField var highZone = 0
    var rootPart: MultiDrawPart? = null

    val partCount: Int get() = drawParts.size
    fun getPartDrawData(part: Int): ColorDrawData = drawParts[part].drawData
    fun getPartName(part: Int): String = drawParts[part].name
    fun getPartZoneOffset(part: Int): Int = drawParts[part].zoneNumberOffset  // zoneNumberOffset of this part in big array
    fun getZcutoff(part: Int): Float = zCutoffs[part]

    /**
     * A repeated name is only logged: the new part is still appended and replaces the old map
     * entry. The non-null assertion throws if aniData has no character for the data's aniClass.
     */
    fun addPart(name: String, dd: ColorDrawData, parentName: String, parentZone: String): MultiDrawPart {
        if (name2part.containsKey(name)) Log.e(TAG, String.format("Redeclaration of part '%s'", name))
        val part = MultiDrawPart(name, dd, aniData.getChar(dd.dd.aniClass)!!, parentName, parentZone)
        drawParts.add(part)
        zCutoffs.add(100000f)
        name2part[name] = part
        return part
    }

    //-- calculate all the ancestors of this part as well
    @Throws(ParseException::class)
    fun addPartProcess(part: MultiDrawPart) {
        // An offset of -1 means not yet processed; this stops doneAdding and the parent recursion
        // from numbering a part twice.
        if (part.zoneNumberOffset != -1) return  // already present
        var parent: MultiDrawPart? = null
        if (part.parentName != "") {
            parent = getPart(part.parentName)
            if (parent == null) {
                Log.e(TAG, String.format("No parent part '%s' for '%s'", part.parentName, part.name))
                return
            }
            // The parent is numbered first, so it always gets the lower offset: root A with 10
            // zones gets 0, then child B with 5 zones gets 10, leaving highZone at 15, even if B
            // was declared first.
            addPartProcess(parent)
        } else this.rootPart = part
        part.zoneNumberOffset = highZone
        highZone += part.drawData.dd.zoneCount
        processParts.add(part)

        // scale of child part in relation to its immediate parent
        if (parent != null) {
            // Hair keeps scale 1; other children get the ratio of scales, e.g. child 0.5 over
            // parent 2 gives 0.25.
            if (part.isHair)
                part.pixelScale = 1f
            else
                part.pixelScale = part.drawData.dd.scale / parent.drawData.dd.scale
        }
    }

    @Throws(ParseException::class)
    fun doneAdding() {
        for (part in drawParts)
            addPartProcess(part)
    }

    fun drawAgain(part: MultiDrawPart, cutoffZone: String) {
        val dd = part.drawData.dd
        // The cutoff is the stack value of the named zone; appending the part again makes
        // partCount include this extra pass.
        val z = dd.stack(dd.getZone(cutoffZone))
        drawParts.add(part)
        zCutoffs.add(z)
    }

    fun startAni(finalLoop: Int) {
        // highZone is final only after doneAdding, so calling this earlier gives frames too few
        // zone slots.
        frames = Frames(highZone, finalLoop)
    }

    fun addAniFrames(count: Int) {
        frames.addFrames(count)
    }

    fun changeAbsAnchor(special: String, faceLeft: Boolean, x: Float, y: Float) {
        // This and the other anchor setters below all change the first frame of the current slot.
        frames.getFrame(frames.currentStart).anchor.set(special, faceLeft, x, y)
    }

    fun changeAnchor(part: MultiDrawPart, zoneName: String, speed: Float, ispeed: Float, zv: Float, za: Float, changeSpeed: Boolean) {
        frames.getFrame(frames.currentStart).anchor.set(part, part.drawData.dd.getZone(zoneName), speed, ispeed, zv, za, changeSpeed)
    }

    fun changeAnchorFocus(smooth: Int, zoomTarget: Float, zoomDelta: Float) {
        frames.getFrame(frames.currentStart).anchor.setFocus(smooth, zoomTarget, zoomDelta)
    }

    fun setAnchorFlip(flip: String) {
        frames.getFrame(frames.currentStart).anchor.setFlip(flip)
    }

    fun setSound(sound: Int) {
        frames.getFrame(frames.currentStart).anchor.setSound(sound)
    }

    fun setGone() {
        frames.getFrame(frames.currentStart).anchor.setGone()
    }

    fun setSmooth(smooth: Int) {
        frames.getFrame(frames.currentStart).anchor.setSmooth(smooth)
    }

    fun setText(text: Int) {
        frames.getFrame(frames.currentStart).anchor.setText(text)
    }

    fun setFireworks(show: Int) {
        frames.getFrame(frames.currentStart).anchor.setFireworks(show)
    }

    fun setSay(say: String) {
        frames.getFrame(frames.currentStart).anchor.setSay(say)
    }

    fun setScene() {
        frames.getFrame(frames.currentStart).anchor.setScene()
    }

    fun setPick() {
        frames.getFrame(frames.currentStart).anchor.setPick()
    }

    fun setAnchorShow() {
        frames.getFrame(frames.currentStart).anchor.setShow()
    }

    fun setAnchorTrigger(trigger: String) {
        frames.getFrame(frames.currentStart).anchor.setTrigger(trigger)
    }

    fun setAnchorName(name: String) {
        frames.getFrame(frames.currentStart).anchor.setName(name)
    }

    fun setAnchorLoop(name: String, count: Int) {
        frames.getFrame(frames.currentStart).anchor.setLoop(name, count)
    }

    @Throws(ParseException::class)
    fun setAniTrans(part: MultiDrawPart, aniName: String, offset: Float, angle: Float, scale: Float) {
        // this is a key frame
        if (scale < 0) Log.e(TAG, String.format("Negative scale %.1f for '%s'", scale, aniName))
        val start = frames.currentStart
        val count = frames.currentCount
        // key values
        val zoneOffset = part.zoneNumberOffset
        // Key values go into the slot's last frame; earlier frames of the slot are filled by
        // interpolation below.
        val frame = frames.getFrame(start + count - 1) // last frame of this time slot
        val ani = part.charData.getAni(aniName)!!
        val dd = part.drawData.dd
        val loopFrame = ani.loop * offset
        // The offset picks a point in the animation's loop: loop 20 and offset 0.5 give t =
        // startFrame + 10.
        val t = ani.startFrame + loopFrame.toInt()
        val zoneCount = dd.zoneCount
        for (z in zoneOffset until zoneOffset + zoneCount) {
            val zone = part.drawData.dd.zoneName(z - part.zoneNumberOffset)
            // Only the part's first zone takes the given angle and scale; every other zone gets
            // its angle from the animation at t and scale 1.
            if (z == zoneOffset) {
                frame.angles[z] = angle
                frame.scales[z] = scale
            } else {
                var zoneAngle = ani.getAngle(zone, t)
                // With highTail, a nonzero tail angle is raised by 70 degrees.
                if (dd.highTail && (zoneAngle != 0f) && (zone == "tail")) zoneAngle += 70f
                frame.angles[z] = zoneAngle
                frame.scales[z] = 1f
            }
        }
        // A one-frame slot is just the key frame, so nothing is interpolated.
        if (frames.currentCount == 1) return  // did this one

        // interpolate between the previous frame and the key frame
        var prev = if (start == 0) frames.getFrame(start + count - 1) else frames.getFrame(start - 1)
        // prev is the frame before the slot; at start 0 it is the key frame itself, so the
        // in-between frames copy the key values. With count 4, frames start..start+2 get fractions
        // 0.25, 0.5 and 0.75, and the key frame stands for 1.
        for (i in 1 until count) {
            val ar = i.toFloat() / count
            val between = frames.getFrame(start + i - 1)
            for (z in zoneOffset until zoneOffset + zoneCount) {
                var prevAngle = prev.angles[z]
                val newAngle = frame.angles[z]
                val scaleChange = frame.scales[z] - prev.scales[z]
                // fix angle going round the back
                if (prevAngle - newAngle > 180) prevAngle -= 360f
                if (prevAngle - newAngle < -180) prevAngle += 360f
                // After the wrap step, 350 to 10 becomes -10 to 10, so the midpoint is 0 rather
                // than 180.
                between.angles[z] = prevAngle + (newAngle - prevAngle) * ar
                between.scales[z] = prev.scales[z] + scaleChange * ar
                if (prevAngle != newAngle || scaleChange != 0f)
                    // The flag is only ever cleared here, never set back to true.
                    between.unchanged = false
            }
        }
    }

    /**
     * Linear search over the offset ranges; a zone outside every range gives null, which
     * getDrawData and getDrawDataOffset turn into an exception through the non-null assertion.
     */
    fun getPart(zone: Int): MultiDrawPart? {
        for (part in processParts)
            if (zone in part.zoneNumberOffset until part.zoneNumberOffset + part.drawData.dd.zoneCount)
                return part
        return null
    }

    // export as a frame
    fun isDone(index: Int): Boolean {
        return frames.isDone(index)
    }

    fun getAnchor(index: Int): Anchor {
        // These read methods go through getEffectiveFrame, while the build methods above use
        // getFrame.
        return frames.getEffectiveFrame(index).anchor
    }

    fun isUnchanged(index: Int): Boolean {
        return frames.getEffectiveFrame(index).unchanged
    }

    fun getAngle(zone: Int, index: Int): Float {
        return frames.getEffectiveFrame(index).angles[zone]
    }

    fun getScale(zone: Int, index: Int): Float {
        return frames.getEffectiveFrame(index).scales[zone]
    }

    // stuff for drawing
    @Throws(ParseException::class)
    fun getPart(name: String): MultiDrawPart? {
        // An unknown name is logged and raises ParseException instead of returning null.
        if (name2part[name] != null) return name2part[name]
        Log.e(TAG, String.format("Part '%s' not declared", name))
        throw ParseException("")
    }

    fun getDrawData(zone: Int): ColorDrawData = getPart(zone)!!.drawData

    fun getDrawDataOffset(zone: Int): Int = getPart(zone)!!.zoneNumberOffset

    /**
     * offsets needs at least five slots: this zone's x and y, the pixel scale, and the parent
     * zone's x and y. The method returns the parent zone's global index.
     */
    fun getParentZone(z: Int, offsets: FloatArray): Int {
        offsets[0] = 0f; offsets[1] = 0f; offsets[3] = 0f; offsets[4] = 0f
        offsets[2] = 1f  // no scale
        val part = this.getPart(z)
        val dd = part!!.drawData.dd
        val zone = z - part.zoneNumberOffset
        val pz = dd.parent(zone)
        // The parent lies inside the same part, so the offsets stay zero and the scale stays 1.
        if (pz != -1) return pz + part.zoneNumberOffset
        // The top zone of a parentless part has no parent anywhere.
        if (part.parentName == "") return -1
        offsets[0] = dd.zoneX(zone)
        offsets[1] = dd.zoneY(zone)
        offsets[2] = part.pixelScale

        val parentPart = this.getPart(part.parentName)
        // The part's top zone hangs from the named zone of its parent part, and that zone's
        // position fills the last two offsets.
        val pzone = parentPart!!.drawData.dd.getZone(part.parentZone)
        offsets[3] = parentPart.drawData.dd.zoneX(pzone)
        offsets[4] = parentPart.drawData.dd.zoneY(pzone)
        return pzone + parentPart.zoneNumberOffset
    }

    fun getRootName(): String {

        // Throws if doneAdding has not yet found a parentless part.
        val root: MultiDrawPart = this.rootPart!!
        return root.drawData.dd.name + "-" + root.drawData.color
    }

    companion object {
        var TAG = "DrawParts"
    }
}
