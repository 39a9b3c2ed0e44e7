package kr.co.braterex.twice.ui.live.player

import android.util.Log
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Player events of the live player fragment: a playback error is logged and reported (ExoManager
 * itself retries an RTMP stream as HLS).
 */
class PlayerListener(private val fragment: LivePlayerFragment) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Log.e("PlayerListener", "${fragment.javaClass.simpleName}: ${error.errorCodeName}", error)
        runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()?.recordException(error)
    }
}
