package kr.co.braterex.twice.open

import androidx.activity.ComponentActivity
import io.reactivex.Observable
import kr.co.braterex.twice.net.data.wownet.WownetRetrofitData
import kr.co.braterex.twice.net.united.TwiceRetrofitServiceUnited
import kr.co.braterex.twice.open.token.Token
import kr.co.braterex.twice.ui.TwiceLiveSchedule
import kr.co.braterex.twice.ui.TwiceLiveUser
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.util.rx.twiceRxRetrofit

/**
 * What a live schedule shows its viewer: not started, banned, or the schedule with the viewer's role,
 * ban words and chat macros. Runs on io and answers on the main thread.
 */
object TwiceStatus {

    /** A logged-in viewer (ticket or id): the server knows the role and ban from the access token. */
    fun videoInfo(
        activity: ComponentActivity, token: Token, partnerUniqueId: String, partnerId: Long, scheduleId: Long,
        username: String
    ): Observable<TwiceVideoInfo> = liveInfo(partnerId, scheduleId, token.accessToken, null, username)

    /** A viewer who only gave a nickname enters as GUEST. */
    fun videoInfo(partnerUniqueId: String, partnerId: Long, scheduleId: Long, nickname: String): Observable<TwiceVideoInfo> =
        liveInfo(partnerId, scheduleId, null, nickname, nickname)

    private fun liveInfo(
        partnerId: Long, scheduleId: Long, accessToken: String?, nickname: String?, username: String
    ): Observable<TwiceVideoInfo> {
        val service = TwiceRetrofitServiceUnited.Schedule.create()
        return service.schedule(scheduleId).flatMap { s ->
            if (s.scheduleStatus != WownetRetrofitData.ScheduleStatus.START) {
                Observable.just<TwiceVideoInfo>(TwiceVideoInfo.TwiceLiveNotStarted)
            } else {
                service.viewer(scheduleId, partnerId, accessToken, nickname).map<TwiceVideoInfo> { viewer ->
                    if (viewer.banned) TwiceVideoInfo.TwiceLiveBaned
                    else TwiceVideoInfo.TwiceLiveInfo(
                        TwiceLiveSchedule(s.scheduleId, s.partnerUniqueId, s.title, s.streamingUrl, s.chatRoomKey),
                        TwiceLiveUser(username, if (accessToken == null) "GUEST" else viewer.role),
                        s.banWords, s.macros
                    )
                }
            }
        }.compose(twiceRxRetrofit())
    }
}
