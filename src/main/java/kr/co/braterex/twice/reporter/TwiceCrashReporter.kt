/*
 * Turns on Crashlytics collection and tags reports with the host app's package name and version
 * name.
 */
package kr.co.braterex.twice.reporter

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics

object TwiceCrashReporter {
    fun initialize(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        FirebaseCrashlytics.getInstance().apply {
            setCrashlyticsCollectionEnabled(true)
            setCustomKey("package", context.packageName)
            // A missing versionName is recorded as an empty string.
            setCustomKey("version", info.versionName ?: "")
        }
    }
}
