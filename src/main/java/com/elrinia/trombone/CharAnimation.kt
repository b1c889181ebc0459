/*
 * Animates characters built from parts. createMultiFromSpec parses a text spec into a
 * MultiDrawData that supplies per-zone angles, scales and anchor changes for each frame.
 * fillMatrices turns those into hierarchical per-zone matrices, cached in the shared transMap by
 * PlayerSpec, frame and facing. setTransform folds in the anchor offset, display scale and room
 * grid to fill the flat transforms array. deltaOffset advances per-frame motion (height, zoom,
 * facing, walking to a screen target, following a Path or timing out) and hands out a done signal
 * once. pspec must be set before fillMatrices runs, and initAni must run before setTransform or
 * deltaOffset, which read currentAnchor.
 */
package com.elrinia.trombone

import android.graphics.Matrix
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Deque
import java.util.LinkedList

class CharAnimation(model: GeoViewModel, multi: MultiDrawData, isPicto: Boolean, planState: PlanCharState?) {
    var model: GeoViewModel
    var pspec: PlayerSpec? = null // Cached pspec, needed for the transform cache
    /**
     * Alternate part data that speedUp and slowDown swap into multi. deltaOffset also checks which
     * of the two exist to pick its arrival distance.
     */
    var fastMulti: MultiDrawData? = null
    var slowMulti: MultiDrawData? = null
    var multi: MultiDrawData
    /**
     * The multi given at construction, restored by reset after speed switches.
     */
    var resetMulti: MultiDrawData
    /**
     * Read by deltaOffset only when noTarget is false and prevcoords is non-empty.
     */
    var screenTarget: FloatCoord? = null
    var path: Path? = null // Position/z per frame
    /**
     * When set, initAni does not copy this animation's state into the character.
     */
    var focusOnly = false
    var dontKeep = false
    var isMoving // walking
            = false
    var secondIsMoving // walking -- use two Anis
            = false
    var carSound = false
    var noTarget // ignore screen target
            = false
    var noHeldKill = false
    /**
     * Starts false and is cleared by reset, zombie, setGone and the timeout branch of deltaOffset.
     */
    @JvmField
    var drawMe: Boolean
    var initialized = false // Have done first initialization?
    var gone = false
    @JvmField
    var lastDraw = false
    var silent // always silent
            = false
    /**
     * Height above the floor. deltaOffset adds zv to it each frame and adds za to zv; reaching 0
     * or below zeroes all three.
     */
    var z = 0f
    var za = 0f
    var zv = 0f
    /**
     * Per-frame zoom step toward zoomTarget, taken from any anchor with a non-zero zoomTarget.
     */
    var zoomDelta = 0f
    var zsum = 0f
    var isSlow = true
    var boost = 1f
    var screenPos = FloatCoord(0, 0)
    var timeout // Number of frames to show before time out.
            = -1
    /**
     * Subtracted from the anchor point in setTransform, so lowering x moves the drawing right.
     * processAnchor aligns it and deltaOffset walks it.
     */
    var anchorOffset: FloatCoord // current offset of anchor point
    var anchorOffsetAbs = FloatCoord(0, 0) // current absolute offset
    var anchorCenterOffset = FloatCoord(0, 0) // center-based anchors need this
    /**
     * Character-to-display scale; setTransform sets it to displaySize / tnzHeight, e.g. 1144 / 572
     * = 2.
     */
    var tnz2display = 1f
    var currentAnchor: Anchor? = null // For iterative anchors
    var currentAnchorPoint: FloatCoord // Location on character for anchor point
    var absAnchorPoint: FloatCoord
    var measureLocation: FloatCoord
    var handoffLocation: FloatCoord
    var zoom = 1f
    var zoomTarget = 1f
    /**
     * Replaced by any anchor whose smooth value is non-zero.
     */
    var smooth = 8
    @JvmField
    var charState: AniCharState? = null
    @JvmField
    var trigger = "" // Ani starts when this event enters NC
    var doneTrigger = "" // Event leaves NC when this ani does
    var doneTriggerCount = 1
    var killTrigger = "" // Ani removed if this event enters NC
    var kill1 = false
    var label = "" // For identifying animation uniquely
    @JvmField
    var doneSignal = "" // for sending "done" message to interface
    @JvmField
    var userSignal = "" // for sending user-specified message to interface
    /**
     * processAnchor clears this history on absolute anchors and seeds one point for pictos.
     * deltaOffset only walks toward a screen target while it is non-empty.
     */
    var prevcoords: Deque<FloatCoord> // for smoothing
    var prevzs: Deque<Float> // for smoothing
    var prevsum: FloatCoord
    var isPicto: Boolean
    var isFaceLeft = false
    /**
     * -1 together with an empty trigger marks a zombie; see isZombie.
     */
    @JvmField
    var firstFrame = -1
    /**
     * Zone count across all parts, taken from multi.highZone; it sizes every per-zone array.
     */
    var transCount: Int
    var values // Re-used
            : FloatArray
    var transforms: FloatArray // 3x3 chunks per zone
    var stacking // Per part
            : FloatArray
    /**
     * Working per-zone matrices, each already composed with its parent's, rebuilt by fillMatrices.
     */
    var pres
            : Array<Matrix?>
    /**
     * These arrays come from the shared transMap, so other animations with the same spec, frame
     * and facing read the very same Matrix objects.
     */
    var globals
            : Array<Matrix?>? // Global transform for each element
    @JvmField
    var resetFirstFrame = -1
    /**
     * Both stay null without a planState. initAni dereferences char when it copies, so a planState
     * with a char is needed in that case.
     */
    val char: Character? = planState?.char
    val other: Character? = planState?.other

