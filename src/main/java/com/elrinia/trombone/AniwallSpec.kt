/*
 * Holds a position, direction and ani value; targetDir starts equal to dir.
 */
package com.elrinia.trombone

class AniwallSpec(var x: Int, var y: Int, var dir: Int, var ani: Int) {
    var targetDir = dir
}
