/*
 * Draws the shape held in an FWSpec, textured with the texture set through setTexture, scaled by a
 * radius, moved to a center and tinted by one color.
 */
package com.elrinia.trombone

import android.opengl.GLES20
import android.opengl.GLES20.*

class GLFWProgram: GLProgram() {
    companion object {
        /**
         * Each vertex lands at vPosition * uRadius plus its texcoord times 20 plus uCenter before
         * uXform; for vPosition (1,0), radius 50, texcoord (1,0.5) and center (100,200) it is
         * (170,210).
         */
        private val vertexFWShader = """
            uniform mat3 uXform;
            uniform float uRadius;
            uniform vec2 uCenter;
            attribute vec2 vTexcoord;
            attribute vec2 vPosition;
            varying vec2 texcoord;
            void main() {
              vec2 coord = vPosition * uRadius + (vTexcoord * 20.0) + uCenter;
              vec3 pos = uXform * vec3(coord, 1.0);
              gl_Position = vec4(pos[0], pos[1], 0.5, 1.0);
              texcoord = vTexcoord;
            }
        """
        /**
         * The output takes its RGB from uColor alone and its alpha from uColor's alpha times the
         * texture's alpha, so the texture only shapes the coverage.
         */
        private val fragmentFWShader = """
precision lowp float;
uniform vec4 uColor;
uniform sampler2D texture;
varying vec2 texcoord;
void main() {
  vec4 tcolor = texture2D(texture, texcoord);
  gl_FragColor = vec4(uColor.rgb, uColor[3] * tcolor[3]);
}
"""
    }
    private var textureName: Int = 0
    fun setTexture(textureName: Int) {
        this.textureName = textureName
    }
    fun draw(xform: FloatArray?, spec: FWSpec, radius: Float, center: FloatArray, color: FloatArray) {
        startProgram(vertexFWShader, fragmentFWShader)
        uniformMatrix3(xform, "uXform")
        uniformf(radius, "uRadius")
        uniformVec2(center, "uCenter")
        uniformVec4(color, "uColor")
        val verts = spec.vertices
        floatArray(verts.vertexBuffer, "vPosition", 2)
        floatArray(verts.texcoordBuffer, "vTexcoord", 2)
        glActiveTexture(GLES20.GL_TEXTURE0)
        glBindTexture(GLES20.GL_TEXTURE_2D, textureName)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        checkGlError("vertex attributes")
        glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD)
        glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
            GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        glEnable(GLES20.GL_BLEND)
        glDisable(GLES20.GL_CULL_FACE)
        draw(verts.drawBuffer, verts.count * 2, 0, true)
    }
    // The no-argument draw does nothing here; drawing goes through the overload above.
    override fun draw() {}
}
