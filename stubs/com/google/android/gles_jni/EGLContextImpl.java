// Stand-in for the device's EGL context handle, which EGL10 makes for EGL_NO_CONTEXT and which
// would link the device's GL library: a plain object that hands out no GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long handle) {}

    @Override
    public GL getGL() {
        return null;
    }
}
