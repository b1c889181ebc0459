/*
 * Renders one animated scene through OpenGL ES 2.0 as a GLSurfaceView.Renderer: a backdrop, a sky
 * or ground gradient, the background texture, a row of plaza-top tiles, player highlights,
 * character part animations and fireworks. The companion decodes every bitmap once in initBitmaps,
 * and createTextures uploads them in onSurfaceCreated along with fresh shader program wrappers, so
 * initBitmaps must run first. onDrawFrame advances the scene, refreshes the aniwall texture and
 * draws the whole view through drawOnce. drawForBoxCenter and drawForBox instead draw a zoomed
 * sub-rectangle of the scene into a scissored target box. All draw paths share the surface size
 * from onSurfaceChanged and the textureNames ids, whose order follows textureResources.
 */
package com.elrinia.trombone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.Build
import android.util.Log
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

/**
 * Program wrappers and texture ids belong to the current EGL context; onSurfaceCreated rebuilds
 * them all, so ids or programs kept from an earlier surface must not be reused.
 */
class RenderGeo(private val model: GeoViewModel, val screenRotation: Int, val context: Context, private val renderView: RenderView) : GLSurfaceView.Renderer {
    private var textureProgram: GLTextureProgram? = null
    private var colorProgram: GLColorProgram? = null
    private var stencilProgram: GLStencilProgram? = null
    private var charProgram: GLCharProgram? = null
    private var aniProgram: GLAniProgram? = null
    private var fwProgram: GLFWProgram? = null
    /**
     * GL texture ids in the same order as textureResources: index 0 plazatop, 1 blank32, 2
     * plazatopc, 4 spyout, 5 spyin, 6 to 9 the coloured highlights, 10 greyout. Null until
     * createTextures runs, and set back to null for each new surface.
     */
    var textureNames: IntArray? = null
    /**
     * Nine values of a 3x3 matrix, filled from a fresh android Matrix in onSurfaceCreated and
     * passed as the transform by renderText.
     */
    private var identity = FloatArray(9)
    /**
     * One texture id generated in createTextures and handed to model.aniwall; renderChar also
     * binds it for parts in sparkle mode 1.
     */
    var aniwallTextures = IntArray(1)
    /**
     * Incremented on each drawOnce that gets past the pictureFrames check; onDrawFrame uses count
     * <= 2 to choose its timing threshold.
     */
    var count = 0
    var radius = 0f
    var hasSurface = false
    var zv = 0f
    /**
     * Surface size in pixels from onSurfaceChanged, used for the full viewport and for the
     * viewport scale in drawForBox.
     */
    private var width = 0
    private var height = 0

    init {
        Log.d(TAG, "Init RenderGeo")
    }

    /**
     * Releases each program and nulls its field, so a second call does nothing; any draw after
     * this throws at the !! on a program until onSurfaceCreated runs again.
     */
    fun clean() {
        Log.d(TAG, "CLEAN GL")
        if (colorProgram != null) {
            colorProgram!!.clean()
            colorProgram = null
        }
        if (stencilProgram != null) {
            stencilProgram!!.clean()
            stencilProgram = null
        }
        if (textureProgram != null) {
            textureProgram!!.clean()
            textureProgram = null
        }
        if (charProgram != null) {
            charProgram!!.clean()
            charProgram = null
        }
        if (aniProgram != null) {
            aniProgram!!.clean()
            aniProgram = null
        }
        if (fwProgram != null) {
            fwProgram!!.clean()
            fwProgram = null
        }
    }

    var newDrawerOpen = 0f
    var drawerOpen = 0f
    var stall = 0
    var fcount = 0
    var frame = 0
    var start: Long = 0
    var prevstart: Long = 0
    var drawcount = 0
    var updatecount = 0
    var fwind = 0
    var cursorFrame = -1

    /**
     * Two timestamps that resetTick sets to the same current time; showTick takes them along with
     * a label and threshold.
     */
    val tick = arrayOf<Long>(0, 0)
    val fwcen = FloatArray(2)
    var fwcol = FloatArray(4) { 1f }
    val rfactor = 4f

