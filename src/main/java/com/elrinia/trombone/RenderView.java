/*
 * A GLSurfaceView that draws RenderGeo on demand with an OpenGL ES 3 context. Its context factory
 * creates a second context from the same config and hands it to model.music. Each requestRender
 * first queues renderer.updateData so the data refresh runs on the GL thread ahead of the frame.
 * Contexts are not kept across pause, so the factory can run again after a resume.
 */
package com.elrinia.trombone;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class RenderView extends GLSurfaceView {
    private static final String TAG = "GLView";

    private final GeoViewModel model;
    int screenRotation;
    final RenderGeo renderer;

    public RenderGeo getRenderer() { return renderer; }

    class ECF implements GLSurfaceView.EGLContextFactory {
        // creates one context for the music renderer and one for the render thread
        RenderView renderView;
        GeoViewModel model;
        ECF(GeoViewModel m, RenderView my) {
            model = m;
            renderView=my;
        }
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            // Minor version 1 requests ES 3.1 and 0 requests ES 3.0; both contexts use these
            // attributes and, with EGL_NO_CONTEXT as share context, share no GL objects.
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                    EGLExt.EGL_CONTEXT_MINOR_VERSION_KHR, model.soundoff ? 0:1, // 3.1 only while sound is on
                    EGL14.EGL_NONE
            };
            EGLContext eglmusiccontext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            Log.e(TAG,String.format("EGL MUSIC %s (%s)",eglmusiccontext.toString(),Thread.currentThread().getName()));
            EGLContext eglcontext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            Log.e(TAG,String.format("EGL RENDER %s (%s)",eglcontext.toString(),Thread.currentThread().getName()));
            model.music.renderCallback(renderView, eglmusiccontext, display, egl);
            return eglcontext;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay eglDisplay, EGLContext eglContext) {
            // GLSurfaceView passes back the context createContext returned, so only the render
            // context is destroyed here.
            Log.e(TAG,String.format("EGL DESTROY 0x%s (%s)",eglContext.toString(),Thread.currentThread().getName()));
            egl.eglDestroyContext(eglDisplay,eglContext);
        }
    }


    public RenderView(Context ctxt, GeoViewModel model, int screen) {
        super(ctxt);
        // the context factory hands the music context to model.music
        setEGLContextFactory(new ECF(model,this));
        this.model = model;
        screenRotation = screen;
        // GLSurfaceView requires these setters before setRenderer, which also starts its GL
        // thread.
        setEGLContextClientVersion(3);
        setPreserveEGLContextOnPause(false);
        renderer = new RenderGeo(model,screen,ctxt,this);
        // 8-bit RGB with no alpha, 16-bit depth and no stencil; the RGB_888 surface format matches
        // the missing alpha.
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        getHolder().setFormat(PixelFormat.RGB_888);
        setRenderer(renderer);
        // Frames are drawn only when requestRender is called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // data in context will be lost
    }
    @Override
    public void requestRender() {
        queueEvent(new UpdateRunnable(renderer));
        super.requestRender();
    }

    public void requestRun(Runnable r) {
        queueEvent(r);
    }

    /**
     * rotateM post-multiplies, so a vector is turned first by -gps about z, then by -lat about x,
     * then by the screen rotation about z; all angles are in degrees.
     */
    float [] getRotationMatrix(float lat, float gps) {
        final float k = screenRotation;
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.rotateM(m, 0, -k, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(m, 0, -lat, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(m, 0, -gps, 0.0f, 0.0f, 1.0f);
        return m;
    }

    /*
     * queued command that calls updateData in the renderer; requestRender queues it
     * just before the superclass requestRender, so it runs in the GLThread with the render context
     * (not the music context)
     */

    class UpdateRunnable implements Runnable {
        private RenderGeo renderer;
        UpdateRunnable(RenderGeo r) {
            renderer = r;
        }
        @Override
        public void run() {
            renderer.updateData();
        }
    }
}
