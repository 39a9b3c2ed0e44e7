/*
 * Models what a live or VOD request resolves to, as Parcelable values that can travel in an Intent
 * or Bundle. TwiceStatus produces the live cases: a full TwiceLiveInfo when the schedule has
 * started and the viewer isn't banned, or else one of the two singleton states.
 */
package kr.co.braterex.twice.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kr.co.braterex.twice.ui.vod.TwiceVodViewData

sealed class TwiceVideoInfo : Parcelable {
    @Parcelize
    data class TwiceLiveInfo(
        val schedule: TwiceLiveSchedule,
        val user: TwiceLiveUser,
        val banWord: List<String>,
        val macro: List<String>,
    ) : TwiceVideoInfo()

    @Parcelize
    object TwiceLiveBaned : TwiceVideoInfo()

    @Parcelize
    object TwiceLiveNotStarted : TwiceVideoInfo()

    @Parcelize
    data class TwiceVodListInfo(
        val vodListInfo: List<TwiceVodViewData>,
        val scheduleId: Long = 0,
        val partnerUniqueId: String = "",
    ) : TwiceVideoInfo()

    companion object {
        /**
         * Builds a TwiceVodListInfo; omitted ids fall back to the same defaults as the
         * constructor.
         */
        fun setUnitedVodData(items: List<TwiceVodViewData>, scheduleId: Long = 0, partnerUniqueId: String = "") =
            TwiceVodListInfo(items, scheduleId, partnerUniqueId)
    }
}

/**
 * Only the schedule fields the player needs, which TwiceStatus copies from the server's Schedule.
 */
@Parcelize
data class TwiceLiveSchedule(
    val scheduleId: Long,
    val partnerUniqueId: String,
    val title: String,
    val streamingUrl: String,
    val chatRoomKey: String,
) : Parcelable

/** role 이 "GUEST" 또는 null 이면 로그인하지 않은 시청자 (닉네임 입장). */
@Parcelize
data class TwiceLiveUser(val nickname: String, val role: String?) : Parcelable