    /**
     * Returns early while textureNames is set, so uploads happen at most once per surface;
     * onSurfaceCreated clears textureNames first to force them. textureBitmaps!! throws if
     * initBitmaps has not run.
     */
    fun createTextures() {
        if (textureNames != null) {
            return
        }

        val opts = BitmapFactory.Options()
        opts.inPremultiplied = false
        val nt = textureResources.size
        textureNames = IntArray(nt)
        GLES20.glGenTextures(nt, textureNames, 0)
        // Loops over textureBitmaps but indexes ids sized from textureResources; the two match
        // because initBitmaps builds one bitmap per resource.
        for (i in textureBitmaps!!.indices) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureNames!![i])
            // Linear filtering with no mipmap chain, so a level 0 upload alone makes the texture
            // complete.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
            GLProgram.checkGlError("texture")
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmaps!![i], 0)
            GLProgram.checkGlError("texture")
        }

        // Only the id is generated here, with no image uploaded; the model's aniwall receives it
        // when present.
        GLES20.glGenTextures(1, aniwallTextures, 0)
        if (model.aniwall != null) {
            model.aniwall!!.setTextureFromImpl(0, aniwallTextures[0])
        }
    }

    /**
     * Runs on the GL thread whenever a new context exists, when earlier GL objects are gone.
     * incrementSurfaceId changes the currentSurfaceId that renderChar passes to each part's
     * outdateDrawData and createTexture.
     */
    override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
        hasSurface = true
        model.incrementSurfaceId()
        Log.w(TAG, "Surface created")
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        // Scissor testing stays on for the whole context; each later pass sets its own glScissor
        // box in drawOnce.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        colorProgram = GLColorProgram()
        charProgram = GLCharProgram()
        aniProgram = GLAniProgram()
        fwProgram = GLFWProgram()
        // Sized from the main frame, so pictureFrames must already exist when the surface is
        // created or the !! throws.
        model.currentFireworks = FWRunners(model.pictureFrames!!.mainWidth, model.pictureFrames!!.mainHeight)
        textureProgram = GLTextureProgram()
        stencilProgram = GLStencilProgram()
        identity = FloatArray(9)
        // A new android Matrix is the identity, and getValues writes its nine entries.
        Matrix().getValues(identity)
        textureNames = null
        createTextures()
        Log.w(TAG, "programs and textures done")
    }

    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
        this.width = width
        this.height = height
        Log.d("render", "surfaceChanged: $width $height")
    }

    /**
     * Chooses a texture and opacity per part: blank32 by default, greyout when sparkleMode is -1,
     * and the aniwall texture when it is 1. Each part's texture must exist for the current
     * surface; if createTexture fails, the remaining parts of this animation are skipped.
     */
    fun renderChar(ani: CharAnimation, flipped: Boolean, sparkleMode: Int) {
        val surfid = model.currentSurfaceId
        for (i in 0 until ani.getPartCount()) {
            val partName = ani.getPartName(i)
            var tex = textureNames!![1]
            var opacity = 1f
            if (sparkleMode == -1) {
                tex = textureNames!![10]
            } else if (sparkleMode == 1) {
                tex = aniwallTextures[0]
                // Compares the first character, so "Nose" is drawn at 0.6 opacity and "Arm" at 1.
                // An empty part name throws here.
                if (partName[0] > 'M') {
                    opacity *= 0.6f
                }
            }
            val part = ani.getPartDrawData(i)
            val offset = ani.getPartZoneOffset(i)
            val cutoff = ani.getZcutoff(i)
            val dd = part.dd
            if (dd.subDatas.isEmpty()) {
                dd.outdateDrawData(surfid)
                if (!dd.createTexture(surfid))
                    return
            } else {
                // part.color selects which colour variant among the sub draw datas is made current
                // and drawn.
                var cdd = dd.subDatas[part.color]
                cdd.outdateDrawData(surfid)
                if (!cdd.createTexture(surfid))
                    return
                // For "block" parts the decoded picture is recycled and dropped once createTexture
                // succeeds.
                if (dd.name == "block") {
                    if (cdd.picture != null) {
                        cdd.picture!!.recycle()
                        cdd.picture = null
                    }
                }
            }


            if (dd.type == CharDrawData.Type.CHEST || dd.type == CharDrawData.Type.INSTR) {
                // Normal parts flip only when the animation is flipped and the part allows it. For
                // pictos the rule changes: with flipped false and noflip true, flip is true here
                // but false for a normal part.
                var flip = flipped && !dd.noflip
                if (ani.isPicto) { flip = flipped || dd.noflip }
                aniProgram!!.draw(part, offset, ani, cutoff, flip, tex, opacity)
            } else {
                charProgram!!.draw(part, offset, ani, cutoff, flipped, -1, tex, opacity)
            }
        }
    }

    /**
     * Draws one quad at x -1 with width 2 and height 0.5 at y pos, using the identity matrix
     * rather than a frame transform.
     */
    fun renderText(tex: Int, pos: Float) {
        textureProgram!!.setTexture(tex)
        textureProgram!!.add(-1f, pos, 2f, 0.5f, false, false)
        textureProgram!!.draw(identity, 1f, 10f)
    }

    /**
     * Sets both tick entries to the same time, so the next showTick measures from this point.
     */
    fun resetTick(tick: Array<Long>, msg: String) {
        val tk = System.currentTimeMillis()
        tick[0] = tk
        tick[1] = tk
        Log.e("Draw tick", "$msg (start)")
    }

    /**
     * Uses a default threshold of 100.
     */
    fun showTick(tick: Array<Long>, msg: String) {
        showTick(tick, msg, 100)
    }

    @Suppress("SameParameterValue")
    fun showTick(tick: Array<Long>, msg: String, thresh: Int) {
    }

    fun updateData() {
    }

    /**
     * Resets the per-frame counters, advances the scene task and refreshes the aniwall texture
     * before drawing. If there is no main scene or pictureFrames, it returns without drawing,
     * leaving the frame as it was.
     */
    override fun onDrawFrame(unused: GL10) {
        if (fcount == 0) {
            showTick(tick, "onDrawFrame", 0)
        } else {
            showTick(tick, "onDrawFrame", 60)
        }

        fcount++
        drawcount = 0
        updatecount = 0
        start = System.currentTimeMillis()
        stall = 0

        showTick(tick, "render dgi", 50)
        Scene.renderTask(model)
        showTick(tick, "render scene", 50)

        if (model.aniwall != null) {
            model.aniwall!!.updateTextures()
        }

        val scene = model.mainScene ?: return
        // Throws if the scene has no grid; this runs before pictureFrames is checked.
        val drawGrid = scene.drawGrid!!

        frame++

        val pictureFrames = model.pictureFrames ?: return

        val charSize = drawGrid.charSize

        // Full-view pass: the viewport starts at the main frame origin at surface size, and the
        // scissor covers the whole surface.
        drawOnce(scene, pictureFrames.mainX, pictureFrames.mainY,
            this.width.toFloat(),
            this.height.toFloat(),
            0f, 0f,
            this.width.toFloat(),
            this.height.toFloat(),
            charSize, model.screenSquish, false)
        prevstart = start

        if (count <= 2) {
            showTick(tick, "onDrawFrame done", 0)
        } else {
            showTick(tick, "onDrawFrame done", 30)
        }
    }

    /**
     * Chooses a target rectangle for the source box centred at cx, cy. transFactor, ysize*zoom0/6,
     * is how far the target may extend past the main frame. zoom is capped so the zoomed box fits
     * the main frame plus that margin on each side. With mainX 0, mainWidth 1000, cx 500, xsize
     * 200, ysize 120 and zoom0 3, transFactor is 60 and tx is 200. tr is 1200 and tl is -800, so
     * none of the clamps apply.
     */
    fun drawForBoxCenter(scene: Scene, cx: Float, cy: Float, xsize: Float, ysize: Float, zoom0: Float) {
        val pictureFrames = model.pictureFrames ?: return
        val transFactor = ysize * zoom0 / 6

        var zoom = zoom0
        if (xsize * zoom > pictureFrames.mainWidth + transFactor * 2) {
            zoom = (pictureFrames.mainWidth + transFactor * 2) / xsize
        }
        if (ysize * zoom > pictureFrames.mainHeight + transFactor * 2) {
            zoom = (pictureFrames.mainHeight + transFactor * 2) / ysize
        }
        val x2 = pictureFrames.mainX + pictureFrames.mainWidth
        val y2 = pictureFrames.mainY + pictureFrames.mainHeight
        val sx = cx - xsize / 2 - pictureFrames.mainX
        var tx = cx - xsize * zoom / 2
        val tr = pictureFrames.mainX - xsize * zoom / 2 + (cx - pictureFrames.mainX) * zoom
        val tl = x2 - xsize * zoom / 2 - (x2 - cx) * zoom
        // The clamps apply in order, so the last one wins: left margin, then tr, then right
        // margin, then tl. Vertically, only the top margin and ty are checked.
        if (tx < pictureFrames.mainX - transFactor) {
            tx = pictureFrames.mainX - transFactor
        }
        if (tx > tr) {
            tx = tr
        }
        if ((tx + xsize * zoom) > (x2 + transFactor)) {
            tx = x2 + transFactor - xsize * zoom
        }
        if (tx < tl) {
            tx = tl
        }
        val sy = cy - ysize / 2 - pictureFrames.mainY
        var ty0 = cy - ysize * zoom / 2
        val ty = pictureFrames.mainY - ysize * zoom / 2 + (cy - pictureFrames.mainY) * zoom
        if (ty0 < pictureFrames.mainY - transFactor) {
            ty0 = pictureFrames.mainY - transFactor
        }
        if (ty0 > ty) {
            ty0 = ty
        }
        drawForBox(scene, sx, sy, xsize, ysize, tx, ty0, xsize * zoom, ysize * zoom)
    }

    /**
     * Uses scale = min(tw0/sw, th0/sh); with sw 200, sh 100, tw0 600 and th0 400 that is min(3, 4)
     * = 3. The viewport is the whole surface scaled by scale, offset so the source centre x0, y0
     * lands at the target centre.
     */
    fun drawForBox(scene: Scene, sx: Float, sy0: Float, sw: Float, sh: Float, tx: Float, ty0: Float, tw0: Float, th0: Float) {
        val pictureFrames = model.pictureFrames ?: return

        var scale = tw0 / sw
        if (scale > th0 / sh) {
            scale = th0 / sh
        }

        val x0 = sx + sw/2
        val y0 = sy0 + sh/2

        // scissor box clipped to the top of the main frame
        val scy = if (ty0 < pictureFrames.mainY) {
            pictureFrames.mainY
        } else {
            ty0
        }
        val sch0 = if (ty0 < pictureFrames.mainY) {
            th0 - (pictureFrames.mainY - ty0)
        } else {
            th0
        }

        // Also cuts the scissor height at the bottom of the main frame; the horizontal scissor
        // stays tx and tw0, unclipped.
        val sch = if ((scy + sch0) > (pictureFrames.mainY + pictureFrames.mainHeight)) {
            pictureFrames.mainY + pictureFrames.mainHeight - scy
        } else {
            sch0
        }

        val tx0 = tx + ((tw0/2) - (x0*scale))
        val ty = ty0 + ((th0/2) - (y0*scale))
        val tw = width*scale
        val th = height*scale

        drawOnce(scene, tx0, ty, tw, th, tx, scy, tw0, sch,
            sx, sy0, sw, sh, scene.drawGrid!!.charSize, true)
    }

    /**
     * Draws with a zero source rectangle, for full-view passes. The squish argument is not
     * forwarded, since the other overload reads model.screenSquish.
     */
    fun drawOnce(scene: Scene, vx: Float, vy: Float, vw0: Float, vh0: Float, scx: Float, scy: Float, scw: Float, sch: Float, charSize: Float, squish: Float, box: Boolean) {
        drawOnce(scene, vx, vy, vw0, vh0, scx, scy, scw, sch, 0f, 0f, 0f, 0f, charSize, box)
    }

    /**
     * In full mode the whole surface is first covered with the frame's colour boxes, and then the
     * scene viewport and scissor are set. In box mode the depth buffer inside the scissor is
     * cleared and the spyin stencil quad is drawn over the source rectangle. Depth testing then
     * stays on for the scene layers.
     */
    fun drawOnce(scene: Scene, vx: Float, vy: Float, vw: Float, vh: Float, scx: Float, scy: Float, scw: Float, sch: Float, sx: Float, sy: Float, sw: Float, sh: Float, charSize: Float, box: Boolean) {
        val squish = model.screenSquish

        val bgcolor = floatArrayOf(0.9f, 0.65f, 1.0f, 1.0f)
        val grd0color = floatArrayOf(0.0f, 0.8f, 0.0f, 1.0f)
        val grd1colorLow = floatArrayOf(0.0f, 0.4f, 0.0f, 1.0f)

        var grd0 = floatArrayOf(0.6f, 0.9f, 1.0f, 1.0f)
        var grd1 = floatArrayOf(0.3f, 0.9f, 1.0f, 1.0f)

        // Minorize swaps the band gradient for duller blues.
        if (model.score.minorize) {
            grd0 = floatArrayOf(0.58f, 0.73f, 0.86f, 1.0f)
            grd1 = floatArrayOf(0.52f, 0.65f, 0.76f, 1.0f)
        }

        val pictureFrames = model.pictureFrames ?: return
        count++

        if (!box) {
            GLES20.glViewport(0, 0, width, height)
            GLES20.glScissor(0, 0, width, height)
            pictureFrames.setColorBoxes(colorProgram!!, bgcolor)
            colorProgram!!.draw(pictureFrames.xform)
        }

        GLES20.glViewport(vx.roundToInt(), vy.roundToInt(), vw.roundToInt(), vh.roundToInt())
        GLES20.glScissor(scx.roundToInt(), scy.roundToInt(), scw.roundToInt(), sch.roundToInt())

        if (box) {
            GLES20.glClearColor(bgcolor[0], bgcolor[1], bgcolor[2], 1.0f)
            // The depth mask must be on for glClear of the depth buffer to take effect.
            GLES20.glDepthMask(true)
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)
            stencilProgram!!.setTexture(textureNames!![5])
            stencilProgram!!.add(sx, sy, sw, sh, false)
            stencilProgram!!.draw(pictureFrames.xform)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        } else {
            GLES20.glClearColor(bgcolor[0], bgcolor[1], bgcolor[2], 1.0f)
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        }

        // Depth writes are off from here on, so the scene layers only test against depth and never
        // change it.
        GLES20.glDepthMask(false)
        // Without a loaded background texture, only a green gradient over the squished main frame
        // is drawn, and characters and fireworks are skipped for this pass.
        val hasBackground = scene.done && scene.drawGrid != null && scene.drawGrid!!.backg != null && scene.drawGrid!!.backg!!.textureName != -1
        if (!hasBackground) {
            Log.e("render", "Missing background")
            colorProgram!!.addGradBox(0f, 0f, pictureFrames.mainWidth, pictureFrames.mainHeight * squish,
                    grd0color, grd1colorLow)
            colorProgram!!.draw(pictureFrames.xform)
            return
        }

        val drawGrid = scene.drawGrid!!

        val xform = drawGrid.xform


        // Fills the band below the squished scene. With mainHeight 1000 and squish 0.8 it starts
        // at y 800 and is 600 high, three times the 200-unit gap.
        if (squish < 1f) {
            colorProgram!!.addGradBox(0f, pictureFrames.mainHeight * squish,
                    pictureFrames.mainWidth, 3f*(pictureFrames.mainHeight * (1 - squish)),
                    grd0, grd1)
            colorProgram!!.draw(xform)
        }

        if (drawGrid.backg != null) {
            textureProgram!!.setTexture(drawGrid.backg!!.textureName)
            textureProgram!!.add(0f, 0f,
                    pictureFrames.mainWidth,
                    pictureFrames.mainHeight * squish, false, false)
            textureProgram!!.draw(xform, 1f)
        }

        var ownd = this.width
        val mwidth = ((ownd * this.width) / this.height)
        // Lays plaza-top tiles along the band's top edge. With a 200 gap, ydiff is 160; at width
        // 1920, ntops is (1920/160*0.5) = 6. Each tile is 5 units wider than its step, so
        // neighbours overlap. Minorize uses plazatopc at 220/175 of the height.
        if (squish < 1f && scene.background == 1) {
            var ydiff = pictureFrames.mainHeight * (1 - squish) * 0.8f
            var iheight = ydiff
            if (model.score.minorize) {
                textureProgram!!.setTexture(textureNames!![2])
                iheight = 220 * ydiff / 175
            } else {
                textureProgram!!.setTexture(textureNames!![0])
            }
            val ntops = (this.width / ydiff * 0.5).toInt()
            val ewidth = (pictureFrames.mainWidth - 5) / (ntops)
            for (i in 0 until ntops) {
                textureProgram!!.add(i * ewidth, pictureFrames.mainHeight * squish - 1,
                        5 + ewidth, iheight, false, true)
            }
            textureProgram!!.draw(xform, 1f)
        }

        drawDrawGrid(scene, squish, charSize)

        // Draws the spyout texture over the source rectangle last, with depth testing off, so it
        // sits above everything in the box.
        if (box) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            textureProgram!!.setTexture(textureNames!![4])
            textureProgram!!.add(sx, sy, sw, sh, false, false)
            textureProgram!!.draw(pictureFrames.xform, 1f)

        }
    }

    /**
     * Uses one timestamp for all player queries in the pass, so highlights, pitch and pose agree.
     * Highlights are drawn only for players with no pointMasters, and each needs its own draw
     * because the texture changes. An hl of 1 selects index 6, yhighlight.
     */
    fun drawDrawGrid(scene: Scene, squish: Float, charSize: Float) {
        val drawGrid = scene.drawGrid!!
        val xform = drawGrid.xform
        val msec = System.currentTimeMillis()
        val pd = model.score.getPlayers(msec)
        if (pd != null) {
            val size = pd.scale * 2
            if (pd.highlight) {
                for (player in pd.players) {
                    if (player.pointMasters.size == 0) {
                        val hl = player.getHighlight(msec)
                        if (hl != 0) {
                            textureProgram!!.setTexture(
                                textureNames!![hl + 5]
                            )
                            val pos = player.pointpos
                            textureProgram!!.add(
                                pos.x - size / 2,
                                pos.y - size / 3,
                                size,
                                size,
                                false,
                                true
                            )
                            textureProgram!!.draw(xform, 1f)
                        }
                    }
                }
            }

            for (player in pd.players) {
                if (player.part.silent)
                    continue
                val ani = player.ani
                ani.setTransform(drawGrid, player.getDisplayPitch(msec), player.size, player.position)
                // Maps point mode to renderChar's sparkleMode: pointed players get 1 (aniwall
                // texture), others -1 (greyout). With point mode off it is 0.
                val pointMode = if (model.pointMode) {
                    if (player.isPointed()) {
                        1
                    } else {
                        -1
                    }
                } else {
                    0
                }
                renderChar(ani, ani.isFlipped(), pointMode)
            }
        }

        // Fireworks run only when the scene is squished, drawn with the plazatop texture id and
        // the grid transform.
        if (squish < 1f && model.currentFireworks != null) {
            fwProgram!!.setTexture(textureNames!![0])
            val fwRunners = model.currentFireworks!!
            fwRunners.runStep(model, fwProgram!!, xform)
        }
    }

    companion object {
        private const val TAG = "GLRenderer"
        /**
         * Order matters: every textureNames index used in this class refers to a position in this
         * array.
         */
        val textureResources = intArrayOf(
            R.drawable.plazatop,
            R.drawable.blank32,
            R.drawable.plazatopc,
            R.drawable.highlight,
            R.drawable.spyout,
            R.drawable.spyin,
            R.drawable.yhighlight,
            R.drawable.bhighlight,
            R.drawable.rhighlight,
            R.drawable.ghighlight,
            R.drawable.greyout,
            R.drawable.allwhite,
            R.drawable.allblack
        )
        var textureBitmaps: Array<Bitmap>? = null

        /**
         * Must run before any surface is created. Bitmaps decode without premultiplied alpha,
         * except on the Build.MODEL values checked here, which use premultiplied decoding.
         */
        fun initBitmaps(context: Context) {
            val opts = BitmapFactory.Options()
            val model = Build.MODEL
            opts.inPremultiplied = false
            if (model == "AFTMM" || model?.contains("AFTII") == true) {
                Log.e(TAG, "Build Model = $model")
                opts.inPremultiplied = true
            }
            val bl = mutableListOf<Bitmap>()
            for (resid in textureResources) {
                bl.add(BitmapFactory.decodeResource(context.resources, resid, opts))
            }
            textureBitmaps = bl.toTypedArray()
        }
    }
}
