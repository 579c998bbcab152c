/*
 * Hands out the coroutine Default, IO and Main dispatchers through one shared instance. A Kotlin
 * lazy resolves each dispatcher on its first getter call and caches it for later calls.
 */
package com.example.commoncodelibrary.utils;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class DispatcherProvider {

    public static final DispatcherProvider INSTANCE = new DispatcherProvider();


    private static int defaultPriority = 1;
    private static int ioPriority = 2;

    /**
     * LazyKt.lazy without a mode argument is synchronized, so concurrent first calls still run
     * each factory only once.
     */
    private static final Lazy defaultDispatcherLazy = LazyKt.lazy(() -> createDefaultDispatcher());
    private static final Lazy ioDispatcherLazy = LazyKt.lazy(() -> createIoDispatcher());
    private static final Lazy mainDispatcherLazy = LazyKt.lazy(() -> createMainDispatcher());


    private DispatcherProvider() {

    }

    private static final CoroutineDispatcher createDefaultDispatcher() {
        return Dispatchers.getDefault();
    }

    private static final CoroutineDispatcher createIoDispatcher() {
        return Dispatchers.getIO();
    }
    private static final MainCoroutineDispatcher createMainDispatcher() {
        return Dispatchers.getMain();
    }

    /**
     * The cast restores the dispatcher type that the raw Lazy field erases.
     */
    public final CoroutineDispatcher getDefaultDispatcher() {
        return (CoroutineDispatcher)defaultDispatcherLazy.getValue();
    }

    public final CoroutineDispatcher getIoDispatcher() {
        return (CoroutineDispatcher)ioDispatcherLazy.getValue();
    }
    public final MainCoroutineDispatcher getMainDispatcher() {
        return (MainCoroutineDispatcher) mainDispatcherLazy.getValue();
    }
}
