// Stand-in for the device under Robolectric: the app's own Application, with what a phone has before any
// app code runs: its AndroidKeyStore and its Android id.
package com.galdara.stubs

import android.provider.Settings
import com.galdara.App

class HostApp : App() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        super.onCreate()
    }

    companion object {
        const val ANDROID_ID = "5f3a9c0d2b7e4a61"
    }
}
