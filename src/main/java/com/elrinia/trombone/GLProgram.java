package com.elrinia.trombone;

import android.opengl.GLES20;
import android.opengl.GLES31;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Foundation class for an OpenGl Program class,
 * holds the program built from the vertex and fragment shaders
 * together with the drawing and cleanup routines.
 *
 * The drawList holds the indices that are used to assign
 * vertex coordinates to triangles.
 */

public class GLProgram {

    private static final String TAG = "GLProgram";

    /* Members */

    /**
     * programId is zero before initialization
     */
    int programId = 0;

    /**
     * arrays keeps track of the enabled attribute array ids,
     * purely for cleanup purposes.
     */
    ArrayList<Integer> arrays = new ArrayList<>();

    /**
     * intermediate variables holding mesh size and associated max vertex counts
     */
    int maxGrid = 15;   // #cells
    /**
     * With maxGrid = 15 this is 16 * 16 * 2 + 100 = 612.
     */
    int maxPanels = (maxGrid + 1) * (maxGrid + 1) * 2 + 100;

    /**
     * used number of displayed triangles,
     * the polyCount is the number of vertices drawn as a polyline
     */
    int triangleCount = 0;
    /**
     * This is the vertex count used by drawPolyline() with no arguments, starting from vertex 0.
     */
    int polyCount = 0;

    /**
     * drawing buffer and its max size
     */
    int maxT = 5000;

    /**
     * draw() reads this list from position 0 for triangleCount triangles.
     */
    ShortBuffer drawListBuffer;

    /**
     * Constructor allocates the drawListBuffer
     */
    GLProgram() {
        // initialize byte buffer for the index list
        ByteBuffer dlb = ByteBuffer.allocateDirect(3 * maxT * 4);
        // Native order is needed because GL reads this memory directly. It must be set before
        // asShortBuffer, since the view keeps the byte order in force when it is created.
        dlb.order(ByteOrder.nativeOrder());
        // 3 * 5000 * 4 = 60000 bytes, which as shorts gives 30000 index entries. These are indices
        // of GL_UNSIGNED_SHORT type, so vertex numbers range from 0 to 65535.
        drawListBuffer = dlb.asShortBuffer();
    }

    /**
     * startProgram compile the vertex and fragment shaders
     * and start the program
     * @param shaderCodeV the Vertex program code
     * @param shaderCodeF the Fragment program code
     */
    void startProgram(String shaderCodeV, String shaderCodeF) {

        // prepare shaders and OpenGL program
        if (programId == 0) {
            // A failed compile is only logged by loadShader, and the shader id is returned anyway.
            int vertexShader = loadShader(GLES31.GL_VERTEX_SHADER, shaderCodeV);
            int fragmentShader = loadShader(GLES31.GL_FRAGMENT_SHADER, shaderCodeF);

            // A nonzero programId means the program is already linked, so later calls only select
            // it with glUseProgram.
            programId = GLES20.glCreateProgram();             // create empty OpenGL ES Program
            GLES20.glAttachShader(programId, vertexShader);   // add the vertex shader to program
            GLES20.glAttachShader(programId, fragmentShader); // add the fragment shader to program
            GLES20.glLinkProgram(programId);                  // create OpenGL ES program executables
            GLES20.glDeleteShader(vertexShader);              // freed once the program is deleted
            GLES20.glDeleteShader(fragmentShader);
            checkGlError("Program");
            Log.d(TAG, "new program " + programId);
        }

        // use the program
        GLES20.glUseProgram(programId);

    }

