/*
 * Runs a loaded core on a GLSurfaceView's render thread, stepping it once per draw callback
 * without reading pixels back into Java. Creation, stepping and destruction all happen on that
 * thread, through queueEvent or the renderer callbacks, while results and errors go back to the UI
 * thread through post. The volatile handle is the shared switch: a zero handle or the paused flag
 * makes each draw just clear the screen, and otherwise the draw notifies the frame listener and
 * runs one native frame.
 */
package com.vellenix.android;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class NativeRetroGlSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private volatile boolean corePaused;
    private final int[] dummyPixels;
    private volatile long frameCounter;
    private volatile Function1<? super Long, Unit> frameListener;
    private volatile long handle;
    private volatile boolean loading;
    private final AtomicBoolean ready;

    public NativeRetroGlSurfaceView(Context context) {
        super(context);
        this.dummyPixels = new int[4];
        this.ready = new AtomicBoolean(false);

        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(1);
        setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setSystemUiVisibility(5894);
    }

    public final long currentEmulatedFrame() {
        return frameCounter;
    }

    public final void destroyCore() {
        // The field is zeroed before the destroy is queued, so later draws see no handle. Queued
        // events and onDrawFrame both run on the render thread, so the destroy never overlaps a
        // running frame.
        final long h = handle;
        handle = 0L;
        if (h != 0L) {
            // A destruição roda na thread de renderização
            queueEvent(new Runnable() {
                @Override
                public final void run() {
                    try {
                        NativeRetroCore.INSTANCE.nativeDestroy(h);
                    } catch (Throwable th) {
                    }
                }
            });
        }
    }

    public final void loadCore(final String corePath, final String romPath, final String systemDir, final String saveDir,
                               final boolean fastAudio, final int audioPreset,
                               final Function1<? super Long, Unit> onLoaded, final Function1<? super String, Unit> onError) {
        // A second call while a creation is still queued or running returns at once, and none of
        // that call's callbacks are invoked.
        if (loading) return;
        loading = true;
        queueEvent(new Runnable() {
            @Override
            public final void run() {
                try {
                    final long created = NativeRetroCore.INSTANCE.nativeCreate(corePath, romPath, systemDir, saveDir,
                            fastAudio, audioPreset, true);
                    if (created == 0L) {
                        post(() -> onError.invoke("Falha ao iniciar core com renderiza\u00e7\u00e3o OpenGL"));
                    } else {
                        // The handle and the reset counter are in place before onLoaded is posted.
                        handle = created;
                        frameCounter = 0L;
                        corePaused = false;
                        post(() -> onLoaded.invoke(created));
                    }
                } catch (Throwable th) {
                    post(() -> {
                        String message = th.getMessage();
                        onError.invoke(message == null ? th.getClass().getSimpleName() : message);
                    });
                } finally {
                    loading = false;
                }
            }
        });
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onDrawFrame(GL10 gl) {
        final long h = handle;
        if (h == 0 || corePaused) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(16384);
            return;
        }
        // The listener gets the number of the frame about to run. The counter moves only on status
        // 1, so with the counter at 41 the listener sees 42 whether or not that frame succeeds.
        final long nextFrame = frameCounter + 1;
        // Falhas do listener ou do core não interrompem a renderização
        try {
            Function1<? super Long, Unit> function1 = frameListener;
            if (function1 != null) {
                function1.invoke(nextFrame);
            }
        } catch (Throwable th) {
        }
        try {
            // The 1x1 scratch array is passed only to satisfy the signature, and this view never
            // reads it.
            final int status = NativeRetroCore.INSTANCE.nativeRunFrame(h, dummyPixels, 1, 1);
            if (status == 1) {
                frameCounter = nextFrame;
            }
        } catch (Throwable th) {
        }
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Sizes are clamped to at least 1, so a zero-sized surface still gets a viewport.
        GLES20.glViewport(0, 0, RangesKt.coerceAtLeast(width, 1), RangesKt.coerceAtLeast(height, 1));
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ready.set(true);
    }

    public final void setCorePaused(boolean corePaused) {
        this.corePaused = corePaused;
    }

    public final void setEmulatedFrame(long frame) {
        // Negative values clamp to zero, so -3 becomes 0.
        this.frameCounter = RangesKt.coerceAtLeast(frame, 0L);
    }

    public final void setFrameListener(Function1<? super Long, Unit> frameListener) {
        this.frameListener = frameListener;
    }
}
