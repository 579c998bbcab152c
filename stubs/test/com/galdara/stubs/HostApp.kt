// Stand-in for the device under Robolectric: the app's own Application, with the key store stand-in
// installed first (a phone has its AndroidKeyStore before any app code runs).
package com.galdara.stubs

import com.galdara.App

class HostApp : App() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        super.onCreate()
    }
}
