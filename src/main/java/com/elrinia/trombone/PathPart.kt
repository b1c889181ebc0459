/*
 * Holds one path segment: its start point, frame count and z-curve inputs. It also holds the
 * per-frame step mx, my and the z coefficients a, b, c, which Path.addPart fills in once the next
 * segment is added.
 */
package com.elrinia.trombone

class PathPart {
    var a = 0.0f
    var b = 0.0f
    var c = 0.0f
    var mx = 0.0f
    var my = 0.0f
    var from:FloatCoord = FloatCoord(0f,0f)
    var frames = 0
    var midfrac: Float = 0.0f
    var fromz: Float = 0.0f
    var midz: Float = 0.0f

    //default is for end setup
    constructor() {
        from = FloatCoord(0f,0f)
        frames = 1
        midfrac = .5f
    }

    constructor(
        from: FloatCoord,
        frames: Int,
        fromz: Float,
        midz: Float,
        midfrac: Float
    ) {
        this.from = from
        this.frames = frames
        this.fromz = fromz
        this.midz = midz
        this.midfrac = midfrac
    }
}
