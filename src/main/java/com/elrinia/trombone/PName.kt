package com.elrinia.trombone

/**
 * Per-person states controlling drag and drop and animation; each constant's note gives its rule.
 */
enum class PName {
    NONE, //no person, background
    HOLD, //drag nowhere:return to drum "throw" over trombone, drop nowhere "destroy"
    PORT, //only drags nowhere
    HELD, //stop moving
    RIDEON, //drag, drop anywhere
    ARMLEG, //armsleg instrument, no drag,drop
    SHRINK, //person shrinks (sat), no drag,drop
    GROW, //person stands and grows (immediate)
    FLIP, //person flips into his place (animated)
    EXERCISE, //dance and then into other style
    SIT, //sit a person (after trombone blown?), morph into other style
    STANDUP, //start standing, then set hold or port
    GONE
}
