/*
 * Turns the outcome of an ID-and-password login into either a launch of the live screen or a
 * failCallback result. On Success it requests video info using the partner id from the login plus
 * the scheduleId and id given at construction, and it opens LiveActivity through the launcher only
 * when the reply is live info. Banned and not-started replies map to their own results, and a
 * stream error maps to LiveApiFail with the exception's message or an empty string.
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

internal class LiveIdLoginCallback(
    private val activity: ComponentActivity,
    private val token: Token,
    private val partnerUniqueId: String,
    private val scheduleId: Long,
    private val id: String,
    private val failCallback: (TwiceLiveResult, String) -> Unit,
    private val launcher: ActivityResultLauncher<Intent>,
) : (LoginResultUnited) -> Unit {
    override fun invoke(login: LoginResultUnited) {
        if (login is LoginResultUnited.Success) {
            // id is passed where the ticket callback passes a username; the returned stream is
            // subscribed here and handed to activity through addTo.
            TwiceStatus.videoInfo(activity, token, partnerUniqueId, login.partnerId, scheduleId, id)
                .subscribe({ info ->
                    when (info) {
                        is TwiceVideoInfo.TwiceLiveInfo -> {
                            val intent = Intent(activity, LiveActivity::class.java)
                            intent.putExtra("TWICE_LIVE_INFO", info)
                            intent.addFlags(newTwiceFlagTask)
                            launcher.launch(intent)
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
            // Fail passes its own reason text through, while NotAvailable and any other login
            // result get fixed messages instead.
            failCallback(TwiceLiveResult.UserAuthFail, login.reason)
        } else if (login is LoginResultUnited.NotAvailable) {
            failCallback(TwiceLiveResult.LiveNotAvailable, "방송 입장 권한 오류")
        } else {
            failCallback(TwiceLiveResult.UserAuthFail, "사용자 인증 오류")
        }
    }
}
