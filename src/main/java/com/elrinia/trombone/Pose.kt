/*
 * Wraps a mutable PName and sorts it into groups. HOLD/HELD and PORT/RIDEON form two-sided pairs:
 * other maps each side to its partner, and the has/is helpers tell the leading side from the
 * following one. setDeclare writes a tag chosen from the current name into an AniParams. Callers
 * change the name only through set, reset or the public property.
 */
package com.elrinia.trombone

class Pose(var name : PName = PName.NONE) {

    constructor(pose : Pose) : this(pose.name)

    fun reset () : Unit {name = PName.NONE}
    fun set (pn : PName) : Unit { this.name = pn }
    /**
     * Takes a PName rather than Any, so it is an overload and does not replace the standard equals
     * used by == and collections.
     */
    fun equals (p : PName) : Boolean { return this.name == p}
    /**
     * Swaps within a pair: HOLD and HELD, PORT and RIDEON; any other name, including NONE, gives
     * NONE.
     */
    val other : PName get() {
        if (this.name == PName.HOLD) {
            return PName.HELD
        } else if (this.name == PName.HELD) {
            return PName.HOLD
        } else if (this.name == PName.PORT) {
            return PName.RIDEON
        } else if (this.name == PName.RIDEON) {
            return PName.PORT
        }
        return PName.NONE
    }


    /**
     * HOLD and PORT each get their own tag, ARMLEG/STANDUP share one, SHRINK/GROW share another,
     * and every other name, including HELD and RIDEON, falls to the default.
     */
    fun setDeclare(ap : AniParams) {
        if (this.name == PName.HOLD) {
            ap.declare = "#declarehold"
        } else
        if (this.name == PName.PORT) {
            ap.declare = "#declareride"
        } else
        if (this.name == PName.ARMLEG || this.name == PName.STANDUP) {
            ap.declare = "#declareAL"
        } else
        if (this.name == PName.SHRINK || this.name == PName.GROW) {
            ap.declare = "#declareZAL"
        } else
            ap.declare = "#declare1"
    }

    /**
     * True only for the leading side of a pair, whose partner other returns.
     */
    fun hasSecondary() : Boolean
    {
        return this.name == PName.PORT || this.name == PName.HOLD
    }

    fun isSecondary() : Boolean
    {
        return this.name == PName.RIDEON || this.name == PName.HELD
    }

    fun isDoubleton() : Boolean
    {
        return this.name == PName.PORT || this.name == PName.HOLD || this.name == PName.RIDEON || this.name == PName.HELD
    }

    /**
     * FLIP and SIT count here but have no tag of their own in setDeclare.
     */
    fun isSpecial() : Boolean {
        return this.name == PName.GROW || this.name == PName.SHRINK || this.name == PName.FLIP || this.name == PName.SIT ||
                this.name == PName.STANDUP
    }

}
