/*
 * Sets up the library when the provider is created: it turns on vector compat below Lollipop,
 * verifies the app, starts crash reporting, and starts the emoji download for "common" when chat
 * emoticons are enabled.
 */
package kr.co.braterex.twice

import android.app.Application
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import kr.co.braterex.twice.reporter.TwiceCrashReporter
import kr.co.braterex.twice.vendor.TwiceOptions
import kr.co.braterex.twice.vendor.Vendor

class TwiceContentProvider: TwiceBaseContentProvider() {
    override fun onCreate(): Boolean {
        val context = context as Application
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
        Vendor.verifyApp(context)
        TwiceCrashReporter.initialize(context)
        if (TwiceOptions.Chat.useChatEmoticon) Emoji.init(context, "common")
        return true
    }

    companion object
}
