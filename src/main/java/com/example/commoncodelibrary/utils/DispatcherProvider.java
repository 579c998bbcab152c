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

    private static final Lazy scopeLazy = LazyKt.lazy(() -> createMainDispatcher());
    private static final Lazy mainDispatcherLazy = LazyKt.lazy(() -> createIoDispatcher());
    private static final Lazy ioDispatcherLazy = LazyKt.lazy(() -> createScope());


    private DispatcherProvider() {

    }

    private static final CoroutineDispatcher createMainDispatcher() {
        return Dispatchers.getDefault();
    }

    private static final CoroutineDispatcher createIoDispatcher() {
        return Dispatchers.getIO();
    }
    private static final MainCoroutineDispatcher createScope() {
        return Dispatchers.getMain();
    }

    public final CoroutineDispatcher getScope() {
        return (CoroutineDispatcher)scopeLazy.getValue();
    }

    public final CoroutineDispatcher getMainDispatcher() {
        return (CoroutineDispatcher)mainDispatcherLazy.getValue();
    }
    public final MainCoroutineDispatcher getIoDispatcher() {
        return (MainCoroutineDispatcher) ioDispatcherLazy.getValue();
    }
}
