/*
 * Builds the on-screen band of animated players for the current score and finds which player lies
 * at, or next to, a screen point. The constructor saves alt and count on the model and sets a
 * pixel scale from the view size. It then picks the portrait or landscape layout tables, adds a
 * drum kit if the score has one, and adds either a full ensemble (pop zero) or a reduced ten-seat
 * band. Every seat goes through addOne, which skips parts missing from the score, swaps in the
 * alternative band's spec, converts layout units to pixels and appends a Player. getTouchPlayer
 * and getNearPlayer later scan that list for the closest eligible player.
 */
package com.elrinia.trombone

import android.util.Log
import kotlin.math.sqrt

/**
 * width and height are the view size that scale is fitted to; alt picks a replacement band; a
 * count of 1 turns on highlight, and any non-zero count selects the reduced layout and moves the
 * drum in the landscape table.
 */
class Players(
        val model: GeoViewModel, val width: Float,
        var height: Float, var alt: String?,
        var count: Int
) {
    val TAG = "Players"

    /**
     * Players in the order addOne created them; getFirstPoint and getSidePoint fall back to index
     * 0, which throws if no part of the score matched.
     */
    val players = ArrayList<Player>()
    /**
     * Pixels per layout unit; init always overwrites the 200 default before the first addOne reads
     * it.
     */
    var scale = 200f
    /**
     * Extra vertical factor applied to y in addOne; it is only raised above 1 in portrait, when
     * the height allows a larger scale than the width.
     */
    var stretchy = 1f
    val score: Score
    var highlight: Boolean = false
    @JvmField
    var firstPoint: Player? = null
    @JvmField
    var leftPoint: Player? = null
    @JvmField
    var rightPoint: Player? = null

    init {
        model.playerAlt = alt
        model.playerCount = count

        highlight = count == 1
        // dog and car force a non-zero pop, so they always get the reduced ten-seat layout even
        // when count is 0.
        val pop = if (alt == "dog" || alt == "car") 10 else count

        // Replacement characters per instrument group when an alternative band is chosen
        val specs: Array<PlayerSpec?> = when (alt) {
            "trumpet" -> arrayOf<PlayerSpec?>(trumpspec, trumpspec, trumpspec, trumpspec, trumpspec, trumpspec)
            "car" -> arrayOf<PlayerSpec?>(lcarspec, lcarspec, bcarspec, bcarspec, bcarspec, bcarspec)
            "dog" -> arrayOf<PlayerSpec?>(ldogspec, ldogspec, bdogspec, bdogspec, bdogspec, bdogspec)
            "sax" -> arrayOf<PlayerSpec?>(asaxspec, asaxrspec, tsaxspec, tsaxrspec, bsaxspec, bsaxrspec)
            "horn" -> arrayOf<PlayerSpec?>(hornspec, hornspec, hornspec, hornspec, hornspec, hornspec)
            "oboe" -> arrayOf<PlayerSpec?>(oboespec, oboerspec, bassoonspec, bassoonrspec, bassoonspec, bassoonrspec)
            "tuba" -> arrayOf<PlayerSpec?>(euphspec, euphrspec, tubaspec, tubarspec, tubaspec, tubarspec)
            "flute" -> arrayOf<PlayerSpec?>(birdspec, birdspec, flutespec, flutespec, flutespec, flutespec)
            "clarinet" -> arrayOf<PlayerSpec?>(clarspec, clarrspec, bclarspec, bclarrspec, bclarspec, bclarrspec)
            "trombone" -> arrayOf<PlayerSpec?>(tromspec, tromrspec, tromspec, tromrspec, tromspec, tromrspec)
            else -> arrayOfNulls(6)
        }
        // Slot use below: 0 for piccolo, flutes, alto saxes and trumpets; 1 for oboes and
        // clarinets; 2 for trombones and tenor sax; 3 for horns; 4 for tuba, euph and baritone
        // sax; 5 for bassoons and bass clarinet. A null slot keeps the seat's own spec.
        val spec0 = specs[0]
        val spec1 = specs[1]
        val spec2 = specs[2]
        val spec3 = specs[3]
        val spec4 = specs[4]
        val spec5 = specs[5]

        // Portrait: reserve maxtop*density at the top, then fit 750 units across and 1000 down.
        // Example: 1080x2000 with 200px reserved gives ht 1800, scale 288, scale2 360, so scale
        // stays 288 and stretchy becomes 1.25.
        if (width < height) {
            val ht = (height - model.maxtop * model.density)
            scale = 200f * width / 750f
            val scale2 = 200f * ht / 1000f
            if (scale2 < scale)
                scale = scale2
            else
                stretchy = scale2 / scale
        } else {
            // Landscape fits a 1280x720 frame and never changes stretchy. Example: 2400x1080 gives
            // 375 versus 300, so scale becomes 300.
            scale = 200f * width / 1280f
            val scale2 = 200f * height / 720f
            if (scale2 < scale)
                scale = scale2
        }
        // Must be set before the first addOne below, which looks parts up in this score.
        score = model.music.score

        val ybelow = 0.1f
        // Portrait tables, indexed by group: 0 tuba, 1 drum, 2 trumpets, 3 clarinets, 4 flutes, 5
        // piccolo, 6 trombones, 7 horns, 8 saxes, 9 oboes and bassoons. vert says whether x is
        // measured from the centre, bottom gives y, and x3/y3 hold the row offsets for the second
        // to fourth seats.
        var vert = arrayOf(true, true, true, true, true, true, true, true, true, true)
        var xpos = arrayOf(-1.5f, 0.0f, -1.45f, 1.45f, -0.4f, 0.55f, -0.4f, 1.5f, -1.5f, 1.5f)
        var bottom = arrayOf(2.7f, 3.6f, ybelow, ybelow, ybelow, 0.15f, 0.9f, 2.8f, 1.8f, 1.8f)
        var x3 = arrayOf(0.325f, 0.65f, 1.0f)
        var y3 = arrayOf(0.2f, 0.35f, 0.4f)
        // Landscape versions of the same tables; every vert entry is true in both sets, so
        // full-layout seats are always placed from the horizontal centre.
        val bottomvert = arrayOf(true, true, true, true, true, true, true, true, true, true)
        val bottomx = arrayOf(-1.75f, 0.0f, -2.75f, 2.75f, -0.4f, 0.6f, -0.4f, 1.75f, -1.7f, 1.7f)
        val bottomy = arrayOf(1.4f, 1.8f, 0.0f, 0.0f, 0.0f, 0.05f, 0.8f, 1.4f, 0.0f, 0.0f)
        val by3 = arrayOf(0.1f, 0.25f, 0.4f)
        val br3 = arrayOf(0.3f, 0.5f, 0.75f)
        // Only the landscape table is changed, so in portrait the drum stays at x 0.0 whatever
        // count is.
        if (count != 0) bottomx[1] = 0.3f
        // A square view also takes the landscape tables, matching the scale branch above.
        if (height <= width) {
            vert = bottomvert
            y3 = br3
            xpos = bottomx
            bottom = bottomy
            x3 = by3
        }
        // s2, r2 and r3 are the x steps for the second, third and fourth seat in a row, and s3, dy
        // and dy2 the matching y steps. Example, landscape horns: horn1 sits at 1.75-0.4 = 1.35
        // across and 1.4+0.75 = 2.15 up, which is 1365px and 645px at width 1920 and scale 300.
        val s2 = x3[0]
        val r2 = x3[1]
        val r3 = x3[2]
        val s3 = y3[0]
        val dy = y3[1]
        val dy2 = y3[2]
        var stretch: Float
        // Seats are drawn 1.3 times larger in the reduced layout, which has fewer players.
        if (pop == 0) {
            stretch = 1.0f
        } else {
            stretch = 1.3f
        }

        val cplayx = xpos[1]
        val cplayy = bottom[1]

        val simple = vert[1]
        val drumsize = stretch * 1.25f

        val drumplay = (octospec)
        // addOne returns null when the score has no cym part, and then the whole kit is skipped.
        // Inside the block the other parts are required: each !! throws if bdrum, snarel or snarer
        // is absent.
        var drum = addOne("octopus_7", "cym", drumplay, null, true, drumsize, cplayx, cplayy, simple)
        if (drum != null) {
            val cym3 = addOne("octopus_5", "cym", drumplay, null, true, drumsize, cplayx, cplayy, simple, 0.5f, 0.6f)!!
            // getTouchPlayer skips any player with a point master. After these links only cym3,
            // bdrum2 and snarel can be picked, and they are the three pieces given explicit
            // pointer offsets.
            drum.addPointMaster(cym3)
            val cym2 = addOne("octopus_4", "cym", drumplay, null, true, drumsize, cplayx, cplayy, simple)!!
            cym2.addPointMaster(cym3)
            val bdrum2 = addOne("octopus_6", "bdrum", drumplay, null, true, drumsize, cplayx, cplayy, simple, -0.5f, 0.6f)!!
            drum.addPointMaster(bdrum2)
            val bdrum = addOne("octopus_3", "bdrum", drumplay, null, true, drumsize, cplayx, cplayy, simple)!!
            bdrum.addPointMaster(bdrum2)
            // The snare pieces get inline specs with stick sprites instead of octospec; their
            // cname is still drum, so addOne would not replace them.
            val snarel = addOne("octopus_2", "snarel", PlayerSpec("drum", """
            B: snare A root; M: stick A lstick; A: #name1;
            1: anchor A root, A down 0 1, B stand 0 0.40, M stand -5 0.35;
            1: anchor A root, A low 0 1, B stand 0 0.40, M stand -10 0.35;
            1: anchor A root, A mid 0 1, B stand 0 0.40, M stand -10 0.35;
            1: anchor A root, A high 0 1, B stand 0 0.40, M stand -10 0.35;
            """), null, true, drumsize, cplayx, cplayy, simple, 0f, 0.3f)!!
            // Makes the left snare the starting point returned by getFirstPoint.
            firstPoint = snarel
            drum.addPointMaster(snarel)
            val snarer = addOne("octopus_1", "snarer", PlayerSpec("drum", """
            N: stick A rstick; A: #name1;
            1: anchor A root, A down 0 1, N stand 185 0.35;
            1: anchor A root, A low 0 1, N stand 190 0.35;
            1: anchor A root, A mid 0 1, N stand 190 0.35;
            1: anchor A root, A high 0 1, N stand 190 0.35;
            1: anchor A root, A slow 0 1, N stand 190 0.35;
            1: anchor A root, A shigh 0 1, N stand 190 0.35;
            """), null, true, drumsize, cplayx, cplayy, simple)!!
            snarer.addPointMaster(snarel)
        }

        // Full layout: each group is placed relative to its table entry, extending a row with the
        // x3/y3 steps or, for trumpets and clarinets, stacking in a column.
        if (pop == 0) {
            val tubax = xpos[0]
            val tubay = bottom[0]
            val tubacentered = vert[0]

            addOne("raccoon-6", "tuba2", tubaspec, spec4, false, stretch,
                    tubax + r2, tubay + dy, tubacentered, 0f, 0.6f)
            addOne("raccoon", "tuba1", tubaspec, spec4, false, stretch,
                    tubax + s2, tubay + s3, tubacentered, 0f, 0.6f)
            // The euph seat sits at the group's base point and becomes the target of
            // getSidePoint(true).
            leftPoint = addOne("raccoon-5", "euph", euphspec, spec4, false, stretch,
                    tubax, tubay, tubacentered, 0f, 0.6f)

            val sx = xpos[7]
            val sy = bottom[7]

            val hm2 = vert[7]

            // Horns step leftwards (sx minus the offsets) from the right-hand base point; the
            // outermost one is the getSidePoint(false) target.
            rightPoint = addOne("cat2-5", "horn1", hornspec, spec3, true, stretch,
                    sx - r3, sy + dy2, hm2, 0.0f, 0.5f)
            addOne("cat2-4", "horn2", hornspec, spec3, true, stretch,
                    sx - r2, sy + dy, hm2, 0.0f, 0.5f)
            addOne("cat2-3", "horn3", hornspec, spec3, true, stretch,
                    sx - s2, sy + s3, hm2, 0.0f, 0.5f)
            addOne("cat2-2", "horn4", hornspec, spec3, true, stretch,
                    sx, sy, hm2, 0.0f, 0.5f)

            val sx2 = xpos[9]
            val sy2 = bottom[9]

            val hm3 = vert[9]

            // Same leftward row pattern as the horns; the two bassoon seats take slot 5 and the
            // two oboe seats take slot 1.
            addOne("elephant", "bassoon2", bassoonspec, spec5, true, stretch,
                    sx2 - r3, sy2 + dy2, hm3, -0.05f, 0.6f)
            addOne("elephant-4", "bassoon1", bassoonspec, spec5, true, stretch,
                    sx2 - r2, sy2 + dy, hm3, -0.05f, 0.6f)
            addOne("elephant-7", "oboe2", oboespec, spec1, true, stretch,
                    sx2 - s2, sy2 + s3, hm3, -0.05f, 0.6f)
            addOne("elephant-5", "oboe1", oboespec, spec1, true, stretch,
                    sx2, sy2, hm3, -0.05f, 0.6f)

            val piccx = xpos[5]
            val piccy = bottom[5]

            val picccentered = vert[5]

            addOne("bird", "picc", birdspec, spec0, false, stretch,
                    piccx, piccy, picccentered, -0.05f, 0.4f)

            val sx5 = xpos[4]
            val sy5 = bottom[4]

            val hm5 = vert[4]
            // The second flute sits half a unit right of the group's base point, and that seat is
            // the one named flute1.
            val twoflutex = 0.5f

            val sx5b = sx5 + twoflutex

            addOne("cat-6", "flute1", flutespec, spec0, false, stretch,
                    sx5b, sy5, hm5, 0.0f, 0.4f)
            addOne("cat", "flute2", flutespec, spec0, false, stretch,
                    sx5, sy5, hm5, 0.0f, 0.4f)

            val sx6 = xpos[6]
            val sy6 = bottom[6]

            val hm6 = vert[6]
            val twotromex = .8f
            // trombones sit a little lower when replaced by another band
            val twotromedy = if (spec0 == null) 0.0f else ybelow
            val twotromey = .2f

            // Trombones are spaced 0.4 units apart: trom1 at sx6, trom2 at +0.4 and basstrom at
            // +0.8, with a pointer x offset of -0.2.
            val sx6b = sx6 + twotromex
            val sy6b = sy6 + twotromedy

            val sx6m = sx6 + 0.4f

            addOne("giraffe-5", "basstrom", tromspec, spec2, false, stretch,
                    sx6b, sy6b, hm6, -twotromey, 0.5f)
            addOne("giraffe-4", "trom2", tromspec, spec2, false, stretch,
                    sx6m, sy6b, hm6, -twotromey, 0.5f)
            addOne("giraffe-1", "trom1", tromspec, spec2, false, stretch,
                    sx6, sy6b, hm6, -twotromey, 0.5f)

            val sx8 = xpos[8]
            val sy8 = bottom[8]

            val hm8 = vert[8]
            val saxy = -0.0f

            // Saxes grow rightwards (plus the offsets) from a base point on the left. Tenor sax
            // takes slot 2, not slot 0 like the altos.
            addOne("raccoon-1", "bsax", bsaxspec, spec4, false, stretch,
                    sx8 + r3, sy8 + dy2, hm8, saxy, 0.6f)
            addOne("raccoon-2", "tsax", tsaxspec, spec2, false, stretch,
                    sx8 + r2, sy8 + dy, hm8, saxy, 0.6f)
            addOne("raccoon-3", "asax2", asaxspec, spec0, false, stretch,
                    sx8 + s2, sy8 + s3, hm8, saxy, 0.6f)
            addOne("raccoon-4", "asax1", asaxspec, spec0, false, stretch,
                    sx8, sy8, hm8, saxy, 0.6f)

            val sx2a = xpos[2]
            val sy2a = bottom[2]

            val hm2a = vert[2]
            // Trumpets share one x and climb in 0.25 steps from yt to yt4, ignoring the x3/y3
            // tables.
            val twotrumpy = 0.15f
            val yt = 0.00f
            val yt2 = 0.25f
            val yt3 = 0.5f
            val yt4 = 0.75f

            addOne("dog-6", "cor3", trumpspec, spec0, false, stretch,
                    sx2a, sy2a + yt4, hm2a, -twotrumpy, 0.6f)

            addOne("dog-7", "cor2", trumpspec, spec0, false, stretch,
                    sx2a, sy2a + yt3, hm2a, -twotrumpy, 0.6f)

            addOne("dog-4", "cor1", trumpspec, spec0, false, stretch,
                    sx2a, sy2a + yt2, hm2a, -twotrumpy, 0.6f)

            addOne("dog-2", "scor", trumpspec, spec0, false, stretch,
                    sx2a, sy2a + yt, hm2a, -twotrumpy, 0.6f)

            val sx3 = xpos[3]
            val sy3 = bottom[3]

            val hm3b = vert[3]
            val twoclary = 0.1f

            // Clarinets use the same 0.25 vertical steps at the right-hand base point; the bass
            // clarinet is the top seat and takes slot 5.
            addOne("dog-0", "bassclar", bclarspec, spec5, true, stretch,
                    sx3, sy3 + yt4, hm3b, -twoclary, 0.6f)

            addOne("dog-5", "clar3", clarspec, spec1, true, stretch,
                    sx3, sy3 + yt3, hm3b, -twoclary, 0.6f)

            addOne("dog-3", "clar2", clarspec, spec1, true, stretch,
                    sx3, sy3 + yt2, hm3b, -twoclary, 0.6f)

            addOne("dog-1", "clar1", clarspec, spec1, true, stretch,
                    sx3, sy3 + yt, hm3b, -twoclary, 0.6f)

        } else {
            // Reduced layout: one seat per group at fixed centred coordinates with zero pointer
            // offset. leftPoint and rightPoint are not set here, so getSidePoint always falls back
            // to players[0].
            if (width > height) {
                addOne("raccoon", "tuba1", tubaspec, spec4, false, stretch, -2.2f, 2.4f, true)
                addOne("cat2-5", "horn1", hornspec, spec3, true, stretch, 2.3f, 2.4f, true)
                addOne("giraffe-1", "trom1", tromspec, spec2, false, stretch, -0.5f, 1.2f, true)
                addOne("dog-3", "cor1", trumpspec, spec0, false, stretch, -1.7f, 1.2f, true)
                addOne("elephant-4", "bassoon1", bassoonspec, spec5, true, stretch, 1.7f, 1.2f, true)
                addOne("elephant-5", "oboe1", oboespec, spec1, false, stretch, -1.2f, 0.0f, true)
                addOne("dog-2", "scor", trumpspec, spec0, false, stretch, -2.5f, 0.0f, true)
                addOne("cat-6", "flute1", flutespec, spec0, true, stretch, 0.3f, 0.0f, true)
                addOne("bird", "picc", birdspec, spec0, true, stretch, 1.3f, 0.0f, true)
                addOne("dog-1", "clar1", clarspec, spec1, true, stretch, 2.5f, 0.0f, true)
            } else {
                addOne("cat2-5", "horn1", hornspec, spec3, true, stretch, 1.3f, 3.4f, true)
                addOne("raccoon", "tuba1", tubaspec, spec4, false, stretch, -1.2f, 3.2f, true)
                addOne("elephant-4", "bassoon1", bassoonspec, spec5, true, stretch, 0.9f, 2.4f, true)
                addOne("dog-3", "cor1", trumpspec, spec0, false, stretch, -0.5f, 2.4f, true)
                addOne("dog-2", "scor", trumpspec, spec0, false, stretch, -1.2f, 1.2f, true)
                addOne("giraffe-1", "trom1", tromspec, spec2, false, stretch, 0.0f, 1.2f, true)
                addOne("dog-1", "clar1", clarspec, spec1, true, stretch, 1.5f, 1.2f, true)
                addOne("elephant-5", "oboe1", oboespec, spec1, false, stretch, -1.2f, 0.1f, true)
                addOne("cat-6", "flute1", flutespec, spec0, true, stretch, 0.3f, 0.1f, true)
                addOne("bird", "picc", birdspec, spec0, true, stretch, 1.3f, 0.1f, true)
            }
        }

    }

    /**
     * Returns the left snare when the kit exists, else the first seat added; throws if players is
     * empty.
     */
    fun getFirstPoint(): Player {
        return firstPoint ?: players[0]
    }

    /**
     * Returns the remembered side seat for the requested side, or players[0] when that seat is
     * null.
     */
    fun getSidePoint(left: Boolean): Player {
        if (left) {
            leftPoint?.let {
                return it
            }
        }
        if (!left) {
            rightPoint?.let {
                return it
            }
        }
        return players[0]
    }

    /**
     * Short form with the pointer offset set to zero; returns null when the part is absent.
     */
    fun addOne(
            charname: String,
            partname: String,
            spec: PlayerSpec,
            altspec: PlayerSpec?,
            flip: Boolean,
            size: Float,
            xoff: Float,
            yoff: Float,
            centered: Boolean
    ): Player? {
        return addOne(charname, partname, spec, altspec, flip, size, xoff, yoff, centered, 0.0f, 0.0f)
    }

    /**
     * Returns null and adds nothing when the score has no part named partname. Otherwise it
     * creates one Player, appends it to players and returns it. Centred seats are offset from
     * width/2. Uncentred seats with positive xoff are measured from the left edge, and the rest
     * from the right edge: xoff -1.5 at scale 300 and width 1920 gives 1470px.
     */
    fun addOne(
            charname: String,
            partname: String,
            spec: PlayerSpec,
            altspec: PlayerSpec?,
            flip: Boolean,
            size: Float,
            xoff: Float,
            yoff: Float,
            centered: Boolean,
            pointx: Float,
            pointy: Float
    ): Player? {
        var fullcharname = charname
        var spec2 = spec
        var sz = size
        val part = score.getPart(partname)
        val x: Float
        val y: Float
        if (part == null) {
            return null
        }
        x = if (centered) {
            width / 2 + scale * xoff
        } else {
            if (xoff > 0) scale * xoff else width + scale * xoff
        }
        y = scale * yoff

        // Alternative specs never replace a drum spec. The replacement keeps the suffix from the
        // first dash of the original name: "raccoon-6" under trumpspec (cname dog) becomes
        // "dog-6", and "raccoon" becomes "dog". A giraffe replacement is drawn at 0.9 of the size.
        altspec?.let { alt ->
            if (spec2.cname != "drum") {
                val charname2 = alt.cname
                fullcharname = charname2
                sz = if (charname2 == "giraffe") {
                    0.9f * sz
                } else {
                    sz
                }
                val p2 = charname.indexOf("-")
                if (p2 != -1) {
                    val suffix = charname.substring(p2)
                    fullcharname = charname2 + suffix
                }
                spec2 = alt
            }
        }

        // The final spec's cname overrides flip: cat seats always bend and cat2 seats never do, so
        // the full-layout flutes bend even though flip is false.
        var bend = flip
        if (spec2.cname == "cat") {
            bend = true
        }
        if (spec2.cname == "cat2") {
            bend = false
        }
        // Size and position are turned into pixels here and y is multiplied by stretchy, but
        // pointx and pointy are passed through unscaled.
        val newchar = Character(model, null, fullcharname)
        newchar.let {
            val player = Player(model, part, it, spec2, bend)
                    .setPosition(sz * scale, FloatCoord(x, y * stretchy))
                    .setPointpos(pointx, pointy).also(players::add)
            return player
        }
    }

    /**
     * Plain touch lookup: nothing is excluded, there is no direction filter, and because me is
     * null the 0.75*scale distance cap applies.
     */
    fun getTouchPlayer(x: Float, y: Float): Player? {
        return getTouchPlayer(null, x, y, false, false, false, false)
    }

    /**
     * Directional neighbour search from me's point; the distance cap is not applied because me is
     * non-null. Throws if pictureFrames is null.
     */
    fun getNearPlayer(
            me: Player,
            left: Boolean,
            right: Boolean,
            up: Boolean,
            down: Boolean
    ): Player? {
        // The origin is shifted by the main frame offset, as the candidates are.
        val pp = me.pointpos.plus(model.pictureFrames!!.mainX, model.pictureFrames!!.mainY)
        return getTouchPlayer(
                me, pp.x, pp.y,
                left, right, up, down
        )
    }

    /**
     * Scans every player except me and any player with point masters, and keeps the nearest one by
     * straight-line distance. Strict < means the first of equally near candidates wins. bestp ==
     * null accepts the first candidate whatever the 100000 start value.
     */
    private fun getTouchPlayer(
            me: Player?,
            x: Float,
            y: Float,
            pleft: Boolean, pright: Boolean,
            pup: Boolean, pdown: Boolean
    ): Player? {
        val pf = model.pictureFrames
        val mfx = pf!!.mainX
        val mfy = pf.mainY
        var bestdist = 100000.0f
        var bestp: Player? = null
        for (p in players) {
            if (p == me) {
                continue
            }
            if (p.pointMasters.size != 0) {
                continue
            }
            // Candidates are measured at pointpos shifted by the main frame offset. For a touch,
            // x and y are compared against that shifted point.
            val pp = p.pointpos.plus(mfx, mfy)
            val px = pp.x
            val py = pp.y
            val xdiff = px - x
            val ydiff = py - y
            // Keeps only candidates to the left inside a 0.6 slope cone, |ydiff| <= -0.6*xdiff.
            // Example: xdiff -100 passes ydiff 50 but rejects ydiff 70.
            if (pleft) {
                if (ydiff < xdiff * 0.6) {
                    continue
                }
                if (-ydiff < xdiff * 0.6) {
                    continue
                }
            }
            // Mirror of the left test: keeps |ydiff| <= 0.6*xdiff, so only candidates with larger
            // x.
            if (pright) {
                if (ydiff > xdiff * 0.6) {
                    continue
                }
                if (-ydiff > xdiff * 0.6) {
                    continue
                }
            }
            // Keeps |xdiff| <= 1.8*ydiff, so only candidates whose y is not smaller, inside a
            // wider cone; flags can be combined, and every set flag must pass.
            if (pup) {
                if (xdiff > ydiff * 1.8) {
                    continue
                }
                if (-xdiff > ydiff * 1.8) {
                    continue
                }
            }
            // Keeps |xdiff| <= -1.8*ydiff, so only candidates whose y is not larger.
            if (pdown) {
                if (xdiff < ydiff * 1.8) {
                    continue
                }
                if (-xdiff < ydiff * 1.8) {
                    continue
                }
            }
            val dist = sqrt((xdiff * xdiff + ydiff * ydiff).toDouble()).toFloat()
            if (bestp == null || dist < bestdist) {
                bestp = p
                bestdist = dist
            }
        }
        when {
            me != null -> Unit
            // Only touches are capped: with scale 300, a nearest seat more than 225px away yields
            // null.
            bestdist > scale * 0.75f -> bestp = null
        }
        when (bestp) {
            // Both outcomes are logged at error level.
            null -> Log.e(TAG, "No player")
            else -> Log.e(TAG, "Player ${bestp.part.name}")
        }
        return bestp
    }

    /**
     * Each spec's first argument is the cname that addOne compares for drum, cat, cat2 and giraffe
     * and copies into replacement character names.
     */
    companion object {

        val oboespec = PlayerSpec("elephant", """
                A: #name1; M: oboe A mouth; +: A hand;
                1: anchor A shift, A eoboe1 0 1, M stand -115 0.6;
                12: anchor A shift, A eoboe2 0 1, M stand -110 0.6;
                """)

        val bassoonspec: PlayerSpec = PlayerSpec("elephant", """
                A: #name1; M: bassoon A mouth; +: A hand;
                1: anchor A shift, A eoboe1 0 1, M stand -45 1.0;
                12: anchor A shift, A eoboe2 0 1, M stand -40 1.0;
                """)

        /**
         * The "r" specs appear only in the alternative table above, where bands like oboe, sax,
         * clarinet and tuba alternate them with the plain spec from seat to seat.
         */
        val oboerspec: PlayerSpec = PlayerSpec("elephant", """
                A: #name1; M: oboe A mouth; +: A hand;
                1: anchor A shift, A reoboe1 0 1, M stand -115 0.6;
                12: anchor A shift, A reoboe2 0 1, M stand -110 0.6;
                """)

        val bassoonrspec: PlayerSpec = PlayerSpec("elephant", """
                A: #name1; M: bassoon A mouth; +: A hand;
                1: anchor A shift, A reoboe1 0 1, M stand -45 1.0;
                12: anchor A shift, A reoboe2 0 1, M stand -40 1.0;
                """)
        val clarspec: PlayerSpec = PlayerSpec("dog", """
            A: #name1; M: clarinet A mouth; +: A hand;
            1: anchor A bfoot, A dclar1 0 0.9, M stand -130 0.65;
            12: anchor A bfoot, A dclar2 0 0.9, M stand -120 0.65;
            """)
        val bclarspec: PlayerSpec = PlayerSpec("dog", """
            A: #name1; M: bclarinet A mouth; +: A hand;
            1: anchor A bfoot, A dbclar1 0 0.9, M stand -50 0.8;
            12: anchor A bfoot, A dbclar2 0 0.9, M stand -45 0.8;
            """)
        val clarrspec = PlayerSpec("dog", """
            A: #name1; M: clarinet A mouth; +: A hand;
            1: anchor A bfoot, A rdclar1 0 0.9, M stand -130 0.65;
            12: anchor A bfoot, A rdclar2 0 0.9, M stand -120 0.65;
            """)
        val bclarrspec: PlayerSpec = PlayerSpec("dog", """
            A: #name1; M: bclarinet A mouth; +: A hand;
            1: anchor A bfoot, A rdbclar1 0 0.9, M stand -50 0.8;
            12: anchor A bfoot, A rdbclar2 0 0.9, M stand -45 0.8;
            """)
        val trumpspec = PlayerSpec("dog", """
            A: #name1; M: trumpet A mouth; +: A hand;
            1: anchor A shift, A dplay1 0 0.9, M stand -60 0.75;
            12: anchor A shift, A dplay2 0 0.9, M stand -60 0.75;
            """)
        val tubaspec: PlayerSpec = PlayerSpec("raccoon", """
            A: #name1; M: tuba A mouth; +: A head;
            1: anchor A foot, A rplay1 0 1.05, M stand -30 0.70;
            12: anchor A foot, A rplay2 0 1.05, M stand -30 0.70;
            """)
        /**
         * Same as tubaspec except the instrument's last figure, 0.55 instead of 0.70; used for the
         * euph seat.
         */
        val euphspec: PlayerSpec = PlayerSpec("raccoon", """
            A: #name1; M: tuba A mouth; +: A head;
            1: anchor A foot, A rplay1 0 1.05, M stand -30 0.55;
            12: anchor A foot, A rplay2 0 1.05, M stand -30 0.55;
            """)
        val tubarspec: PlayerSpec = PlayerSpec("raccoon", """
            M: rtuba A mouth; A: #name1; N: rtuba_1 A mouth; +: A hand;
            1: anchor A foot, A rrplay1 0 1.05, M stand -30 0.70, N stand -30 0.70;
            12: anchor A foot, A rrplay2 0 1.05, M stand -30 0.70, N stand -30 0.70;
            """)
        val euphrspec: PlayerSpec = PlayerSpec("raccoon", """
            M: rtuba A mouth; A: #name1; N: rtuba_1 A mouth; +: A hand;
            1: anchor A foot, A rrplay1 0 1.05, M stand -30 0.55, N stand -30 0.55;
            12: anchor A foot, A rrplay2 0 1.05, M stand -30 0.55, N stand -30 0.55;
            """)
        val bsaxspec: PlayerSpec = PlayerSpec("raccoon", """
            A: #name1; M: bsax A mouth; +: A hand;
            1: anchor A foot, A bsplay1 0 1.05, M stand -35 0.65;
            12: anchor A foot, A bsplay2 0 1.05, M stand -35 0.65;
            """)
        val bsaxrspec: PlayerSpec = PlayerSpec("raccoon", """
            M: bsax A mouth; A: #name1;
            1: anchor A foot, M stand -35 0.65, A rbsplay1 0 1.05;
            12: anchor A foot, M stand -35 0.65, A rbsplay2 0 1.05;
            """)
        val tsaxspec: PlayerSpec = PlayerSpec("raccoon", """
            A: #name1; M: tsax A mouth; +: A hand;
            1: anchor A foot, A bsplay1 0 1.05, M stand -35 0.63;
            12: anchor A foot, A bsplay2 0 1.05, M stand -35 0.63;
            """)
        val tsaxrspec: PlayerSpec = PlayerSpec("raccoon", """
            M: tsax A mouth; A: #name1;
            1: anchor A foot, M stand -35 0.63, A rbsplay1 0 1.05;
            12: anchor A foot, M stand -35 0.63, A rbsplay2 0 1.05;
            """)
        val asaxspec: PlayerSpec = PlayerSpec("raccoon", """
            A: #name1; M: asax A mouth; +: A hand;
            1: anchor A foot, A bsplay1 0 1.05, M stand -30 0.55;
            12: anchor A foot, A bsplay2 0 1.05, M stand -30 0.55;
            """)
        val asaxrspec: PlayerSpec = PlayerSpec("raccoon", """
            M: asax A mouth; A: #name1;
            1: anchor A foot, M stand -35 0.55, A rbsplay1 0 1.05;
            12: anchor A foot, M stand -35 0.55, A rbsplay2 0 1.05;
            """)
        /**
         * cname cat, so every seat using this spec bends.
         */
        val flutespec: PlayerSpec = PlayerSpec("cat", """
            A: #name1; M: flute A mouth; +: A hand;
            1: anchor A shift, A cplay2 0 0.85, M stand 0 0.65;
            12: anchor A shift, A cplay1 0 0.85, M stand 0 0.65;
            """)
        /**
         * Used for the piccolo and for slots 0 and 1 of the flute band.
         */
        val birdspec: PlayerSpec = PlayerSpec("bird", """
            A: #name1;
            1: anchor A foot, A bplay1 0 0.8;
            4: anchor A foot, A bplay2 0 0.8;
            8: anchor A foot, A bplay3 0 0.8;
            """)
        /**
         * cname giraffe, so as a replacement it is drawn at 0.9 size.
         */
        val tromspec: PlayerSpec = PlayerSpec("giraffe", """
            A: #name1; M: trombonens_0 A mouth; N: tslide M anchor; P: trombonens_1 M root; +: A neck; +: P root;
            1: anchor A bfoot, A gplay1 0 0.9, M stand -80 1, N stand 0 1, P stand 0 1;
            6: anchor A bfoot, A gplay2 0 0.9, M stand -88 1, N stand 0 1, P stand 0 1;
            """)
        val tromrspec: PlayerSpec = PlayerSpec("giraffe", """
            A: #name1; M: trombonens_0 A mouth; N: tslide M anchor; P: trombonens_2 M root; +: A hand;
            1: anchor A bfoot, A gplay1 0 0.9, M stand -80 1, N stand 0 1, P stand 0 1;
            6: anchor A bfoot, A gplay2rev 0 0.9, M stand -88 1, N stand 0 1, P stand 0 1;
            """)
        /**
         * cname cat2, so these seats never bend whatever flip is passed.
         */
        val hornspec: PlayerSpec = PlayerSpec("cat2", """
            A: #name1; M: horn A mouth; +: A hand;
            1: anchor A shift, A c2play2 0 1.0, M stand 0 0.5;
            12: anchor A shift, A c2play1 0 1.0, M stand 0 0.5;
            """)
        /**
         * The dog and car specs are used only by those two bands, which the constructor always
         * puts in the reduced layout.
         */
        val ldogspec: PlayerSpec = PlayerSpec("dog", """
            A: #name1;
            1: anchor A shift, A dogup 0 0.7;
            2: anchor A shift, A dogdown 0 0.7;
            """)
        val bdogspec: PlayerSpec = PlayerSpec("dog", """
            A: #name1;
            1: anchor A shift, A dogup 0 1.1;
            2: anchor A shift, A dogdown 0 1.1;
            """)
        val bcarspec: PlayerSpec = PlayerSpec("car", """
            A: #name1;
            1: anchor A shift, A flyup 0 0.7;
            2: anchor A shift, A stand 0 0.7;
            """)
        val lcarspec: PlayerSpec = PlayerSpec("car", """
            A: #name1;
            1: anchor A shift, A flyup 0 0.6;
            2: anchor A shift, A stand 0 0.6;
            """)
        /**
         * Shared by every drum piece except the two snares; its drum cname also means addOne never
         * replaces it.
         */
        val octospec: PlayerSpec = PlayerSpec("drum", """
            A: #name1;
            1: anchor A root, A down 0 1;
            1: anchor A root, A low 0 1;
            1: anchor A root, A mid 0 1;
            1: anchor A root, A high 0 1;
            """)
    }
}
