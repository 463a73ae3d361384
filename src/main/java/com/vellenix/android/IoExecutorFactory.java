/*
 * Builds the executor used for poster cache disk and network work: a fixed pool of two threads
 * named "poster-cache-io" at priority 4, one below normal, so downloads yield to foreground work.
 */
package com.vellenix.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IoExecutorFactory extends Lambda implements Function0 {
    public static final IoExecutorFactory instance = new IoExecutorFactory();
    IoExecutorFactory() {
        super(0);
    }

    @Override
    public final ExecutorService invoke() {
        return Executors.newFixedThreadPool(2, IoExecutorFactory::newIoThread);
    }

    private static final Thread newIoThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "poster-cache-io");
        thread.setPriority(4);
        return thread;
    }
}
