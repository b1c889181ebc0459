/*
 * Holds a character's pose and the character it is linked with for holding or riding. The pairing
 * methods update both states together: pickUp and getOn point each state's other at its partner
 * and give the two complementary poses, while putDown, split and unspecial fall back to plain
 * poses.
 */
package com.elrinia.trombone

//
// the current state (pose) and
// other things a character is holding or riding
//

open class CharState {
    var char: Character
    @JvmField
    var other: Character? = null
    @JvmField
    var pose: Pose


    constructor(character: Character) {
        char = character
        pose = Pose()
    }

    /**
     * The copy gets a new Pose object built from the source's pose, so set calls on one state's
     * pose leave the other's object alone; char and other are shared references.
     */
    constructor(ocs: CharState) {
        char = ocs.char
        pose = Pose(ocs.pose)
        other = ocs.other
    }

    fun copy(ocs: CharState) {
        char = ocs.char
        pose = Pose(ocs.pose)
        other = ocs.other
    }

    /**
     * Pose names are compared by reference (===), and characters with ==.
     */
    fun matches(ocs: CharState): Boolean {
        return (pose.name === ocs.pose.name)
                && (char == ocs.char)
                && (other == ocs.other)
    }

    /**
     * True only when this state is linked to ocs's character and this pose equals the partner-side
     * pose held in ocs.pose.other.
     */
    fun matchesOther(ocs: CharState): Boolean {
        if (other == null)
            return false
        if (other != ocs.char)
            return false
        return pose.equals(ocs.pose.other)

    }

    fun setPose(pname: PName): CharState {
        pose.set(pname)
        return this
    }

    fun setPose(p: Pose): CharState {
        // Stores the caller's Pose object itself, so later changes made through either reference
        // are shared.
        pose = p
        return this
    }

    fun setOther(character: Character): CharState {
        other = character
        return this
    }

    fun myGetPose(): Pose {
        return pose
    }

    fun myGetOther(): Character? {
        return other
    }

    fun pickUp(other: CharState) {
        this.other = other.char
        other.other = char
        pose.set(PName.HOLD)
        other.pose.set(PName.HELD)
    }

    fun getOn(other: CharState) {
        this.other = other.char
        other.other = char
        pose.set(PName.RIDEON)
        other.pose.set(PName.PORT)
    }

    fun putDown(other: PlanCharState) {
        this.other = null
        pose.set(PName.ARMLEG)
        other.other = null
        other.pose.set(PName.NONE)
    }

    /**
     * Single poses are left untouched. Otherwise it unlinks and falls back: HELD becomes NONE, a
     * zped character goes to ARMLEG, and anything else goes to NONE. The partner's state is not
     * changed.
     */
    fun split(): CharState {
        if (!pose.isDoubleton())
            return this
        other = null
        if (pose.equals(PName.HELD)) {
            pose.set(PName.NONE)
        } else if (char.aniclass == "zped") {
            pose.set(PName.ARMLEG)
        } else {
            pose.set(PName.NONE)
        }
        return this
    }


    /**
     * With zpedAL set, zped characters drop to ARMLEG instead of NONE.
     */
    fun unspecial(zpedAL: Boolean): CharState {
        if (pose.isSpecial()) {
            if (zpedAL && char.aniclass == "zped")
                pose.set(PName.ARMLEG)
            else
                pose.set(PName.NONE)
        }
        return this
    }


}