    /**
     * Copies state unless focusOnly or isPicto. A non-absolute start anchor is placed at the
     * character's current spot and facing, charState becomes the character's current state, and
     * the partner gets the swapped view. This needs char non-null and setCharState called first.
     * An anchor that is still not absolute then defaults to LC at the origin.
     */
    fun initAni() {
        var copy = !focusOnly && !isPicto            // Don't copy from scene/pictos
        val anchor: Anchor = multi.getAnchor(0)
        if (copy) {
            if (!anchor.isAbsolute) {
                if (char != null) {
                    if (char!!.currentState != null) {
                        val state = PlanCharState(char!!)
                        anchor.set("LC", state.faceLeft, state.coord.x, state.coord.y)
                    }
                }
            }
            char!!.currentState = charState!!
            if (charState!!.other != null) {
                charState!!.other!!.currentState = charState!!.swapped()
            }
        }
        if (!anchor.isAbsolute) {
            anchor.set("LC", false, 0f, 0f) // Default
        }
        // Must run before processAnchor, because anchor points and extents are read from globals.
        fillMatrices(0)
        processAnchor(anchor, 1f)
        initialized = true
    }

    // Returns self for easy cascading
    fun setFocusOnly(): CharAnimation {
        focusOnly = true; return this
    }

    fun setDontKeep(): CharAnimation {
        dontKeep = true; return this
    }

    // Ignore screen target
    fun setNoTarget(): CharAnimation {
        noTarget = true; return this
    }

    fun setNoHeldKill(): CharAnimation {
        noHeldKill = true; return this
    }

    // Set destination relative to screen coordinates
    fun setScreenTarget(x: Float, y: Float): CharAnimation {
        screenTarget = FloatCoord(x, y); return this
    }

    // Drive animation along path
    fun setPath(path: Path): CharAnimation {
        this.path = path; return this
    }

    fun setGone() {
        drawMe = false
        gone = true
    }

    fun setIsMoving(): CharAnimation {
        isMoving = true; return this
    }

    fun setSecondIsMoving(): CharAnimation {
        secondIsMoving = true; return this
    }

    // Time out after set number of frames
    fun setTimeout(timeout: Int): CharAnimation {
        this.timeout = timeout; return this
    }

    // Send arbitrary signal when ani ends
    fun setUserSignal(signal: String) {
        userSignal = signal
    }

    // Start when event enters NC
    fun setTrigger(trigger: String): CharAnimation {
        this.trigger = trigger; return this
    }

    // identify ongoing animations
    fun setLabel(label: String): CharAnimation {
        this.label = label; return this
    }

    // send to interface when ani ends
    fun setDoneSignal(doneMsg: String): CharAnimation {
        doneSignal = doneMsg; return this
    }

    // Keep event until this ani ends and, optionally, number of others
    fun setDoneTrigger(trigger: String, count: Int): CharAnimation {
        doneTrigger = trigger; doneTriggerCount = count; return this
    }

    // Event triggers end of this animation
    fun setKillTrigger(trigger: String): CharAnimation {
        killTrigger = trigger; return this
    }

    fun setKillTrigger1(trigger: String): CharAnimation {
        killTrigger = trigger; kill1 = true; return this
    }

    fun setSilent(silent: Boolean): CharAnimation {
        this.silent = silent; return this
    }

    // Speed up or slow animation, 1.0 nominal
    fun setBoost(boost: Float): CharAnimation {
        this.boost = boost; return this
    }

    /**
     * Wraps cs in a new AniCharState that points back here through a WeakReference, so the state
     * does not keep this animation reachable.
     */
    fun setCharState(model: GeoViewModel, cs: PlanCharState,
                     focusOnly: Boolean
    ): CharAnimation {
        this.focusOnly = focusOnly
        charState = AniCharState(cs)
        charState!!.ani = WeakReference(this)
        return this
    }

    fun getCharState(): AniCharState? {
        return charState
    }

    /**
     * Rewinds to the state after construction or setFirstFrame: first frame, zoom, original multi,
     * smoothing history and slow mode, and hides the drawing. Anchors, height and facing are left
     * as they are.
     */
    fun reset() {
        firstFrame = resetFirstFrame
        zoom = 1f
        drawMe = false
        multi = resetMulti
        prevcoords.clear()
        prevzs.clear()
        prevsum = FloatCoord(0, 0)
        zsum = 0f
        isSlow = true
    }

    // Kill animation for completion purposes
    fun zombie() {
        drawMe = false
        // resetFirstFrame is kept, so reset can bring a zombie back.
        firstFrame = -1
        trigger = ""
    }

    fun isZombie(): Boolean {
        return firstFrame == -1 && trigger == ""
    }

    /**
     * Stores the value in both fields so that reset returns to it.
     */
    fun setFirstFrame(firstFrame: Int): CharAnimation {
        resetFirstFrame = firstFrame; this.firstFrame = firstFrame; return this
    }

