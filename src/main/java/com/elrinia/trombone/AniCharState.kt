/*
 * Extends CharState with a weak reference to a CharAnimation, and can build a copy with the two
 * characters' roles exchanged.
 */
package com.elrinia.trombone

import java.lang.ref.WeakReference

class AniCharState : CharState {
    var ani: WeakReference<CharAnimation>? = null

    constructor(cin: Character) : super(cin)

    constructor(cs: CharState) : super(cs.char) {
        copy(cs)
    }

    /**
     * Returns null both when no reference was set and when the animation has been
     * garbage-collected.
     */
    fun getAnimation(): CharAnimation? {
        return if (ani != null) ani!!.get() else null
    }

    /**
     * Returns an unchanged copy unless the pose has a secondary. Otherwise other must be non-null;
     * the copy exchanges char and other and turns PORT into RIDEON and HOLD into HELD, keeping any
     * other pose as it is.
     */
    fun swapped(): AniCharState {
        val cs = AniCharState(this)
        if (!pose.hasSecondary()) return cs
        cs.char = other!!
        cs.other = char
        if (pose.equals(PName.PORT)) {
            cs.pose = Pose(PName.RIDEON)
        } else if (pose.equals(PName.HOLD)) {
            cs.pose = Pose(PName.HELD)
        }
        return cs
    }
}
