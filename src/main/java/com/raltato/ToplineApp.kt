/*
 * Starts the Flutter application. On creation it starts Koin with the app module, then initializes
 * the Facebook SDK and activates app event logging.
 */
package com.raltato

import com.raltato.di.koinModule
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

import io.flutter.app.FlutterApplication

import org.koin.android.ext.android.startKoin

class ToplineApp : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()

        initKoin()
        initFbSdk()
    }

    private fun initKoin() {
        startKoin(this, listOf(koinModule))
    }

    private fun initFbSdk() {
        FacebookSdk.fullyInitialize()
        AppEventsLogger.activateApp(this)
    }

}
