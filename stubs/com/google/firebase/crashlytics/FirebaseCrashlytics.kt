// Stand-in for Firebase Crashlytics (not served): logs what it is given and keeps it for tests to read.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.Collections

class FirebaseCrashlytics private constructor() {
    val recordedExceptions: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())
    val customKeys: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())
    var lastUserId: String? = null
        private set
    var collectionEnabled = false
        private set

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recordException $customKeys", throwable)
        recordedExceptions += throwable
    }

    fun setUserId(identifier: String) {
        Log.i(TAG, "setUserId $identifier")
        lastUserId = identifier
    }

    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "setCustomKey $key=$value")
        customKeys[key] = value
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        Log.i(TAG, "setCrashlyticsCollectionEnabled $enabled")
        collectionEnabled = enabled
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        /**
         * Hands out one shared instance with no FirebaseApp needed, while the library's
         * getInstance throws IllegalStateException when the default FirebaseApp is not
         * initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