    /**
     * Matrix.getValues gives nine row-major values. The first eight go to slots zone*9 to
     * zone*9+7, e.g. zone 2 fills 18 to 25, and slot zone*9+8 is not written.
     */
    fun insertTrans(m: Matrix, zone: Int) {
        m.getValues(values)
        for (i in 0..7) transforms[zone * 9 + i] = values[i]
    } // Bottom row is skipped

    fun getPartCount(): Int {
        return multi.partCount
    }

    fun isFlipped(): Boolean {
        return isFaceLeft
    }

    fun getPartDrawData(i: Int): ColorDrawData {
        return multi.getPartDrawData(i)
    }

    fun getPartName(i: Int): String {
        return multi.getPartName(i)
    }

    fun getPartZoneOffset(i: Int): Int {
        return multi.getPartZoneOffset(i)
    }

    fun getZcutoff(i: Int): Float {
        return multi.getZcutoff(i)
    }

    /**
     * Builds the final per-zone matrix in this order: the sprite unit square, centred and sized by
     * the part's width and height; the zone's global transform; then adjust. adjust puts the
     * anchor point plus anchorOffset at the origin, scales by tnz2display, shifts by the room's
     * lower left, half the grid size and anchorOffsetAbs, and divides by half the grid width and
     * height. Needs currentAnchor set.
     */
    fun setTransform(
        dg: DrawGrid,                 // current room grid
        frame: Int,                    // current frame
        displaySize: Float,             // viewed room size
        anchorCoord: FloatCoord // viewed anchor location
    ) {
        // Same as getTnz2Display: displaySize / 572, so a display size of 286 gives 0.5.
        tnz2display = 1 / tnzHeight * 2 * displaySize / 2
        fillMatrices(frame)
        // anchorOffset holds result from processAnchor, including initial alignment
        val anchorPoint: FloatCoord = getRelativeAnchorPoint(currentAnchor!!)
        anchorOffsetAbs = anchorCoord.invert()
        val swidth: Float = dg.swidth
        val sheight: Float = dg.sheight
        val adjust = Matrix()
        adjust.postTranslate(            // Put anchor at base pos
            -anchorPoint.x - anchorOffset.x,
            -anchorPoint.y - anchorOffset.y
        )
        adjust.postScale(tnz2display, tnz2display)
        adjust.postTranslate(            // Relative to room
            dg.llx - dg.swidth / 2.0f - anchorOffsetAbs.x,
            -dg.sheight / 2.0f - anchorOffsetAbs.y
        )
        // After this step a span of swidth grid units covers 2 output units.
        adjust.postScale(2.0f / swidth, 2.0f / sheight)
        for (i in 0 until transCount) {
            val dd: CharDrawData = multi.getDrawData(i).dd
            // Need new matrix here because insert copies values
            val m = Matrix(globals!![i])
            var scale = dd.width
            // For noflip parts facing left the width is negated, adding a horizontal mirror on top
            // of the global transform.
            if (dd.noflip && isFaceLeft) scale *= -1f
            // flip up/down because origins are opposite
            m.preScale(scale, -dd.height)
            // Move draw point from upper left to center
            m.preTranslate(-.5f, -.5f)
            m.postConcat(adjust)
            insertTrans(m, i)
        }
    }

    /**
     * Mirrors the stored anchor point, since facing left negates x around the top-level origin in
     * fillMatrices.
     */
    fun flipFace() {
        isFaceLeft = !isFaceLeft
        currentAnchorPoint.x = -currentAnchorPoint.x
    }

    // Called to update based on anchor triggers
    fun processAnchor(firstAnchor: Anchor, tnz2display: Float) {
        if (!firstAnchor.isAbsolute && !firstAnchor.isRelative) return
        val anchorPoint: FloatCoord = getRelativeAnchorPoint(firstAnchor)
        // An absolute anchor places the character in the room. measureLocation takes the anchor's
        // position and anchorOffsetAbs its negation. anchorOffset takes the gap between the floor
        // alignment point from the extent and the anchor point, and non-picto animations move its
        // x part into startxAdjust.
        if (firstAnchor.isAbsolute) {
            absAnchorPoint = getAbsoluteAnchorPoint(firstAnchor) // alignment on floor
            anchorOffsetAbs = FloatCoord(
                -firstAnchor.absx,
                -firstAnchor.absy
            )
            measureLocation = FloatCoord(
                firstAnchor.absx,
                firstAnchor.absy
            )
            anchorOffset.x = absAnchorPoint.x - anchorPoint.x // adjust for alignment point
            anchorOffset.y = absAnchorPoint.y - anchorPoint.y
            if (!isPicto) {
                startxAdjust = -anchorOffset.x
                anchorOffset.x = 0f
            }
            // E.g. an extent of x −20..20 and y −10..90 gives LC (0,−10) and CC (0,40), so
            // anchorCenterOffset is (0,50).
            val centerOffset: FloatCoord = getAbsoluteAnchorPoint("CC")
            anchorCenterOffset.x = centerOffset.x - absAnchorPoint.x
            anchorCenterOffset.y = centerOffset.y - absAnchorPoint.y
            // reset history
            prevcoords.clear()
            prevzs.clear()
            prevsum = FloatCoord(0, 0)
            zsum = 0f
            // A picto starts with one history point, which lets deltaOffset pursue a screen target
            // right away.
            if (isPicto) {
                val coord: FloatCoord = FloatCoord(absAnchorPoint.x, absAnchorPoint.y)
                prevcoords.add(coord)
            }
        } else {
            if (firstAnchor.zChanged()) {
                zv = firstAnchor.zv
                za = firstAnchor.za
            }
            // A relative anchor keeps the drawing still: the offset absorbs the difference between
            // the old and new anchor points. E.g. old (10,0) and new (4,0) add 6 to
            // anchorOffset.x, and −10 − off equals −4 − (off + 6).
            val lastAnchorPoint: FloatCoord = getRelativeAnchorPoint(currentAnchor!!)
            anchorOffset.x += lastAnchorPoint.x - anchorPoint.x
            anchorOffset.y += lastAnchorPoint.y - anchorPoint.y
        } // re-align
        if (firstAnchor.smooth != 0) smooth = firstAnchor.smooth
        currentAnchor = firstAnchor
        currentAnchorPoint = anchorPoint
    }

