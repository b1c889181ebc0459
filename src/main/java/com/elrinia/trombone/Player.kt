/*
 * Binds one part of the score to a character animation and turns that part's state at a given time
 * into small display indices. The init block builds the animation once from the spec text. After
 * that setPosition has to be called, and setPointpos only afterwards, because setPosition resets
 * the pointing spot. Pointing is either a local flag or is handed off to other players added with
 * addPointMaster. getDisplayPitch takes one of three paths, chosen by part name or alternate
 * instrument, and keeps state in lowDisplayPitch and hornLowDisplay plus stickHitComing, which
 * every player shares.
 */
package com.elrinia.trombone

import java.util.ArrayList

//Holds enough information to identify the player to the viewmodel and generate the animation.
class Player (model: GeoViewModel, part: Part, char: Character, spec: PlayerSpec, flip: Boolean = false)
{
        var size = 300f          //size of the animation
        var position = FloatCoord(300, 300)
        var pointpos = FloatCoord(300, 300)

        val model : GeoViewModel
        val part: Part
        val char: Character
        val cname: String
        val ani: CharAnimation
        var pointMasters: ArrayList<Player> = arrayListOf()

        //BE SURE TO SET SIZE AND POSITION RIGHT AFTER INSTANTIATING

        init {
            this.model = model
            this.char = char
            this.part = part
            cname = spec.cname
            // The animation starts from a PlanCharState built from the character alone, so its
            // userCoord is false. The flip is applied before initAni prepares the step display.
            ani = CharAnimation.createFromSpec(model, false, AniParams(model, char).apply(spec.spec),
                    PlanCharState(char))
            ani.pspec = spec
            if(flip) ani.flipFace()
            ani.setFocusOnly().initAni() //prepare for step display
        }

        fun setPosition(size1: Float, position1: FloatCoord): Player {
            size = size1
            position = position1
            // pointpos ends up as the same object as position until setPointpos replaces it.
            pointpos = position1
            return this
        }

        fun setPointpos(xoff: Float, yoff: Float): Player {
            // The offsets are fractions of size, so with size 300 and xoff 0.5 the point lies 150
            // units to the right of position.
            pointpos = position.plus(xoff*size, yoff*size)
            return this
        }
        fun addPointMaster(master: Player) {
            pointMasters.add(master)
        }

        private var pointed = false
        fun setPointed(pointed1: Boolean) {
            pointed = pointed1
            part.isPointed = pointed1
        }

        fun isPointed(): Boolean {
            // If any masters exist, this player's own pointed flag is ignored and the result is
            // true as soon as any master, checked recursively, is pointed.
            if (pointMasters.size != 0)  {
                for (master in pointMasters) {
                    if (master.isPointed())
                        return true
                }
                return false
            }
            return pointed
        }

        var hornLowDisplay = 0
        var lowDisplayPitch = 0

        fun getHighlight(time: Long): Int {
            return part.getHighlight(time)
        }
        fun  getDisplayPitch(time: Long):Int {  //relative display pitch: 0 is open, 1-6 is pitch - lowDisplayPitch. Drummers use 0-5
            if(part.name.contains("snare") || part.name=="bdrum" || part.name=="cym") {
                val (hor, ver) = part.getDrumFrame(time)
                //the right snare announces an upcoming stick hit for both snares
                if (part.name == "snarer")
                    stickHitComing = ver == 4
                // hor 0 is checked before the hit-coming cases, so snarel returns 0 here even when
                // a hit is coming.
                if (hor == 0) {
                    lowDisplayPitch = ver
                    if (stickHitComing && part.name == "snarer")
                        return 4
                    return 0
                }
                if (stickHitComing && part.name == "snarer")
                    return 5
                if (stickHitComing && part.name == "snarel")
                    return 1
                if (hor == 1) {
                    lowDisplayPitch = ver
                    return 1
                }
                lowDisplayPitch = ver
                // The fallback case maps ver 4 to 5, 3 to 3 and 1 to 1, and anything else to 2;
                // e.g. hor 2 with ver 3 returns 3.
                when (ver) {
                    4 -> return 5
                    3 -> return 3
                    1 -> return 1
                }
                return 2
            } else if (part.altinstr!=null && (part.altinstr!!.name=="dog" || part.altinstr!!.name=="car")) {
                val hor = part.getDrumFrame(time).first
                when (hor) {
                    0 -> return 0
                    1 -> return 1
                }
                return 2
            } else {
                // A pitch of -1 shows as 0.
                var pitch = part.getPitch(time)
                if(pitch==-1) {
                    return 0
                } else if(part.name.contains("trom")||part.altinstr?.name=="trombone") { //assume 7thp
                    if (pitch < 40)
                        return 6
                    if (pitch > 76)
                        return 0
                    return trompos[pitch - 40] - 1
                } else {
                    if (part.name.contains("horn"))
                        lowDisplayPitch = hornLowDisplay

                    // The window moves only when the pitch leaves it. Starting with low 0, pitch
                    // 60 moves low to 50 and returns 10; a following pitch of 48 moves low to 46
                    // and returns 2.
                    if (pitch < lowDisplayPitch)
                        lowDisplayPitch = pitch - 2
                    if (pitch > lowDisplayPitch + 12)
                        lowDisplayPitch = pitch - 10

                    if (part.name.contains("horn"))
                        hornLowDisplay = lowDisplayPitch
                    return pitch - lowDisplayPitch
                }
            }
        }

        companion object { //TODO this only works for 7thp
            /**
             * Shared by all Player instances, not stored per player.
             */
            var stickHitComing = false
            val trompos = arrayOf(7,6,5,4,3,2,1, 7,6,5,4,3,2,1, 5,4,3,2,1, 4,3,2,1,3,2,1, 3,2,3,2,1,2,1,2,1,3,2)

        }
    }
