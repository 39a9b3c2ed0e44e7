/*
 * Holds the shapes Gson fills from the server's JSON answers. No serialized-name mapping is
 * declared, so each property name must match its JSON key exactly; OldVod keeps snake_case names
 * for that reason.
 */
package kr.co.braterex.twice.net.data.wownet

/** Response bodies of TwiceRetrofitServiceUnited. */
object WownetRetrofitData {

    /**
     * Gson turns a status string matching none of these names into null. TwiceStatus treats null
     * like READY or END and reports the live as not started.
     */
    enum class ScheduleStatus { READY, START, END }

    /** check and login answer; login's token holds only refreshToken2. */
    data class Account<T>(val token: T, val partnerId: Long, val nickname: String)

    /**
     * The full token set from the schedule check; only vodWmsAuthToken may be absent.
     */
    data class CheckToken(
        val refreshToken2: String, val accessToken: String, val chattingToken: String,
        val wmsAuthToken: String, val vodWmsAuthToken: String?
    )

    data class LoginToken(val refreshToken2: String)

    /**
     * No refresh token comes back here, so Token.tokenRefresh keeps the one it already holds and
     * swaps only these three.
     */
    data class Refresh(
        val accessToken: String, val chattingToken: String, val wmsAuthToken: String, val vodWmsAuthToken: String
    )

    data class VodList(val content: List<Vod>)

    data class Vod(
        val mobileStreamUrl: String, val nickname: String, val title: String,
        val recordStartDate: String, val recordEndDate: String, val timeStamp: String
    )

    data class OldVodList(val data: List<OldVod>)

    data class OldVod(
        val url: String, val analnick: String, val title: String, val rec_date: String,
        val thumbnail_url: String, val rtmpurl: String
    )

    data class Partner(val id: Long)

    data class Schedule(
        val scheduleId: Long, val partnerUniqueId: String, val title: String, val scheduleStatus: ScheduleStatus?,
        val streamingUrl: String, val chatRoomKey: String, val banWords: List<String>, val macros: List<String>
    )

    /** The viewer as the schedule sees it: role and whether banned. */
    data class Viewer(val role: String, val banned: Boolean)

    /**
     * When the block took effect, as the server reports it.
     */
    data class Block(val timestamp: Long)
}