    /**
     * Snapshot of the wrapped state with the last absolute anchor position and the current facing.
     */
    fun getPlanCharState(): PlanCharState {
        return PlanCharState(charState!!, measureLocation, isFaceLeft)
    }

    fun getAbsoluteAnchorPoint(anchor: Anchor): FloatCoord {
        return getAbsoluteAnchorPoint(anchor.coord)
    }

    /**
     * co is a two-letter code over getExtent. The first letter picks y: U is max y, L is min y,
     * anything else the middle. The second picks x: L is min x, R is max x, anything else the
     * middle. So LC is the centre of the min-y edge.
     */
    fun getAbsoluteAnchorPoint(co: String): FloatCoord {
        val coord = FloatCoord(0, 0)
        val extent: FloatArray = getExtent(null)
        if (co[1] == 'L') coord.x =
            extent[0] else if (co[1] == 'R') coord.x = extent[2] else coord.x =
            (extent[0] + extent[2]) / 2
        if (co[0] == 'U') coord.y =
            extent[3] else if (co[0] == 'L') coord.y = extent[1] else coord.y =
            (extent[3] + extent[1]) / 2
        return coord
    }

    /**
     * For relative anchors, maps the anchor zone's point through that zone's global matrix, found
     * at the part's zone offset plus the zone number, then scales by the part's scale. Other
     * anchors return the point saved by processAnchor. Needs globals filled.
     */
    fun getRelativeAnchorPoint(anchor: Anchor): FloatCoord {
        if (anchor.isRelative) {
            val dd: CharDrawData = anchor.part!!.drawData.dd
            var i: Int = anchor.part!!.zoneNumberOffset
            val fa = floatArrayOf(
                dd.zoneX(anchor.zone),
                dd.zoneY(anchor.zone)
            )
            i += anchor.zone // Same offset used in fillMatrices
            val m = Matrix(globals!![i])
            m.postScale(dd.scale, dd.scale)
            m.mapPoints(fa)
            return FloatCoord(fa[0], fa[1])
        }
        return currentAnchorPoint
    }