    /**
     * uniformMatrix sets a 4x4 float matrix uniform
     * @param mat the new matrix
     * @param name the label of the uniform matrix
     */
    void uniformMatrix(float[] mat, String name) {

        // -1 also comes back for a uniform the shader declares but never uses, because linking
        // drops it.
        int mati = GLES20.glGetUniformLocation(programId, name);
        if (mati == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(mati, 1, false, mat, 0);
        checkGlError("glUniformMatrix4fv");

    }

    /**
     * uniformMatrix2 sets a 2x2 float matrix uniform
     * @param mat the new matrix
     * @param name the label of the uniform matrix
     */
    void uniformMatrix2(float[] mat, String name) {

        int mati = GLES20.glGetUniformLocation(programId, name);
        if (mati == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix2fv(mati, 1, false, mat, 0);
        checkGlError("glUniformMatrix2fv");

    }

    /**
     * uniformMatrix3 sets a 3x3 float matrix uniform
     * @param mat the new matrix
     * @param name the label of the uniform matrix
     */
    void uniformMatrix3(float[] mat, String name) {

        int mati = GLES20.glGetUniformLocation(programId, name);
        if (mati == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix3fv(mati, 1, false, mat, 0);
        checkGlError("glUniformMatrix3fv");

    }

    /**
     * uniformVec3 passes a vec3 to OpenGl, for use in shaders
     * @param points the actual array
     * @param name  the label of the uniform
     */
    void uniformVec3(float[] points, String name) {
        int uniform = GLES20.glGetUniformLocation(programId, name);

        checkGlError("glGetUniformLocation");
        GLES20.glUniform3fv(uniform, 1, points, 0);
        // The uniform is set before this check. GL ignores location -1 without error, so the
        // exception still follows.
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        checkGlError("glUniform3fv");
    }

    /**
     * uniformVecVec4 passes an array of vec4 to OpenGl, for use in shaders
     * @param points the actual array
     * @param name  the label of the uniform
     * @param count the number of vec4 elements
     */
    void uniformVecVec4(float[] points, String name, int count) {
        int uniform = GLES20.glGetUniformLocation(programId, name);

        checkGlError("glGetUniformLocation");
        GLES20.glUniform4fv(uniform, count, points, 0);
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        checkGlError("glUniform4fv");
    }

    /**
     * uniformVecMat3 passes an array of transposed 3x3 matrices to OpenGl, for use in shaders
     * @param points the actual array
     * @param name  the label of the uniform
     * @param countMat the number of matrices
     * @param start the index of the first matrix in the array
     */
    void uniformVecMat3(float[] points, String name, int countMat, int start) {

        int uniform = GLES20.glGetUniformLocation(programId, name);
        checkGlError("glGetUniformLocation");
        // The matrices are transposed on upload. The offset is in floats, e.g. start = 2 skips 18
        // floats.
        GLES20.glUniformMatrix3fv(uniform, countMat, true, points, start * 9);
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        checkGlError("glUniform4fv");
    }

    /**
     * uniformVecFloat passes an array of floats to OpenGl, for use in shaders
     * @param points the actual array
     * @param name  the label of the uniform
     * @param count the number of floats
     */
    void uniformVecFloat(float[] points, String name, int count) {
        int uniform = GLES20.glGetUniformLocation(programId, name);

        checkGlError("glGetUniformLocation");
        // count floats are read, starting at index 0 of points.
        GLES20.glUniform1fv(uniform, count, points, 0);
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        checkGlError("glUniform4fv");
    }

    /**
     * uniformVec4 passes a vec4 to OpenGl, for use in shaders
     * @param points the actual array
     * @param name  the label of the uniform
     */
    void uniformVec4(float[] points, String name) {
        int uniform = GLES20.glGetUniformLocation(programId, name);
        checkGlError("glGetUniformLocation");
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        GLES20.glUniform4fv(uniform, 1, points, 0);
        checkGlError("glUniform4fv");
    }

    /**
     * uniformVec2 passes a vec2 to OpenGl, for use in shaders
     * @param points the actual array
     * @param name  the label of the uniform
     */
    void uniformVec2(float[] points, String name) {
        int uniform = GLES20.glGetUniformLocation(programId, name);
        checkGlError("glGetUniformLocation");
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        GLES20.glUniform2fv(uniform, 1, points, 0);
        checkGlError("glUniform2fv");
    }

    /**
     * uniformf passes a float value to OpenGl, for use in shaders
     * @param value the actual value
     * @param name  the label of the uniform
     */
    void uniformf(float value, String name) {
        int uniform = GLES20.glGetUniformLocation(programId, name);
        checkGlError("glGetUniformLocation");
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        GLES20.glUniform1f(uniform, value);
        checkGlError("glUniform3fv");
    }

    /**
     * uniformi passes an integer value to OpenGl, for use in shaders
     * @param value the actual value
     * @param name  the label of the uniform
     */
    void uniformi(int value, String name) {
        int uniform = GLES20.glGetUniformLocation(programId, name);
        checkGlError("glGetUniformLocation");
        if (uniform == -1) {
            throw new RuntimeException("No uniform:" + name);
        }
        GLES20.glUniform1i(uniform, value);
        checkGlError("glUniform3fv");
    }

    /**
     * floatArray is used to pass an array to OpenGL programs via their shaders
     * @param data the array that is passed
     * @param name the symbolic label that is used to load the data
     * @param n the length of a single item (up to 4)
     */
    void floatArray(FloatBuffer data, String name, int n) {
        floatArray(data, name, n, 0);
    }

    /**
     * start is a float index into data, not a byte offset.
     */
    void floatArray(FloatBuffer data, String name, int n, int start) {
        ((Buffer) data).position(start);

        int location = GLES20.glGetAttribLocation(programId, name);
        // A missing attribute is only logged here. Location -1 then makes
        // glEnableVertexAttribArray raise GL_INVALID_VALUE, which checkGlError turns into an
        // exception.
        if (location == -1) Log.d(TAG, "Bad glGetAttribLocation:" + name);

        GLES20.glEnableVertexAttribArray(location);
        checkGlError("glEnableVertexAttribArray");

        // This is a client-side array: GL reads from data at its current position when the draw
        // call runs, so the buffer must stay unchanged until then. A stride of n * 4 bytes means
        // tightly packed floats, e.g. n = 3 gives 12 bytes per item.
        GLES20.glVertexAttribPointer(location, n, GLES31.GL_FLOAT, false, n * 4, data);
        checkGlError("glVertexAttribPointer");
        // Every enabled location is recorded so that finish or drawPolyline can disable it. A
        // location added twice is disabled twice.
        arrays.add(location);
    }

    /**
     * draw draws the triangles listed in the drawListBuffer
     */
    void draw() {
        draw(drawListBuffer, triangleCount, 0, true);
    }

    /**
     * draw draws the triangles listed in the given index buffer
     * @param buff the buffer containing the triangle points
     * @param count the number of triangles
     */
    void draw(ShortBuffer buff, int count) {
        draw(buff, count, 0, true);
    }

    /**
     * draw draws the triangles listed in the given index buffer,<br>
     * the indices are passed as GL_UNSIGNED_SHORT
     * @param draw the buffer containing the triangle points
     * @param count the number of triangles
     * @param start the first element of the buffer to be used
     * @param finished if set to true, the attribute arrays are disabled
     */
    void draw(ShortBuffer draw, int count, int start, boolean finished) {
        ((Buffer) draw).position(start);
        // count is in triangles, so 3 * count indices are read, starting at short index start.
        GLES20.glDrawElements(GLES31.GL_TRIANGLES, 3 * count,
                GLES31.GL_UNSIGNED_SHORT, draw);
        checkGlError("draw");
        // Pass finished = false to issue several draws with the same attribute arrays, then call
        // finish once.
        if (finished) finish();
    }

    /**
     * finish disables the vertex buffer array after drawing is finished
     */
    void finish() {
        for (int i = 0; i < arrays.size(); i++) {
            GLES20.glDisableVertexAttribArray(arrays.get(i));
        }
        // Clearing the list lets the next draw start with no stale attribute locations.
        arrays.clear();
    }

    /**
     * drawPolyline draws the first polyCount vertices as a line strip
     */
    void drawPolyline() {
        drawPolyline(0, polyCount);
    }

    /**
     * drawPolyline draws the vertices as a line strip
     * and disables the attribute arrays afterwards
     * @param start the first vertex to be drawn
     * @param count the number of vertices
     */
    void drawPolyline(int start, int count) {
        // Unlike draw, this always disables the attribute arrays afterwards.
        GLES20.glDrawArrays(GLES31.GL_LINE_STRIP, start, count);
        checkGlError("draw");
        for (int i = 0; i < arrays.size(); i++) {
            GLES20.glDisableVertexAttribArray(arrays.get(i));
        }
        arrays.clear();
    }

    /**
     * clean deletes the program
     */
    void clean() {
        if (programId != 0) {
            Log.d(TAG, "delete program " + programId);
            GLES20.glDeleteProgram(programId);
        }
        // After clean, the next startProgram compiles and links the shaders again.
        programId = 0;
    }

    /**
     * resets the program to zero drawing buffer
     */
    void reset() {
        ((Buffer) drawListBuffer).clear();
        // Buffer contents stay in place, but with both counts at zero draw and drawPolyline draw
        // nothing until they are set again.
        triangleCount = 0;
        polyCount = 0;
    }

    /**
     * checkGlError logs an OpenGl Error and throws
     * @param op the text describing the routine that produced the error
     */
    public static void checkGlError(String op) {
        int error;
        // This throws on the first error found, so any further queued error flags stay set and are
        // reported by the next check.
        while ((error = GLES20.glGetError()) != GLES31.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * loadShader returns a compiled shader
     * @param type the type of the shader
     * @param shaderCode the actual shader
     * @return the compiled shader
     */
    public static int loadShader(int type, String shaderCode) {
        // Only the first entry is read back.
        IntBuffer params = IntBuffer.allocate(2);

        // create a vertex shader type (GLES31.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES31.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);

        // compile & report
        GLES31.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, params);
        // Zero means the compile failed. The info log holds the compiler's messages.
        if (params.get(0) == 0) {
            Log.e(TAG, "loadShader : " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

}
