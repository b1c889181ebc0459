/*
 * Draws a zone-deformed textured mesh with a tiled overlay texture in OpenGL ES 2.0. The vertex
 * shader moves each vertex by the 3x3 matrix its zone attribute selects and flags vertices whose z
 * exceeds the cutoff. The fragment shader discards flagged areas, samples the base texture at the
 * untransformed position, and blends in a second texture scaled by uAniSize. draw binds both
 * textures, turns on alpha blending and face culling, calls the base class draw, and then turns
 * blending and culling off again.
 */
package com.elrinia.trombone

import android.opengl.GLES20

class GLAniProgram:GLProgram() {
  fun draw(drawData:ColorDrawData, zoneOffset:Int, ani:CharAnimation, zCutoff:Float, flipped:Boolean, sparkle:Int, aniSize:Float) {
    val cdd = drawData.dd
    var dd = cdd as DrawData
    // Geometry comes from the main data; a color sub-data only supplies the texture.
    if (cdd.subDatas.isNotEmpty()) {
      dd = cdd.subDatas[drawData.color]
    }
    // Attribute reads start from the buffer's current position, so the buffers are rewound before
    // binding.
    cdd.vertexBuffer.position(0)
    cdd.zoneBuffer.position(0)
    cdd.drawList.position(0)

    startProgram(vertexAniShader, fragmentAniShader)

    floatArray(cdd.vertexBuffer, "vPosition", 2)
    floatArray(cdd.zoneBuffer, "vZone", 1)
    floatArray(cdd.zBuffer, "vZ", 1)
    // The shader declares uTrans[40], so every vZone value must index below 40.
    uniformVecMat3(ani.transforms, "uTrans", cdd.zoneCount, zoneOffset)
    uniformf(zCutoff, "uZcutoff")
    uniformf(aniSize, "uAniSize")

    // The sampler uniforms name texture units 0 and 1, matching the glActiveTexture calls below.
    uniformi(0, "uTexture0")
    uniformi(1, "uTexturea")
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dd.texture)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sparkle)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD)
    // Color is blended by source alpha, while destination alpha adds the source alpha on top of
    // the remaining coverage.
    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

    GLES20.glEnable(GLES20.GL_CULL_FACE)
    // A mirrored mesh reverses triangle winding, so culling front faces keeps the same visible
    // side.
    GLES20.glCullFace(if (flipped) GLES20.GL_FRONT else GLES20.GL_BACK)
    super.draw(cdd.drawList, cdd.triangles)
    // Blending and culling are reset so later draws start without them.
    GLES20.glDisable(GLES20.GL_BLEND)
    GLES20.glDisable(GLES20.GL_CULL_FACE)
  }

  companion object {
    private const val TAG = "GLProgram"
    /**
     * The texture coordinate is the raw position, so mesh coordinates double as texture space.
     * hide is interpolated, so it stays above zero almost everywhere in a triangle that has any
     * vertex past the cutoff.
     */
    private const val vertexAniShader =
          "\n" +
                "attribute vec2 vPosition;\n" +
                "uniform mat3 uTrans[40];\n" +
                "uniform float uZcutoff;\n" +
                "attribute float vZone;\n" +
                "attribute float vZ;\n" +
                "varying vec2 texcoord;\n" +
                "varying float hide;\n" +
                "void main() {\n" +
                "  texcoord = vPosition;\n" +
                "  vec3 rawPos = vec3(vPosition[0], vPosition[1], 1.0);\n" +
                "  // Index doesn't work on my opengl2.1 phone.  Only index 0 is good.\n" +
                "  //vec3 pos = uTrans[int(vZone) * 0] * rawPos;\n" +
                "  vec3 pos = uTrans[int(vZone)] * rawPos;   \n" +
                "  hide = (vZ > uZcutoff) ? 1.0 : 0.0;\n" +
                "  gl_Position = vec4(pos[0], pos[1], 0.5, 1.0);\n" +
                "}\n"
    /**
     * Output alpha comes only from the base texture, so the overlay changes color but not
     * coverage; an overlay alpha of 0.25 gives 75% base color and 25% overlay color.
     */
    private const val fragmentAniShader =
          "\n" +
                "precision lowp float;\n" +
                "uniform sampler2D uTexture0;\n" +
                "uniform sampler2D uTexturea;\n" +
                "uniform float uAniSize;\n" +
                "varying float hide;\n" +
                "varying vec2 texcoord;\n" +
                "void main() {\n" +
                "  if (hide > 0.0) { discard; }\n" +
                "  vec4 tcolor = texture2D(uTexture0, texcoord);\n" +
                "  vec4 acolor = texture2D(uTexturea, texcoord * uAniSize);\n" +
                "  vec3 fcolor = mix(tcolor.rgb, acolor.rgb, acolor.a);\n" +
                "  gl_FragColor = vec4(fcolor, tcolor[3]);\n" +
                "}\n"
  }
}
