/*
 * Turns a list of 2D points into direct, native-order buffers for drawing one textured quad per
 * point. Each point supplies four identical position pairs, four corner texture coordinates
 * spanning the unit square, and six short indices that form two triangles. The companion factories
 * generate point sets and pass them to the constructor: a front-facing sample of a sphere, or a
 * flattened ring rotated by an angle. Every buffer is filled by sequential puts, so its position
 * is left at the end.
 */
package com.elrinia.trombone

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FWVertices(xs:ArrayList<Float>, ys:ArrayList<Float>) {
  /**
   * Eight floats per point: the same x,y repeated for all four corners, so the corners differ only
   * by texture coordinate.
   */
  val vertexBuffer:FloatBuffer
  val texcoordBuffer:FloatBuffer
  /**
   * Indices are shorts, so the highest index, 4*count-1, fits only while count is at most 8192.
   */
  val drawBuffer:ShortBuffer
  var count:Int = 0

  init {
    // The size comes from xs alone, so ys needs at least as many entries or ys[i] throws.
    this.count = xs.size

    val vcount = count * 4
    val coordSize = 2
    val drawcount = count * 6
    val vertexBytes = ByteBuffer.allocateDirect(vcount * coordSize * 4)
    vertexBytes.order(ByteOrder.nativeOrder())
    vertexBuffer = vertexBytes.asFloatBuffer()

    val texcoordBytes = ByteBuffer.allocateDirect(vcount * coordSize * 4)
    texcoordBytes.order(ByteOrder.nativeOrder())
    texcoordBuffer = texcoordBytes.asFloatBuffer()

    val drawBytes = ByteBuffer.allocateDirect(drawcount * 2 * 2)
    drawBytes.order(ByteOrder.nativeOrder())
    drawBuffer = drawBytes.asShortBuffer()

    for(i in 0 until xs.size) {
      for(j in 0 until 4) {
        vertexBuffer.put(xs[i])
        vertexBuffer.put(ys[i])
      }
      // Corners 0 to 3 get (0,0), (1,0), (0,1), (1,1) in that order.
      texcoordBuffer.put(0f)
      texcoordBuffer.put(0f)
      texcoordBuffer.put(1f)
      texcoordBuffer.put(0f)
      texcoordBuffer.put(0f)
      texcoordBuffer.put(1f)
      texcoordBuffer.put(1f)
      texcoordBuffer.put(1f)

      // Triangles (0,1,2) and (1,2,3) cover the square; for point i=2, quad=8 gives
      // 8,9,10,9,10,11.
      var quad = i * 4
      drawBuffer.put((0 + quad).toShort())
      drawBuffer.put((1 + quad).toShort())
      drawBuffer.put((2 + quad).toShort())
      drawBuffer.put((1 + quad).toShort())
      drawBuffer.put((2 + quad).toShort())
      drawBuffer.put((3 + quad).toShort())
    }
  }

  companion object {
    // Points placed along a golden-angle spiral; only those facing the front are kept.
    fun sphere(iters:Int):FWVertices {
      var x = ArrayList<Float>()
      var y = ArrayList<Float>()
      // phi is the golden ratio, about 1.618, so each step turns c by 2*pi/phi, about 3.883
      // radians.
      var phi = (1.0f + sqrt(5.0).toFloat())/2.0f
      var inc = 2.0f*3.1415925f/phi
      var c = -inc/2.0f
      for(i in 0 until iters) {
        var j = i + 0.5f
        c += inc
        // c only grows, so one subtraction keeps it in (-pi, pi]; points with |c| above 1.57 are
        // skipped as back-facing.
        while (c > 3.1415925f) {
          c -= 2.0f * 3.1415925f
        }
        var theta = 2.0f * 3.1415925f * j / phi
        while (theta > 3.1415925f) {
          theta -= 2.0f * 3.1415925f
        }
        if (c.toDouble() < -1.57 || c.toDouble() > 1.57)
          continue
        // acos(1-2j/iters) spaces heights evenly. With iters=10 and i=0, c=1.94 is skipped;
        // otherwise y would be cos(ac)=0.9.
        var ac = acos((1.0f - 2.0f*j/iters).toDouble()).toFloat()
        x.add(sin(c.toDouble()).toFloat() * sin(ac.toDouble()).toFloat())
        y.add(cos(ac.toDouble()).toFloat())
      }
      return FWVertices(x,y)
    }

    fun loop(iters:Int, flat:Float, angle:Int):FWVertices {
      val x = ArrayList<Float>()
      val y = ArrayList<Float>()
      // a is the angular step, so iters points are evenly spaced around the ring.
      val a = 2 * 3.1415925f / iters

      val astart = angle * 3.1415925f / 180
      val sa = sin(astart.toDouble()).toFloat()
      val ca = cos(astart.toDouble()).toFloat()

      for(i in 0 until iters) {
        // ax is squashed by flat before rotation by astart.
        val ax = sin((a*i).toDouble()).toFloat() * flat
        val ay = cos((a*i).toDouble()).toFloat()

        // With angle=0, sa=0 and ca=1, so x=ay and y=ax: the flattened axis ends up vertical.
        x.add(ax*sa + ay*ca)
        y.add(ax*ca - ay*sa)
      }
      return FWVertices(x,y)
    }
  }
}
