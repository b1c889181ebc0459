/*
 * Describes a movement over frames as a chain of PathParts, each starting at its from point.
 * addPart appends a part and only then completes the previous one. It sets that part's per-frame
 * step toward the new start and, when that part's midz is positive, a quadratic z curve ending at
 * the new fromz. The last part stays incomplete and serves as the endpoint. getPos and getZ
 * subtract frame counts part by part to find the one that holds a frame.
 */
package com.elrinia.trombone

class Path {
    var zmult: Float = 1.0f

    @JvmField
    var frames = 0

    var parts: ArrayList<PathPart> = ArrayList<PathPart>()

    fun setZMult(zmult:Float) {
        this.zmult = zmult
    }

    fun addPart(
        from: FloatCoord,
        frames: Int,
        fromz: Float,
        midz: Float,
        midfrac: Float
    ): Path {
        val np = PathPart(from, frames, fromz, midz, midfrac)

        if (parts.size > 0) { //add to last part
            val p = parts[parts.size - 1]
            if (p.midz > 0) { //0 is not used when midz used
                //quadratic through (0:fromz), (frames*midfrac:midz), (frames:next fromz)
                val x0 = 0f
                val x1 = p.frames * p.midfrac
                val x2 = p.frames.toFloat()
                val y0 = p.fromz
                val y1 = p.midz
                val y2 = np.fromz
                val d01 = x0 - x1
                val d12 = x1 - x2
                // denom is zero unless frames > 0 and midfrac lies strictly between 0 and 1.
                val denom = (x0 - x2) * d01 * d12
                p.a = ((y1 - y0) * x2 + (y0 - y2) * x1 + (y2 - y1) * x0) / denom
                p.b = (x2 * x2 * (y0 - y1) + x1 * x1 * (y2 - y0) + (y1 - y2) * x0) / denom
                p.c = (x1 * x2 * d12 * y0 + x2 * x0 * (x2 - x0) * y1 + x1 * x0 * d01 * y2) / denom
            }
            //set linear direction
            p.mx = (np.from.x - p.from.x) / p.frames
            p.my = (np.from.y - p.from.y) / p.frames
        }
        parts.add(np)
        // The total includes the last part's frames, although getPos and getZ never search that
        // part.
        this.frames += frames
        return this
    }


    fun getPos(inframe: Int):FloatCoord {
        var frame=inframe
        var p: PathPart? = null
        // extra frame to set np last itself
        val tot = parts.size - 1
        for (i in 0 until tot) {
            if (frame <= parts[i].frames) {
                p = parts[i]
                break
            }
            frame -= parts[i].frames
        }
        if (p == null) {
            p = parts.last()
            frame = p.frames
        }
        val x = p.from.x + p.mx * frame
        val y = p.from.y + p.my * frame
        return FloatCoord(x, y)
    }

    fun getZ(inframe:Int):Float {
        var frame=inframe
        //past the last part the default part gives 0
        var p = PathPart()
        val tot = parts.size - 1
        for (i in 0 until tot) {
            if (frame <= parts[i].frames) {
                p = parts[i]
                break
            }
            frame -= parts[i].frames
        }
        // Parts whose midz was not positive keep a, b and c at 0, so their z is also 0.
        return (p.a * frame * frame + p.b * frame + p.c) * zmult
    }

    fun getFrames(): Int = frames
}
