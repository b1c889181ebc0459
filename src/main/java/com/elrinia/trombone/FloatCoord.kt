/*
 * Mutable 2D float point whose arithmetic returns new instances instead of changing the receiver;
 * the overloads accept either another coordinate or raw x,y components.
 */
package com.elrinia.trombone

import kotlin.math.sqrt

class FloatCoord(var x:Float, var y:Float) {

  constructor(c:FloatCoord):this(c.x, c.y)
  constructor(x:Int, y:Int):this(x.toFloat(), y.toFloat())

  fun invert():FloatCoord {
    return FloatCoord(-x, -y)
  }

  operator fun minus(c2:FloatCoord):FloatCoord {
    return FloatCoord(this.x - c2.x, this.y - c2.y)
  }

  fun minus(x:Float, y:Float):FloatCoord {
    return FloatCoord(this.x - x, this.y - y)
  }

  operator fun plus(c2:FloatCoord):FloatCoord {
    return FloatCoord(this.x + c2.x, this.y + c2.y)
  }

  fun plus(x:Float, y:Float):FloatCoord {
    return FloatCoord(this.x + x, this.y + y)
  }

  /**
   * Euclidean distance, computed in double and narrowed back to float.
   */
  fun getDistance(c2:FloatCoord):Float {
    var dx = this.x - c2.x
    var dy = this.y - c2.y
    return sqrt((dx * dx + dy * dy).toDouble()).toFloat()
  }

  /**
   * Manhattan distance: (1,2) to (4,0) gives 3+2=5.
   */
  fun getMDistance(c2:FloatCoord):Float {
    var dx = if (this.x > c2.x) this.x - c2.x else c2.x - this.x
    var dy = if (this.y > c2.y) this.y - c2.y else c2.y - this.y
    return dx+dy
  }

  fun scale(scale:Float):FloatCoord {
    return FloatCoord(this.x * scale, this.y * scale)
  }

  fun scale(xscale:Float, yscale:Float):FloatCoord {
    return FloatCoord(this.x * xscale, this.y * yscale)
  }

  companion object {
    /**
     * Allows FloatCoord[c] to convert an IntCoord.
     */
    operator fun get(c:IntCoord):FloatCoord {
      return FloatCoord(c.x.toFloat(), c.y.toFloat())
    }
  }
}
