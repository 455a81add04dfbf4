// Stand-in for the device's GL thread: calls a GLSurfaceView's Renderer on the main looper.
package standin.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does for a GLSurfaceView's Renderer what Android's GL thread does, but on the main looper and with
 * a {@link StandInGL}: once the view is attached, laid out and resumed, onSurfaceCreated, then
 * onSurfaceChanged with the view's size (again whenever it changes), then a frame; after that a frame
 * for each requestRender (every frame in RENDERMODE_CONTINUOUSLY), at most one per 16 ms of the
 * looper's clock. onPause and detaching lose the surface, so the next resume creates it again. All
 * of it is posted, never run inside the caller. No real GL thread is started.
 * Registered by {@code shadows=} in src/test/resources/robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    private static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView view;
    private final StandInGL gl = new StandInGL();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step = this::step;
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean resumed, created, dirty, posted;
    private int width, height;
    private long lastFrame = -FRAME_MS;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> schedule());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                schedule();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                created = false;
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        schedule();
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        dirty = true;
        schedule();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        handler.post(r);
    }

    @Implementation
    protected void onResume() {
        resumed = true;
        schedule();
    }

    @Implementation
    protected void onPause() {
        resumed = false;
        created = false;
    }

    private void schedule() {
        if (!posted) {
            posted = true;
            handler.postAtTime(step, Math.max(SystemClock.uptimeMillis(), lastFrame + FRAME_MS));
        }
    }

    private void step() {
        posted = false;
        int w = view.getWidth();
        int h = view.getHeight();
        if (renderer == null || !resumed || !view.isAttachedToWindow() || w == 0 || h == 0) {
            return;
        }
        if (!created) {
            created = true;
            width = height = 0;
            renderer.onSurfaceCreated(gl, null);
        }
        if (w != width || h != height) {
            width = w;
            height = h;
            dirty = true;
            renderer.onSurfaceChanged(gl, w, h);
        }
        if (dirty || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            dirty = false;
            lastFrame = SystemClock.uptimeMillis();
            renderer.onDrawFrame(gl);
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                schedule();
            }
        }
    }
}
