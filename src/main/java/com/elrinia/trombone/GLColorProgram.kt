/*
 * Batches flat-colored and gradient quads, plus extra triangles, into direct buffers and draws
 * them all in one call with a 2D transform. Each quad adds four positions, four RGBA colors and
 * six indices. draw sends the buffers, blends by source alpha, draws, then calls reset, so shapes
 * must be added again before each draw.
 */
package com.elrinia.trombone

import android.opengl.GLES20
import android.opengl.GLES20.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GLColorProgram: GLProgram() {
    companion object {
        private val TAG = "GLProgram"
        private val vertexColorShader = """
uniform mat3 uXform;
attribute vec4 vColor;
attribute vec2 vPosition;
varying vec4 color;
void main() {
  vec3 pos = uXform * vec3(vPosition, 1.0);
  gl_Position = vec4(pos[0], pos[1], 0.5, 1.0);
  color = vColor;
}
"""
        private val fragmentColorShader = """
precision lowp float;
varying vec4 color;
void main() {
  gl_FragColor = color;
}
"""
        const val vertexSize = 2
        const val colorSize = 4
    }
    private val maxV = 5000
    private var vertexCount = 0
    /**
     * Room for 5000 vertices of two floats at four bytes each, 40000 bytes; colorBuffer holds four
     * floats per vertex.
     */
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(
        maxV * vertexSize * 4).run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer()
    }
    private val colorBuffer: FloatBuffer = ByteBuffer.allocateDirect(
        maxV * colorSize * 4).run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer()
    }
    private val coords = FloatArray(6 * vertexSize)
    private val colors = FloatArray(4 * colorSize)
    private val draws = ShortArray(6)

    /**
     * Indexes the four newest corners as two triangles sharing the first and third corner; for
     * vertexCount 8 the indices are 8,9,10 and 8,10,11.
     */
    fun addBoxDrawlist() {
        val vo = vertexCount
        draws[0] = vo.toShort()
        draws[1] = (vo + 1).toShort()
        draws[2] = (vo + 2).toShort()
        draws[3] = (vo + 0).toShort()
        draws[4] = (vo + 2).toShort()
        draws[5] = (vo + 3).toShort()
        drawListBuffer.put(draws)
        vertexCount += 4
        triangleCount += 2
    }

    fun addColorShape(coords: FloatArray?, color: FloatArray) {
        vertexBuffer.put(coords)
        for (i in 0..3) for (j in 0..3) {
            // A three-component color gets alpha 1.0, and the same color is written for all four
            // corners.
            if (j == 3 && color.size == 3) {
                colors[i*colorSize + j] = 1.0f
            } else {
                colors[i*colorSize + j] = color[j]
            }
        }
        colorBuffer.put(colors)
        addBoxDrawlist()
    }

    fun addGradBox(
        x: Float, y: Float, width: Float, height: Float,
        lc: FloatArray?,
        uc: FloatArray?
    ) {
        // lc colors the two corners at y and uc the two at y + height, giving a gradient along y;
        // each needs four floats to keep colors aligned with vertices.
        vertexBuffer.put(floatArrayOf(x, y, x + width, y, x + width, y + height, x, y + height))
        colorBuffer.put(lc)
        colorBuffer.put(lc)
        colorBuffer.put(uc)
        colorBuffer.put(uc)
        addBoxDrawlist()
    }

    fun addTriangle(v1: Int, v2: Int, v3: Int) {
        // The count is checked before any index is written, and the indices must refer to vertices
        // already in vertexBuffer.
        if (++triangleCount > maxT) throw RuntimeException("Model too big")
        drawListBuffer.put(v1.toShort())
        drawListBuffer.put(v2.toShort())
        drawListBuffer.put(v3.toShort())
    }

    fun draw(xform: FloatArray?) {
        startProgram(vertexColorShader, fragmentColorShader)
        floatArray(vertexBuffer, "vPosition", vertexSize)
        floatArray(colorBuffer, "vColor", colorSize)
        uniformMatrix3(xform, "uXform")
        glEnable(GLES20.GL_BLEND)
        glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        glDisable(GLES20.GL_CULL_FACE)
        super.draw()
        glDisable(GLES20.GL_BLEND)
        reset()
    }

    override fun reset() {
        vertexBuffer.position(0)
        colorBuffer.position(0)
        drawListBuffer.position(0)
        triangleCount = 0
        vertexCount = 0
    }

}