    /**
     * Advances one frame and returns the done signal, if this frame finishes the animation, plus
     * whether facing flipped. Movement follows the first mode that matches: noTarget walks at the
     * anchor speed, a screen target pulls toward it, a path sets the position, and otherwise only
     * the timeout counts.
     */
    fun deltaOffset(
        tnz2display: Float,
        myframe: Int                // cumulative frame (for path)
    ): Pair<String, Boolean>            // Return doneSignal, flipped flag
    {
        // Adjust z position by velocity, velocity by acceleration
        z += zv
        zv += za
        // Example: z 0, zv 3 and za −1 give z 3, 5, 6, 6, 5, 3, then 0, where all three values are
        // zeroed.
        if (z <= 0) {
            za = 0f; zv = 0f; z = 0f
        }
        if (currentAnchor!!.zoomTarget != 0f) {
            zoomDelta = currentAnchor!!.zoomDelta
            zoomTarget = currentAnchor!!.zoomTarget
        }
        // zoom steps by zoomDelta and is clamped at zoomTarget from whichever side it approaches.
        zoom += zoomDelta
        if (zoomDelta < 0 && zoom < zoomTarget) zoom = zoomTarget
        if (zoomDelta > 0 && zoom > zoomTarget) zoom = zoomTarget
        var doneSignal = ""
        var flipped = false
        if ((currentAnchor!!.flip == "R") && isFaceLeft) {
            flipFace()
            flipped = true
        }
        if ((currentAnchor!!.flip == "L") && !isFaceLeft) {
            flipFace()
            flipped = true
        }
        val screenTarget = this.screenTarget
        // Facing right subtracts speed from anchorOffset.x, which moves the drawing right in
        // setTransform.
        if (noTarget) {
            if (currentAnchor?.speed != 0f) {
                val speed: Float = currentAnchor!!.speed
                anchorOffset.x += if (!isFaceLeft) -speed else speed
            }
        } else if (screenTarget != null && prevcoords.size != 0) {
            // offset points from the target to the current location, in character units.
            val offset: FloatCoord = measureLocation
                .minus(screenTarget)
                .scale(1 / tnz2display)

            var t = screenTarget.getDistance(measureLocation) / tnz2display
            if (t < 1f) t = 1f
            // The arrival distance is 200 when only a fast variant exists, otherwise 40. Arrival
            // hands out doneSignal once and clears it, but the walking step below still runs.
            if (t < (if (fastMulti == null || slowMulti != null) 40
                else 200)
            ) {
                Log.i(
                    TAG,
                    "Reached screen target " + measureLocation.x
                )
                zoom = 1f
                doneSignal = this.doneSignal
                this.doneSignal = ""
            }
            var dx: Float
            var dy: Float
            val adx: Float = Math.abs(offset.x)
            val ady: Float = Math.abs(offset.y)
            // Turns only when the target lies behind by more than 100 units, or 300 when the gap
            // is mostly vertical, so small overshoots do not cause a turn.
            val thres =
                if (adx > ady) 100 else 300
            if ((isFaceLeft && offset.x < -thres) ||
                (!isFaceLeft && offset.x > thres)
            ) {
                flipped = true
                flipFace()
            }
            // Steps along the unit direction times speed, e.g. adx 300, ady 400, t 500, speed 10
            // and ispeed 0 give dx 6 and dy 8. ispeed moves part of the step from x to y: all of
            // it when ady exceeds ispeed, else ady. Each step is capped at the remaining distance.
            if (currentAnchor!!.speed != 0f
                || currentAnchor!!.ispeed != 0f
            ) {
                val speed: Float = currentAnchor!!.speed * boost
                val adjustFor: Float = currentAnchor!!.ispeed     // Nearby speed
                dx = adx / t * speed
                dy = ady / t * speed
                // slow at crossover
                val mincross: Float
                mincross = if (adjustFor < ady) 1.0f else ady / adjustFor
                dx -= adjustFor * mincross
                dy += adjustFor * mincross
                // Don't overshoot in one frame
                if (dx > adx) dx = adx
                if (dy > ady) dy = ady
                anchorOffset.x += if (!isFaceLeft) -dx else dx
                anchorOffset.y += if (offset.y < 0) -dy else dy
            }
        } else if (path != null) {
            // The path position, negated as in processAnchor, replaces anchorOffsetAbs and the
            // path also sets z. The done signal goes out on frame getFrames()+1.
            anchorOffsetAbs = path!!.getPos(myframe).scale(-1f)
            z = path!!.getZ(myframe)
            if (myframe == path!!.getFrames() + 1) {
                doneSignal = this.doneSignal
                this.doneSignal = ""
            }
        } else {
            // The done signal goes out one frame before timeout. At timeout the animation hides,
            // and firstFrame −1 keeps it from restarting.
            if (myframe == (timeout - 1)) {
                doneSignal = this.doneSignal
                this.doneSignal = ""
            } else if (myframe == timeout) {
                drawMe = false
                firstFrame = -1 // Don't keep reappearing
                Log.d(TAG, "Timeout " + this.timeout)
            }
        }
        return Pair(doneSignal, flipped)
    }

    /**
     * Set by processAnchor, for non-picto absolute anchors, to the x alignment removed from
     * anchorOffset.
     */
    var startxAdjust = 0f

    /**
     * Builds each zone's transform into the top-level part's space. A transMap hit reuses the
     * stored matrices as they are; on a miss a new slot array is registered first and filled
     * below. Per zone: rotate about its pivot, move its origin to 0, subtract its attach point,
     * and scale. Zone 0 also takes the part scale and is mirrored when facing left. Then it moves
     * to the attach point on the parent and the parent's matrix is prepended.
     */
    fun fillMatrices(frame: Int) {
        val g: Array<Matrix?>? = getTransCache(pspec!!, frame, isFaceLeft, -1)
        if (g != null) {
            globals = g
            return
        }
        globals = getTransCache(pspec!!, frame, isFaceLeft, transCount)
        val offsets = FloatArray(5)        // for parent anchor location
        for (i in 0 until transCount) {
            // Going by their use below, offsets 0–1 are subtracted before scaling, offset 2
            // multiplies the scale, and offsets 3–4 are added after it.
            val p: Int = multi.getParentZone(i, offsets)
            val m = Matrix()
            val dd: CharDrawData = multi.getDrawData(i).dd
            val zone: Int = i - multi.getDrawDataOffset(i)
            val rot: Float = multi.getAngle(i, frame)
            var scale: Float = multi.getScale(i, frame) * offsets[2]
            // Flip happens around top-level element origin
            if (i == 0) {
                scale *= dd.scale
                if (isFaceLeft) scale *= -1f
            }
            if (rot != 0f) {
                m.preRotate(rot, dd.zoneX(zone), dd.zoneY(zone))
            }
            // Zones of the part named tslide shift right 30 units per frame, e.g. 90 at frame 3.
            val add = if (dd.name == "tslide") frame * 30 else 0
            m.postTranslate((-dd.zoneXO(zone) + add), -dd.zoneYO(zone))
            // local point to affix parent
            if (offsets[0] != 0f || offsets[1] != 0f) m.postTranslate(-offsets[0], -offsets[1])
            if (scale != 1f)
                // Only x keeps a negative scale, so mirroring flips the part sideways without
                // turning it upside down.
                m.postScale(scale, Math.abs(scale))
            if (offsets[3] != 0f || offsets[4] != 0f) m.postTranslate(offsets[3], offsets[4])
            if (p == -1) {
                pres[i]!!.set(m)
            } else {
                // pres[p] is read from this same pass, so a parent zone must come before its
                // children in zone order.
                pres[i]!!.setConcat(pres[p], m)
            }
            stacking[i] = dd.stack(zone) * 0.01f
        }
        // Copied out because pres is overwritten on the next call, while the cached arrays must
        // keep this frame's values.
        for (i in 0 until transCount) {
            globals!![i] = Matrix(pres[i])
        }
    }

