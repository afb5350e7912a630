// Stand-in for the Facebook SDK's analytics (com.facebook.appevents), an ad and analytics service
// that is not rebuilt here: each event is written to the log under the tag AppEventsLogger.
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.util.Log

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String) {
        Log.i(TAG, "event: $eventName")
    }

    companion object {
        private const val TAG = "AppEventsLogger"

        @JvmStatic
        fun activateApp(application: Application) = Unit

        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
