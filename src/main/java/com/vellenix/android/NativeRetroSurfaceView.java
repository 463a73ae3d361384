/*
 * Shows a core's output on a plain View by running the core on a background thread and copying
 * finished frames into a Bitmap. attachCore stores the handle and starts the loop. The loop steps
 * the core about every 16.7 ms, fills a fixed 1024x768 int buffer, and copies the active region
 * into the bitmap under bitmapLock. onDraw, on the UI thread, scales that bitmap to fit the view,
 * and shows a dimmed overlay with the current message until the first frame arrives. detachCore
 * stops and joins the loop, so it has to run before the handle is freed.
 */
package com.vellenix.android;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class NativeRetroSurfaceView extends View implements Runnable {
    private int activeHeight;
    private int activeWidth;
    private Bitmap bitmap;
    /**
     * This is the row stride of framePixels, and reported frame sizes are clamped to it and to
     * bufferHeight.
     */
    private final int bufferHeight;
    private final int bufferWidth;
    private volatile boolean corePaused;
    private volatile long frameCounter;
    private volatile Function1<? super Long, Unit> frameListener;
    private long handle;
    private volatile boolean hasFrame;
    private volatile long lastFrameTimeMs;
    private boolean lowRamMode;
    private String message;
    private final Paint paint;
    /**
     * Only every renderEvery-th loop iteration is copied into the bitmap: 2 in low-RAM mode,
     * otherwise 1.
     */
    private int renderEvery;
    private final Paint textPaint;
    private Thread thread;
    private final AtomicBoolean running;
    /**
     * Guards bitmap, activeWidth and activeHeight between the video thread, which replaces and
     * fills the bitmap, and onDraw, which reads it.
     */
    private final Object bitmapLock = new Object();

    private int[] framePixels = new int[1024 * 768];

    public NativeRetroSurfaceView(Context context) {
        super(context);
        Paint paint = new Paint(1);
        paint.setColor(-1);
        paint.setTextSize(26.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        this.textPaint = paint;
        this.paint = new Paint(2);
        this.running = new AtomicBoolean(false);
        this.bufferWidth = 1024;
        this.bufferHeight = 768;
        this.activeWidth = 256;
        this.activeHeight = 240;

        bitmap = Bitmap.createBitmap(256, 240, Bitmap.Config.ARGB_8888);
        message = "Carregando motor nativo...";
        this.lowRamMode = detectLowRam(context);
        this.renderEvery = this.lowRamMode ? 2 : 1;

        setBackgroundColor(0);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        if (Build.VERSION.SDK_INT >= 26) {
            setImportantForAutofill(2);
        }
    }

    /**
     * Counts the device as low on RAM if the system flags it that way, or if total memory is known
     * and at most 2,400,000,000 bytes. Any exception also counts as low. With no ActivityManager,
     * totalMem stays 0 and the result is false.
     */
    private final boolean detectLowRam(Context context) {
        try {
            Object systemServiceObj = context.getSystemService("activity");
            ActivityManager manager = systemServiceObj instanceof ActivityManager
                    ? (ActivityManager) systemServiceObj
                    : null;

            if (manager != null && manager.isLowRamDevice()) {
                return true;
            }

            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (manager != null) {
                manager.getMemoryInfo(info);
            }

            long totalMem = info.totalMem;
            return 1L <= totalMem && totalMem < 2400000001L;
        } catch (Exception e) {
            return true;
        }
    }

    private void startLoop() {
        // No thread is started before a handle is set or while a loop is already running, so
        // attachCore during a live loop starts nothing new.
        if (handle != 0L && !running.get()) {
            running.set(true);
            Thread thread = new Thread(this, "native-retro-video");
            thread.setPriority(lowRamMode ? 5 : 6);
            thread.start();
            this.thread = thread;
        }
    }

    public final void attachCore(long handle) {
        this.handle = handle;
        this.hasFrame = false;
        this.frameCounter = 0L;
        this.lastFrameTimeMs = 0L;
        this.corePaused = false;
        startLoop();
    }

    public final long currentEmulatedFrame() {
        return frameCounter;
    }

    public final void detachCore() {
        // The stop flag is set first, then the thread's current frame is waited for, so no loop
        // outlives the handle (which the caller may destroy next) or runs beside a new one. The
        // handle is cleared only after the join.
        running.set(false);
        try {
            Thread thread = this.thread;
            if (thread != null) {
                thread.join();
            }
        } catch (Exception e) {
        }
        this.thread = null;
        this.handle = 0L;
        this.hasFrame = false;
    }

    public final void forceFullFrameRendering() {
        // Has the same effect as setLowRamMode(false). With lowRamMode off, the loop can no longer
        // raise renderEvery back to 2 when it falls behind.
        this.lowRamMode = false;
        this.renderEvery = 1;
        this.paint.setFilterBitmap(true);
        this.paint.setDither(true);
    }

    public final boolean hasRenderedFrame() {
        return this.hasFrame;
    }

    public final long lastRenderedFrameTime() {
        return this.lastFrameTimeMs;
    }

    @Override // android.view.View
    protected void onDetachedFromWindow() {
        detachCore();
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.hasFrame) {
            canvas.drawColor(Color.argb(112, 0, 0, 0));
            String text = this.message;
            if (StringsKt.isBlank(text)) {
                text = "Carregando imagem do jogo...";
            }
            canvas.drawText(text, getWidth() / 2.0f, getHeight() / 2.0f, this.textPaint);
            return;
        }

        canvas.drawColor(-16777216);
        synchronized (this.bitmapLock) {
            if (!bitmap.isRecycled()) {
                // Escala mantendo a proporção e centraliza
                float dw = RangesKt.coerceAtLeast((float) getWidth(), 1.0f);
                float dh = RangesKt.coerceAtLeast((float) getHeight(), 1.0f);
                float sw = RangesKt.coerceAtLeast((float) activeWidth, 1.0f);
                float sh = RangesKt.coerceAtLeast((float) activeHeight, 1.0f);
                // A 1080x1920 view and a 256x240 frame give scale min(4.21875, 8) = 4.21875, so
                // the frame is drawn 1080 by 1012.5 with top at 453.75, leaving equal bands above
                // and below.
                float scale = Math.min(dw / sw, dh / sh);
                float drawW = sw * scale;
                float drawH = sh * scale;
                float left = (dw - drawW) / 2.0f;
                float top = (dh - drawH) / 2.0f;
                canvas.drawBitmap(bitmap, null, new RectF(left, top, left + drawW, top + drawH), paint);
            }
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        // The schedule is absolute: nextFrameNs grows by a fixed step each iteration, so a short
        // overrun is made up by skipping the sleep on the next iterations.
        long nextFrameNs = System.nanoTime();
        int frameIndex = 0;

        while (running.get() && handle != 0L) {
            long frameStartNs = System.nanoTime();
            int status;
            if (!corePaused) {
                // The listener gets the number of the frame about to run, and frameCounter moves
                // only when the core returns 1.
                long nextFrame = frameCounter + 1;
                try {
                    Function1<? super Long, Unit> function1 = this.frameListener;
                    if (function1 != null) {
                        function1.invoke(nextFrame);
                    }
                } catch (Throwable th) {
                }

                try {
                    // setPixels below reads this buffer with bufferWidth as the row stride.
                    status = NativeRetroCore.INSTANCE.nativeRunFrame(handle, this.framePixels, this.bufferWidth, this.bufferHeight);
                    if (status == 1) {
                        frameCounter = nextFrame;
                    }
                } catch (Throwable th) {
                    status = 0;
                }
            } else {
                status = 0;
            }
            // Counts every iteration, including paused and failed ones, so the render-every test
            // follows loop iterations rather than emulated frames.
            frameIndex++;

            int renderEvery = this.renderEvery;
            // With renderEvery at 2, successful frames on iterations 2, 4 and 6 are copied. The
            // first successful frame is always copied, because hasFrame is still false.
            boolean drawNow = status == 1
                    && (renderEvery <= 1 || frameIndex % renderEvery == 0 || !hasFrame);
            if (drawNow) {
                int w;
                try {
                    w = NativeRetroCore.INSTANCE.nativeGetFrameWidth(handle);
                } catch (Throwable th) {
                    w = this.activeWidth;
                }
                int h;
                try {
                    h = NativeRetroCore.INSTANCE.nativeGetFrameHeight(handle);
                } catch (Throwable th) {
                    h = this.activeHeight;
                }
                // A reported width of 0 or 2000 becomes 1 or 1024, so the copy stays inside
                // framePixels.
                int newWidth = RangesKt.coerceIn(w, 1, this.bufferWidth);
                int newHeight = RangesKt.coerceIn(h, 1, this.bufferHeight);

                synchronized (this.bitmapLock) {
                    // A new bitmap is allocated only when the size changed or the old one was
                    // recycled; otherwise the same one is refilled.
                    boolean changed = newWidth != this.activeWidth
                            || newHeight != this.activeHeight
                            || this.bitmap.getWidth() != newWidth
                            || this.bitmap.getHeight() != newHeight
                            || this.bitmap.isRecycled();
                    if (changed) {
                        this.activeWidth = newWidth;
                        this.activeHeight = newHeight;
                        this.bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                    }
                    try {
                        this.bitmap.setPixels(this.framePixels, 0, this.bufferWidth, 0, 0, this.activeWidth, this.activeHeight);
                        this.hasFrame = true;
                        this.lastFrameTimeMs = System.currentTimeMillis();
                    } catch (Throwable th) {
                    }
                }

                postInvalidateOnAnimation();
            } else if (!hasFrame) {
                // Until a frame exists, this keeps invalidating so the overlay message is redrawn.
                postInvalidateOnAnimation();
            }

            // 16,666,666 ns is one period at 60 iterations per second.
            nextFrameNs += 16666666L;
            long currentNs = System.nanoTime();
            long waitNs = nextFrameNs - currentNs;

            // Sleeps only when more than 2 ms early, and in whole milliseconds, so a 5.9 ms wait
            // sleeps 5 ms.
            if (waitNs > 2000000L) {
                try {
                    Thread.sleep(waitNs / 1000000L);
                } catch (Exception e) {
                }
            } else if (currentNs - frameStartNs > 34000000L || waitNs < -50000000L) {
                // Atrasado: reduz a taxa de desenho em modo de pouca RAM e reinicia o relógio
                if (this.lowRamMode && this.renderEvery < 2) {
                    this.renderEvery = 2;
                }
                // An iteration over 34 ms, or a schedule more than 50 ms behind, resets the clock
                // to now. That drops the backlog instead of running catch-up iterations back to
                // back.
                nextFrameNs = currentNs;
            }
        }
    }

    public final void setCorePaused(boolean corePaused) {
        this.corePaused = corePaused;
    }

    public final void setEmulatedFrame(long frame) {
        this.frameCounter = RangesKt.coerceAtLeast(frame, 0L);
    }

    public final void setFrameListener(Function1<? super Long, Unit> frameListener) {
        this.frameListener = frameListener;
    }

    public final void setLowRamMode(boolean lowRamMode) {
        this.lowRamMode = lowRamMode;
        renderEvery = lowRamMode ? 2 : 1;
        // Bitmap filtering and dithering are turned on when the flag is off, and off when it is
        // on.
        this.paint.setFilterBitmap(!lowRamMode);
        this.paint.setDither(!lowRamMode);
    }

    public final void setMessage(String message) {
        this.message = message;
        // postInvalidate lets this be called from outside the UI thread. The text shows only until
        // the first frame is copied.
        postInvalidate();
    }
}
