/*
 * Batches textured rectangles into direct buffers and draws them in two passes, using each texel's
 * alpha as the pixel's depth. add turns a rectangle into four corners, texture coordinates and six
 * indices. draw sends the buffers and binds the texture set through setTexture to unit 0. It
 * writes only depth on the first pass, then only color against that depth, and finally resets the
 * batch.
 */
package com.elrinia.trombone

import android.opengl.GLES20
import android.opengl.GLES20.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Arrays

class GLStencilProgram: GLProgram() {
    companion object {
        /**
         * The version directive has to open the shader source, which is why it shares the string's
         * first line.
         */
        private val vertexStencilShader = """#version 300 es
uniform mat4 uMVPMatrix;
uniform mat3 uXform;
in vec2 vTexcoord;
in vec2 vPosition;
out vec2 texcoord;
void main() {
  texcoord = vTexcoord;
  vec3 pos = uXform * vec3(vPosition, 1.0);
  gl_Position = vec4(pos[0], pos[1], 0.4, 1.0);
}
"""
        /**
         * Depth comes from texture alpha plus 0.1, and the output keeps only the texture's red
         * channel, with green, blue and alpha set to 1.
         */
        private val fragmentStencilShader = """#version 300 es
precision lowp float;
uniform sampler2D tex;
in vec2 texcoord;
out vec4 fragColor;
void main() {
  vec4 color = texture(tex, texcoord);
  gl_FragDepth = color[3] + 0.1;
  fragColor = vec4(color[0], 1.0, 1.0, 1.0);
}
"""
        const val vertexSize = 2
        const val texcoordSize = 2
    }
    private var textureName: Int = 0
    fun setTexture(textureName: Int) {
        this.textureName = textureName
    }

    private var vertexCount = 0
    /**
     * Four vertices per panel, two floats each, four bytes per float.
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
    private val coords = FloatArray(4 * vertexSize)
    private val texcoords = FloatArray(4 * texcoordSize)
    private val draws = ShortArray(6)

    /**
     * Texture coordinates follow the corner order of add, (x,y), (x+w,y), (x,y+h), (x+w,y+h):
     * unflipped they are (0,0), (1,0), (0,1), (1,1); flipped they are (0,1), (1,1), (0,0), (1,0),
     * turning the texture upside down.
     */
    fun addTextureShape(coords: FloatArray?, flip: Boolean) {
        vertexBuffer.put(coords)
        Arrays.fill(texcoords, 0.0f)
        // Each chained assignment copies the 1.0 just set, so only these four entries become 1.
        if (flip) {
            texcoords[3] = 1.0f
            texcoords[6] = texcoords[3]
            texcoords[1] = texcoords[6]
            texcoords[2] = texcoords[1]
        } else {
            texcoords[7] = 1.0f
            texcoords[6] = texcoords[7]
            texcoords[5] = texcoords[6]
            texcoords[2] = texcoords[5]
        }
        texcoordBuffer.put(texcoords)
        val vo = vertexCount
        // With that corner order the two triangles are vo, vo+2, vo+1 and vo+1, vo+2, vo+3, which
        // share the diagonal from (x+w,y) to (x,y+h).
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

    fun add(x: Float, y: Float, width: Float, height: Float, flip: Boolean) {
        coords[0] = x
        coords[4] = x
        coords[2] = x + width
        coords[6] = x + width
        coords[1] = y
        coords[3] = y
        coords[5] = y + height
        coords[7] = y + height
        addTextureShape(coords, flip)
    }

    fun draw(xformMatrix: FloatArray?) {
        startProgram(vertexStencilShader, fragmentStencilShader)
        floatArray(vertexBuffer, "vPosition", vertexSize)
        floatArray(texcoordBuffer, "vTexcoord", texcoordSize)
        uniformMatrix3(xformMatrix, "uXform")
        glActiveTexture(GLES20.GL_TEXTURE0)
        glBindTexture(GLES20.GL_TEXTURE_2D, textureName)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        checkGlError("vertex attributes")
        glDisable(GLES20.GL_CULL_FACE)
        glDisable(GLES20.GL_BLEND)
        glEnable(GLES20.GL_DEPTH_TEST)
        // First pass writes depth only, second pass draws color against it
        glColorMask(false, false, false, false)
        glDepthMask(true)
        super.draw()
        glDepthMask(false)
        glColorMask(true, true, true, true)
        super.draw()
        // reset empties the batch, so panels must be added again before the next draw.
        reset()
    }

    override fun draw() {}
    override fun reset() {
        vertexBuffer.position(0)
        texcoordBuffer.position(0)
        drawListBuffer.position(0)
        triangleCount = 0
        vertexCount = 0
    }

}
