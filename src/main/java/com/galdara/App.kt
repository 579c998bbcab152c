package com.galdara

import android.app.Application
import app.ads.AppState.INSTANCE as AppState
import com.example.commoncodelibrary.utils.SecurePrefs

/** Stores the encrypted preferences every screen reads through AppState.prefs. */
open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppState.setPrefs(SecurePrefs(this, "GaldaRaSecured", "galdara"))
    }
}