    // Pass null in for rs if not needed
    fun getExtent(rs: FloatArray?): FloatArray {
        var minX = 100000.0f
        var maxX = -100000.0f
        var minY = 100000.0f
        var maxY = -100000.0f
        for (i in 0 until transCount) {
            val dd: CharDrawData = multi.getDrawData(i).dd
            val zone: Int = i - multi.getDrawDataOffset(i)
            if (i != 0 && dd.zoneType(zone) < 1) continue
            val fa = floatArrayOf(
                dd.zoneX(zone),
                dd.zoneY(zone)
            )
            val m = Matrix(globals!![i])
            m.mapPoints(fa)
            if (fa[0] < minX) minX = fa[0]
            if (fa[0] > maxX) maxX = fa[0]
            if (fa[1] < minY) minY = fa[1]
            if (fa[1] > maxY) maxY = fa[1]
        }
        val result = floatArrayOf(minX, minY, maxX, maxY)
        if (rs != null) {
            rs[0] = (maxX - minX)
            rs[1] = (maxY - minY)
        }
        return result
    }

    /**
     * params.apply rewrites the spec before parsing, and the result waits until speedUp swaps it
     * in.
     */
    fun addFastSpec(model: GeoViewModel, spec: String, params: AniParams): CharAnimation {
        val s: String = params.apply(spec)
        fastMulti = createMultiFromSpec(model, s)
        return this
    }

    fun addSlowSpec(model: GeoViewModel, spec: String, params: AniParams): CharAnimation {
        val s: String = params.apply(spec)
        slowMulti = createMultiFromSpec(model, s)
        return this
    }

    /**
     * Switches only when the mode actually changes and a matching variant exists, and restarts the
     * animation at frame. isSlow starts true, so the first speedUp is the first switch.
     */
    fun slowDown(frame: Int) {
        if (!isSlow) {
            val slowMulti = this.slowMulti
            if (slowMulti != null) {
                multi = slowMulti
                firstFrame = frame
                isSlow = true
            }
        }
    }

    /**
     * transCount and the per-zone arrays keep the size taken from the constructor's multi.
     */
    fun speedUp(frame: Int) {
        if (isSlow) {
            val fastMulti = this.fastMulti
            if (fastMulti != null) {
                multi = fastMulti
                firstFrame = frame
                isSlow = false
            }
        }
    }

