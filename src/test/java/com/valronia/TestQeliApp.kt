package com.valronia

import com.google.firebase.FirebaseApp
import com.valronia.stubs.ApiServer

/**
 * QeliApp as the tests and the start run it: the host's parts a device would give first (its
 * AndroidKeyStore, Firebase's init provider) and the API server stand-in, before the app starts.
 */
class TestQeliApp : QeliApp() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        ApiServer.shared()
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
