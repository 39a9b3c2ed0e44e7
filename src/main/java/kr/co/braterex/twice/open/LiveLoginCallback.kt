/*
 * Handles a ticket-based login result the same way as the ID login callback, except that the
 * launcher may be null. A Success triggers a video info request for the partner id from the login,
 * and live info opens LiveActivity. Banned, not-started and request-error replies go to
 * failCallback, as do Fail, NotAvailable and any other login result.
 */
package kr.co.braterex.twice.open

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import kr.co.braterex.twice.open.result.TwiceLiveResult
import kr.co.braterex.twice.open.token.Token
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.braterex.twice.util.newTwiceFlagTask
import kr.co.braterex.twice.util.rx.addTo

internal class LiveLoginCallback(
    private val activity: ComponentActivity,
    private val token: Token,
    private val partnerUniqueId: String,
    private val scheduleId: Long,
    private val username: String,
    private val failCallback: (TwiceLiveResult, String) -> Unit,
    private val launcher: ActivityResultLauncher<Intent>?,
) : (LoginResultUnited) -> Unit {
    override fun invoke(login: LoginResultUnited) {
        if (login is LoginResultUnited.Success) {
            TwiceStatus.videoInfo(activity, token, partnerUniqueId, login.partnerId, scheduleId, username)
                .subscribe({ info ->
                    when (info) {
                        is TwiceVideoInfo.TwiceLiveInfo -> {
                            val intent = Intent(activity, LiveActivity::class.java)
                            intent.putExtra("TWICE_LIVE_INFO", info)
                            intent.addFlags(newTwiceFlagTask)

                            // With no launcher, the screen is started with startActivityForResult
                            // and request code 248, so its result arrives through the activity's
                            // own onActivityResult rather than through a launcher callback.
                            if (launcher != null) launcher.launch(intent)
                            else activity.startActivityForResult(intent, 248)
                        }

                        is TwiceVideoInfo.TwiceLiveBaned -> failCallback(TwiceLiveResult.BanedUser, "")

                        is TwiceVideoInfo.TwiceLiveNotStarted -> failCallback(TwiceLiveResult.LiveNotStarted, "")

                        else -> {}
                    }
                }, { ex ->
                    failCallback(TwiceLiveResult.LiveApiFail, ex.localizedMessage ?: "")
                })
                .addTo(activity)
        } else if (login is LoginResultUnited.Fail) {
            // login.reason is passed through unchanged, while the two remaining branches supply
            // fixed messages.
            failCallback(TwiceLiveResult.UserAuthFail, login.reason)
        } else if (login is LoginResultUnited.NotAvailable) {
            failCallback(TwiceLiveResult.LiveNotAvailable, "방송 입장 권한 오류")
        } else {
            failCallback(TwiceLiveResult.UserAuthFail, "사용자 인증 오류")
        }
    }
}
