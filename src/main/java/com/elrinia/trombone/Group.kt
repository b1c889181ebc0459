package com.elrinia.trombone

/**
 * A named set of part names from Score.groupspecs, used by highlight specs.
 */
class Group(val score: Score, val name: String, val members: Array<String>)
