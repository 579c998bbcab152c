package com.example.commoncodelibrary.utils;

import N5.A_2;
import N5.S_2;
import N5.x0_2;

import f4.h_2;
import f4.i_2;

public final class DispatcherProvider {

    public static final DispatcherProvider INSTANCE = new DispatcherProvider();


    private static int defaultPriority = 1;
    private static int ioPriority = 2;

    private static final h_2 scopeLazy = i_2.b(() -> createMainDispatcher());
    private static final h_2 mainDispatcherLazy = i_2.b(() -> createIoDispatcher());
    private static final h_2 ioDispatcherLazy = i_2.b(() -> createScope());


    private DispatcherProvider() {

    }

    private static final A_2 createMainDispatcher() {
        return S_2.a();
    }

    private static final A_2 createIoDispatcher() {
        return S_2.b();
    }
    private static final x0_2 createScope() {
        return S_2.c();
    }

    public final A_2 getScope() {
        return (A_2)scopeLazy.getValue();
    }

    public final A_2 getMainDispatcher() {
        return (A_2)mainDispatcherLazy.getValue();
    }
    public final x0_2 getIoDispatcher() {
        return (x0_2) ioDispatcherLazy.getValue();
    }
}
