/*
 * Collects textured quads into direct float buffers and draws them in one batch. add writes four
 * corners and six indices per quad, advancing vertexCount and the inherited triangleCount. draw
 * binds the shaders, attributes, transform, alpha and the texture from setTexture, enables
 * blending, hands off to the inherited draw, then calls reset to rewind every buffer. So
 * setTexture and any number of add calls must come before each draw, and nothing added carries
 * over to the next batch.
 */
package com.elrinia.trombone

import android.opengl.GLES20
import android.opengl.GLES20.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Textured quads (background, plaza tops, highlights, frame overlay), collected with add and
 * drawn blended in one call with an overall alpha.
 */
class GLTextureProgram: GLProgram() {
    /**
     * The vertex shader maps each 2D position through the 3x3 transform as (x, y, 1) at a fixed
     * depth of 0.5. The fragment shader keeps the texel's colour and multiplies its alpha by
     * uAlpha.
     */
    companion object {
        private val vertexTextureShader = """#version 300 es
uniform mat3 uXform;
in vec2 vTexcoord;
in vec2 vPosition;
out vec2 texcoord;
void main() {
  texcoord = vTexcoord;
  vec3 pos = uXform * vec3(vPosition, 1.0);
  gl_Position = vec4(pos[0], pos[1], 0.5, 1.0);
}
"""
        private val fragmentTextureShader = """#version 300 es
precision lowp float;
uniform sampler2D tex;
uniform float uAlpha;
in vec2 texcoord;
out vec4 fragColor;
void main() {
  vec4 color = texture(tex, texcoord);
  fragColor = vec4(color.rgb, color.a * uAlpha);
}
"""
        /**
         * Floats per position and per texture coordinate, used both to size the buffers and as
         * attribute sizes.
         */
        const val vertexSize = 2
        const val texcoordSize = 2
    }
    /**
     * Stays 0 until setTexture is called; draw binds whatever value is here.
     */
    private var textureName: Int = 0
    fun setTexture(textureName: Int) {
        this.textureName = textureName
    }

    private var vertexCount = 0
    /**
     * Room for maxPanels quads: 4 corners, 2 floats each, 4 bytes per float, in native byte order
     * for GL. Adding more than maxPanels quads between draws makes put throw
     * BufferOverflowException.
     */
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(
        maxPanels * 4 * vertexSize * 4).run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer()
    }
    private val texcoordBuffer: FloatBuffer = ByteBuffer.allocateDirect(
        maxPanels * 4 * texcoordSize * 4).run {
        order(ByteOrder.nativeOrder())
        asFloatBuffer()
    }
    /**
     * Scratch arrays refilled by every add.
     */
    private val coords = FloatArray(4 * vertexSize)
    private val texcoords = FloatArray(4 * texcoordSize)
    private val draws = ShortArray(6)

    /**
     * Corners (x,y), (x+w,y), (x,y+h), (x+w,y+h). u runs 0 to 1 along x, reversed by mirror; v runs
     * 0 to 1 along y, reversed by flip.
     */
    fun add(x: Float, y: Float, width: Float, height: Float, mirror: Boolean, flip: Boolean) {
        // With mirror set, u0 is 1, so the left corners get u 1 and the right corners get u 0.
        val u0 = if (mirror) 1f else 0f
        val v0 = if (flip) 1f else 0f
        // i picks the corner: i % 2 picks the left or right column and i < 2 picks the bottom or
        // top row, so the order is 0 (x,y), 1 (x+w,y), 2 (x,y+h), 3 (x+w,y+h).
        for (i in 0 until 4) {
            coords[i * 2] = if (i % 2 == 0) x else x + width
            coords[i * 2 + 1] = if (i < 2) y else y + height
            texcoords[i * 2] = if (i % 2 == 0) u0 else 1f - u0
            texcoords[i * 2 + 1] = if (i < 2) v0 else 1f - v0
        }
        vertexBuffer.put(coords)
        texcoordBuffer.put(texcoords)
        // Indices are offset by the vertices already added, so the second quad (vo 4) gives 4,6,5
        // and 5,6,7.
        val vo = vertexCount
        draws[0] = vo.toShort()
        draws[1] = (vo + 2).toShort()
        draws[2] = (vo + 1).toShort()
        draws[3] = (vo + 1).toShort()
        draws[4] = (vo + 2).toShort()
        draws[5] = (vo + 3).toShort()
        drawListBuffer.put(draws)
        vertexCount += 4
        triangleCount += 2
    }

    /**
     * Draws every quad added since the last draw, then resets. extra is not used.
     */
    fun draw(xformMatrix: FloatArray?, alpha: Float, extra: Float = 1f) {
        startProgram(vertexTextureShader, fragmentTextureShader)
        floatArray(vertexBuffer, "vPosition", vertexSize)
        floatArray(texcoordBuffer, "vTexcoord", texcoordSize)
        uniformMatrix3(xformMatrix, "uXform")
        uniformf(alpha, "uAlpha")
        glActiveTexture(GLES20.GL_TEXTURE0)
        glBindTexture(GLES20.GL_TEXTURE_2D, textureName)
        // Linear magnification and clamping to the edge keep samples inside the picture at the
        // quad borders.
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        checkGlError("vertex attributes")
        // The two triangles have opposite corner orders, (0,2,1) and (1,2,3), so culling is turned
        // off to draw both.
        glDisable(GLES20.GL_CULL_FACE)
        glEnable(GLES20.GL_BLEND)
        // Colour blends by source alpha, while destination alpha gains the source alpha on top of
        // what remains.
        glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        super.draw()
        // Blending is switched off again so later drawing starts unblended.
        glDisable(GLES20.GL_BLEND)
        reset()
    }

    /**
     * Rewinding the positions makes the next add write from the start and drops the quads already
     * drawn.
     */
    override fun reset() {
        vertexBuffer.position(0)
        texcoordBuffer.position(0)
        drawListBuffer.position(0)
        triangleCount = 0
        vertexCount = 0
    }
}
