package com.elrinia.trombone

class AniwallSpec(var x: Float, var y: Float, var dir: Int, var ani: Int) {
    /**
     * Starts equal to dir; the two differ only after one is reassigned.
     */
    var targetDir = dir
}
