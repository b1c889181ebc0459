/*
 * Draws a character model in one call: each vertex is moved by the animation's 3x3 transform for
 * its zone, vertices above a depth cutoff are hidden, and each pixel is colored from a palette
 * texture with an animation texture laid over it. draw rewinds the model's buffers, sets shaders,
 * attributes and uniforms, and binds textures to units 0 to 2. It enables blending and face
 * culling for the draw call and disables both afterwards.
 */
package com.elrinia.trombone

import android.opengl.GLES20
import android.opengl.GLES20.*

class GLCharProgram: GLProgram() {
    companion object {
        private val TAG = "GLProgram"
        /**
         * vZone indexes the 40-entry uTrans array, so zone values must stay within 0 to 39; hide
         * becomes 1 when a vertex's vZ exceeds uZcutoff.
         */
        private val vertexCharShader = """
attribute vec2 vPosition;
uniform mat3 uTrans[40];
uniform float uZcutoff;
attribute float vZone;
attribute float vZ;
varying vec2 texcoord;
varying float hide;  // used for 2-pass layering
void main() {
  texcoord = vPosition;
  vec3 rawPos = vec3(vPosition[0], vPosition[1], 1.0);
  // Index doesn't work on my opengl2.1 phone.  Only index 0 is good.
  //vec3 pos = uTrans[int(vZone) * 0] * rawPos;
  vec3 pos = uTrans[int(vZone)] * rawPos;
  hide = (vZ > uZcutoff) ? 1.0 : 0.0;
  gl_Position = vec4(pos[0], pos[1], 0.5, 1.0);
}
"""
        /**
         * Texel green picks the palette column, blue mixes the rows at uLine and uLine2, red
         * scales the result and alpha becomes the output alpha; the animation texture, tiled by
         * uAniSize, is then laid over by its own alpha.
         */
        private val fragmentCharShader = """
precision lowp float;
uniform sampler2D uTexture0;
uniform sampler2D uTexturea;
uniform sampler2D uPalette;
uniform float uAniSize;
uniform float uLine;
uniform float uLine2;
varying float hide;
varying vec2 texcoord;
void main() {
  if (hide > 0.0) { discard; }
  vec4 tcolor = texture2D(uTexture0, texcoord);
  vec4 acolor = texture2D(uTexturea, texcoord * uAniSize);
  vec4 c1 = texture2D(uPalette, vec2(tcolor[1], uLine));
  vec4 c2 = texture2D(uPalette, vec2(tcolor[1], uLine2));
  vec4 col = mix(c1, c2, tcolor[2]) * tcolor[0]; 
  vec3 fcolor = mix(col.rgb, acolor.rgb, acolor.a);
  gl_FragColor = vec4(fcolor, tcolor[3]);
}
"""
    }
    fun draw(drawData: ColorDrawData, zoneOffset: Int,
             ani: CharAnimation, zCutoff: Float, flipped: Boolean,
             palette: Int, sparkle: Int, aniSize: Float) {
        /** Draw a set of model zones with a character animation. */
        val dd = drawData.dd
        dd.vertexBuffer.position(0)
        dd.zoneBuffer.position(0)
        dd.drawList.position(0)
        startProgram(vertexCharShader, fragmentCharShader)
        floatArray(dd.vertexBuffer, "vPosition", 2)
        floatArray(dd.zoneBuffer, "vZone", 1)
        floatArray(dd.zBuffer, "vZ", 1)
        uniformVecMat3(ani.transforms, "uTrans", dd.zoneCount, zoneOffset)
        uniformf(zCutoff, "uZcutoff")
        uniformf(aniSize, "uAniSize")
        uniformi(0, "uTexture0") // model texture
        uniformi(1, "uTexturea") // texture to apply for animation
        uniformi(2, "uPalette") // palette texture
        glActiveTexture(GLES20.GL_TEXTURE0)
        glBindTexture(GLES20.GL_TEXTURE_2D, dd.texture)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        glActiveTexture(GLES20.GL_TEXTURE1)
        glBindTexture(GLES20.GL_TEXTURE_2D, sparkle)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        glActiveTexture(GLES20.GL_TEXTURE2)
        // A palette of -1 falls back to the model's own palette texture.
        glBindTexture(GLES20.GL_TEXTURE_2D,
            if (palette == -1) dd.paletteName else palette)
        // Nearest filtering keeps neighbouring palette entries from being blended together.
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        val paletteStep = 4 // Put l/u texcoord on opposite corners
        // Each color owns paletteStep rows of the palette; with paletteMax 2 and color 1 the
        // height is 8, uLine is 5/8 and uLine2 is 7/8.
        val paletteHeight = (dd.paletteMax * paletteStep).toFloat()
        uniformf((drawData.color * paletteStep + 1) / paletteHeight, "uLine")
        uniformf((drawData.color * paletteStep + paletteStep - 1) / paletteHeight, "uLine2")
        glEnable(GLES20.GL_BLEND)
        glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD)
        // Alpha accumulates as source alpha plus destination alpha times one minus source alpha.
        glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
            GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        glEnable(GLES20.GL_CULL_FACE)
        // flipped swaps the culled face so the same side stays visible when the transforms reverse
        // the triangles' winding.
        glCullFace(if (flipped) GLES20.GL_FRONT else GLES20.GL_BACK)
        super.draw(dd.drawList, dd.triangles)
        glDisable(GLES20.GL_BLEND)
        glDisable(GLES20.GL_CULL_FACE)
    }
}
