/*
 * Prepares the keystore, a random device id for each run, the shared ApiServer and Firebase, all
 * before super.onCreate, so the app's own startup already finds them.
 */
package com.valronia

import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.valronia.stubs.ApiServer
import java.util.UUID

/**
 * QeliApp as the tests and the start run it: the host's parts a device would give first (its
 * AndroidKeyStore, its device id, Firebase's init provider) and the API server stand-in, before the app starts.
 */
class TestQeliApp : QeliApp() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "device-" + UUID.randomUUID())
        ApiServer.shared()
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