    companion object {
        const val TAG = "CharAnimation"
        val tnzHeight = 572f

        // Global transforms cached per spec, frame and facing
        val transMap: HashMap<TransCacheKey, Array<Matrix?>> =
            HashMap<TransCacheKey, Array<Matrix?>>()

        // Fetch the global transforms for this frame, if available
        fun getTransCache(
            pspec: PlayerSpec, frame: Int, fleft: Boolean,
            num: Int // If -1, just test for presence
        ): Array<Matrix?>? {
            // With num −1 a miss returns null. Otherwise a miss stores and returns a fresh array
            // of num null slots for fillMatrices to fill, and a hit returns the stored array
            // whatever num is.
            val tck = TransCacheKey(pspec, frame, fleft)
            var nmats: Array<Matrix?>? = transMap.get(tck)
            if (nmats == null) {
                if (num == -1) return null
                nmats = arrayOfNulls<Matrix?>(num)
                transMap.put(tck, nmats)
            }
            return nmats
        }

        /**
         * Reduces to displaySize / tnzHeight.
         */
        fun getTnz2Display(displaySize: Float): Float {
            return 1 / tnzHeight * 2 * displaySize / 2
        }

        /**
         * Parses one frame segment of the form 'N: item, item, ...'. N goes to addAniFrames, and
         * each comma item is either a command picked by its first word and word count or a part
         * line 'name ani value offset'. A command with the wrong word count is logged and skipped.
         */
        @Throws(ParseException::class)
        fun addMultiFrame(multi: MultiDrawData, multiSpec: String) {
            val mspec = multiSpec.trim { it <= ' ' } // toss whitespace
            val spl = mspec.split(":")
            val numline = spl[0].toInt()
            multi.addAniFrames(numline)
            if (spl.size == 1) return  // No part data in this frame
            val specs = spl[1].trim { it <= ' ' } // toss whitespace
            val partSpecs = specs.split(",")
            for (ts in partSpecs) {
                val subspl = ts.trim { it <= ' ' }.split(Regex(" +")).toTypedArray()
                if (subspl.size == 1 && subspl[0] == "") continue  // tolerate an extra comma
                // Anchor lines have 3, 5, 6 or 7 words. Part and code revert to the base anchor. A
                // name, face R or L and x, y set an absolute anchor. Part, code and three or four
                // numbers set a relative one, where the three-number form passes 0 as the second
                // number.
                if (subspl[0] == "anchor") {
                    if (subspl.size == 6) {
                        val part: MultiDrawPart = multi.getPart(subspl[1])!!
                        multi.changeAnchor(
                            part, subspl[2], subspl[3].toFloat(), 0f,
                            subspl[4].toFloat(), subspl[5].toFloat(), true
                        )
                    } else if (subspl.size == 7) {
                        val part: MultiDrawPart = multi.getPart(subspl[1])!!
                        multi.changeAnchor(
                            part, subspl[2], subspl[3].toFloat(), subspl[4].toFloat(),
                            subspl[5].toFloat(), subspl[6].toFloat(), true
                        )
                    } else if (subspl.size == 5) {
                        var flip = false
                        // Any face other than R or L is logged and treated as R.
                        if (subspl[2] == "R") flip = false else if (subspl[2] == "L") flip = true else Log.e(
                            TAG,
                            "Face must be R or L: $ts"
                        )
                        multi.changeAbsAnchor(subspl[1], flip, subspl[3].toFloat(), subspl[4].toFloat())
                    } else if (subspl.size == 3) {
                        val part: MultiDrawPart = multi.getPart(subspl[1])!!
                        multi.changeAnchor(part, subspl[2], 0.0f, 0.0f, 0.0f, 0.0f, false) // Revert to specified base anchor
                    } else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "focus") {
                    if (subspl.size == 4) multi.changeAnchorFocus(
                        subspl[1].toInt(), subspl[2].toFloat(),
                        subspl[3].toFloat()
                    ) else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "left") {
                    if (subspl.size == 1) multi.setAnchorFlip("L") else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "show") {
                    if (subspl.size == 1) multi.setAnchorShow() else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "gone") {
                    if (subspl.size == 1) multi.setGone() else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "sound") {
                    if (subspl.size == 2) multi.setSound(subspl[1].toInt()) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "smooth") {
                    if (subspl.size == 2) multi.setSmooth(subspl[1].toInt()) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "text") {
                    if (subspl.size == 2) multi.setText(subspl[1].toInt()) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "fw") {
                    if (subspl.size == 2) multi.setFireworks(subspl[1].toInt()) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "stext") {
                    // stext reuses setText with the number negated, e.g. stext 4 passes −4.
                    if (subspl.size == 2) multi.setText(-subspl[1].toInt()) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "say") {
                    if (subspl.size == 2) multi.setSay(subspl[1]) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "scene") {
                    if (subspl.size == 1) multi.setScene() else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "pick") {
                    if (subspl.size == 1) multi.setPick() else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "right") {
                    if (subspl.size == 1) multi.setAnchorFlip("R") else Log.e(TAG, "Syntax error: $ts")
                } else if (subspl[0] == "signal") {
                    if (subspl.size == 2) multi.setAnchorTrigger(subspl[1]) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "name") {
                    if (subspl.size == 2) multi.setAnchorName(subspl[1]) else Log.e(
                        TAG,
                        "Syntax error: $ts"
                    )
                } else if (subspl[0] == "loop") {
                    if (subspl.size == 3) multi.setAnchorLoop(
                        subspl[1],
                        subspl[2].toInt()
                    ) else Log.e(TAG, "Syntax error: $ts")
                } else { // Regular parts
                    if (subspl.size != 4) Log.e(TAG, "Syntax error: $ts\n" + spl[1])
                    val offset: Float = subspl[3].toFloat()
                    val part: MultiDrawPart = multi.getPart(subspl[0])!!
                    multi.setAniTrans(part, subspl[1], 0f, subspl[2].toFloat(), offset)
                }
            }
            // Hardwire hair/hat.
            for (p in multi.drawParts) {
                // Runs after every parsed frame, giving each hair part stand at 1.0 and each hat
                // part stand at 0.6.
                if (p.isHair) multi.setAniTrans(p, "stand", 0f, 0f, 1.0f)
                if (p.isHat) multi.setAniTrans(p, "stand", 0f, 0f, 0.6f)
            }
        }

        @JvmStatic
        fun createFromSpec(model: GeoViewModel, isPicto: Boolean, aniSpec: String): CharAnimation {
            return createFromSpec(model, isPicto, aniSpec, null)
        }

        @JvmStatic
        fun createFromSpec(model: GeoViewModel, isPicto: Boolean, aniSpec: String, planState: PlanCharState?): CharAnimation {
            val multi: MultiDrawData = createMultiFromSpec(model, aniSpec)
            return CharAnimation(model, multi, isPicto, planState)
        }

        /**
         * Parses a whole spec split on semicolons. A segment starting with '+' draws a part again
         * ('+ part ani'), and a segment starting with a digit is a frame. Any other segment
         * defines a character ('name: drawdata[-N] [a b]') or sets the loop start ('loop: N'). The
         * first '+' or frame segment calls doneAdding once, so all character definitions must come
         * first. The first frame starts the animation at startFrame, so loop must come before it.
         */
        @JvmStatic
        fun createMultiFromSpec(model: GeoViewModel, s: String): MultiDrawData {
            val cd = model.getCharAniData()
            val drawDatas = model.getCharDrawDatas()
            val multi = MultiDrawData(cd)
            val allSpecs = s.trim { it <= ' ' }
            val multFrames = allSpecs.split(";")
            var noMoreCharacters = false // Have we transitioned to parts already?
            var animationStarted = false
            var startFrame = 1
            for (fs in multFrames) {
                if (fs == "") continue  // tolerate an extra semicolon
                val fsp = fs.trim { it <= ' ' }
                if (fsp[0] == '+') { // specify a part directly
                    if (!noMoreCharacters) {
                        multi.doneAdding()
                        noMoreCharacters = true
                    }
                    val subspl = fsp.trim { it <= ' ' }.split(" ")
                    if (subspl.size != 3) Log.e(TAG, "Syntax error: $fs")
                    val part: MultiDrawPart = multi.getPart(subspl[1])!!
                    multi.drawAgain(part, subspl[2])
                } else if (fsp[0] in '0'..'9') {
                    if (!noMoreCharacters) {
                        multi.doneAdding()
                        noMoreCharacters = true
                    }
                    if (!animationStarted) {
                        multi.startAni(startFrame)
                        animationStarted = true
                    }
                    try {
                        addMultiFrame(multi, fs)
                    } catch (e: ParseException) {
                        // A parse error logs the whole spec and parsing goes on with the next
                        // segment.
                        Log.e(TAG, s)
                    }
                } else { // Character definition
                    val cs = fs.trim { it <= ' ' }.split(":")
                    if (cs.size != 2) Log.e(TAG, "Syntax error (colon in char definition?): $fs")
                    if (cs[0] == "loop") {
                        // E.g. 'loop: 12' makes the first frame segment start the animation at 12;
                        // the default is 1.
                        startFrame = cs[1].filterNot { it.isWhitespace() }.toInt()
                        continue
                    }
                    val ps = cs[1].trim { it <= ' ' }.split(" ")
                    var num = 0
                    // A first word like 'body-3' splits into draw data 'body' and number 3;
                    // without a dash the number is 0.
                    val dim = ps[0].trim { it <= ' ' }.split("-")
                    if (dim.size == 2) num = dim[1].toInt()
                    val dd: CharDrawData? = drawDatas.get(dim[0])
                    val cdd = ColorDrawData(dd!!, num)
                    if (ps.size == 1) multi.addPart(cs[0], cdd, "", "") else if (ps.size == 3) multi.addPart(
                        cs[0],
                        cdd,
                        ps[1],
                        ps[2]
                    ) else Log.e(TAG, "Syntax error: " + cs[1])

                    // Add hat for faces
                    if (cs[0] == "A" || cs[0] == "M") {
                        val pname: String = ps[0]
                        val cha: Character? = model.getCharacters().get(pname)
                        if (cha != null) {
                            if (cha.hat != null) {
                                val hdd: CharDrawData? = drawDatas.get("hat")
                                val hcdd = ColorDrawData(
                                    hdd!!,
                                    cha.hat!!.colornum
                                )
                                multi.addPart("H" + cs[0], hcdd, cs[0], "hat")
                                if (cha.hat != null && cha.hat!!.hat != null) {
                                    val hhdd: CharDrawData? = drawDatas.get("hat")
                                    val hhcdd = ColorDrawData(
                                        hhdd!!,
                                        cha.hat!!.hat!!.colornum
                                    )
                                    multi.addPart("I" + cs[0], hhcdd, "H" + cs[0], "hat")
                                }
                            }
                        }
                    }
                }
            }
            return multi
        }

        /**
         * Key for transMap. Equality and hash use all three fields; the hash doubles the combined
         * spec and frame hash before adding flip's hash.
         */
        class TransCacheKey(val pspec: PlayerSpec, val frame: Int, val flip: Boolean) {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                val key = other as TransCacheKey
                return pspec == key.pspec && frame == key.frame && flip == key.flip
            }

            override fun hashCode(): Int {
                return (pspec.hashCode() * 31 + frame) * 2 + flip.hashCode()
            }
        }
    }

    /**
     * Sizes every per-zone array from multi.highZone and seeds each transforms chunk from an
     * identity matrix, giving 1,0,0,0,1,0,0,0. globals stays null until fillMatrices. A planState
     * with userCoord places the first anchor at its coordinate and facing before initAni runs.
     */
    init {
        this.model = model
        resetMulti = multi; this.multi = resetMulti      // keep original for reset
        this.isPicto = isPicto
        transCount = multi.highZone
        values = FloatArray(9) // a transform matrix
        transforms = FloatArray(transCount * 9) // in 3x3 chunks
        stacking = FloatArray(transCount)
        pres = arrayOfNulls<Matrix?>(transCount)
        globals = null
        val dummy = Matrix()
        for (i in 0 until transCount) {
            pres[i] = Matrix()
            insertTrans(dummy, i)
        }
        val anchor: Anchor = multi.getAnchor(0)
        if (planState != null && planState.userCoord) {
            anchor.set("LC", planState.faceLeft, planState.coord.x, planState.coord.y)
        }
        prevcoords = LinkedList<FloatCoord>()
        prevzs = LinkedList<Float>()
        prevsum = FloatCoord(0, 0)
        anchorOffset = FloatCoord(0, 0)
        absAnchorPoint = FloatCoord(0, 0)
        measureLocation = FloatCoord(0, 0)
        handoffLocation = FloatCoord(0, 0)
        currentAnchorPoint = FloatCoord(0, 0)
        drawMe = false
    }
}
