// Stand-in for the device's GL host: plays GLSurfaceView's part, which under Robolectric never
// gets a surface. On resume its own thread hands the view's EGLContextFactory the plain EGL10 of
// EGLImpl, then calls the renderer's onSurfaceCreated and onSurfaceChanged with the view's
// size; each requestRender runs the queued events, then onDrawFrame; on pause it destroys the
// context. No pixels are drawn; the renderer's GL10 does nothing.
package host;

import android.opengl.GLSurfaceView;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class GLHostStandIn extends ShadowSurfaceView {
    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private GLSurfaceView.EGLContextFactory contextFactory;
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final Object lock = new Object();
    private boolean renderRequested;
    private volatile boolean running;
    private Thread thread;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
        contextFactory = factory;
    }

    /**
     * Ignored: frames draw only after requestRender, whereas GLSurfaceView's default continuous
     * mode redraws on its own.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {}

    @Implementation
    protected void queueEvent(Runnable r) {
        events.add(r);
        wake(false);
    }

    @Implementation
    protected void requestRender() {
        wake(true);
    }

    @Implementation
    protected void onResume() {
        if (running || renderer == null) return;
        running = true;
        thread = new Thread(this::runGl, "GLThread");
        thread.start();
    }

    @Implementation
    protected void onPause() {
        if (!running) return;
        running = false;
        wake(false);
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void wake(boolean render) {
        synchronized (lock) {
            if (render) renderRequested = true;
            lock.notifyAll();
        }
    }

    private void runGl() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, null, configs, 1, new int[1]);
        EGLConfig config = configs[0];
        EGLContext context = contextFactory == null
                ? egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null)
                : contextFactory.createContext(egl, display, config);
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);
        boolean created = false;
        while (running) {
            // onSurfaceCreated and onSurfaceChanged run once, after the view is laid out with a
            // nonzero size, and never again on a resize, unlike GLSurfaceView.
            if (!created && view.getWidth() > 0 && view.getHeight() > 0) {
                renderer.onSurfaceCreated(gl, config);
                renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
                created = true;
            }
            boolean draw;
            synchronized (lock) {
                if (events.isEmpty() && !renderRequested && running) {
                    try {
                        lock.wait(created ? 1000 : 20);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                draw = renderRequested && created;
                if (draw) renderRequested = false;
            }
            for (Runnable r = events.poll(); r != null; r = events.poll()) r.run();
            if (draw) renderer.onDrawFrame(gl);
        }
        if (contextFactory == null) egl.eglDestroyContext(display, context);
        else contextFactory.destroyContext(egl, display, context);
    }
}
