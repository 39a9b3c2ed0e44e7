/*
 * Offers the public entry points that open live and replay playback screens from a host activity.
 * Each live variant first runs TwicePermission.check and goes no further when it is denied. It
 * then either logs in through TwiceLogin with a live callback or, for the nickname variant, looks
 * up the partner directly, and the path ends by putting live info in an intent for LiveActivity.
 * Replay variants build a TwiceVideoInfo list from direct URLs, an XML or JSON reply, or a token
 * check followed by a list request, and they start TwiceVodActivity with it under the
 * TWICE_VOD_LIST_INFO extra. Failures reach the caller only through failCallback.
 */
package kr.co.braterex.twice.open

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import dagger.hilt.android.EntryPointAccessors
import kr.co.braterex.twice.hilt.TokenEntryPoint
import kr.co.braterex.twice.net.united.TwiceRetrofitServiceUnited
import kr.co.braterex.twice.open.result.TwiceLiveResult
import kr.co.braterex.twice.open.result.TwiceVodResult
import kr.co.braterex.twice.open.token.TokenData
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.braterex.twice.ui.vod.TwiceVodActivity
import kr.co.braterex.twice.ui.vod.TwiceVodViewData
import kr.co.braterex.twice.util.currentTimestamp
import kr.co.braterex.twice.util.newTwiceFlagTask
import kr.co.braterex.twice.util.rx.addTo
import kr.co.braterex.twice.util.rx.twiceRxRetrofit
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import retrofit2.HttpException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no fields of its own; each entry point builds its services, callbacks and intents per
 * call.
 */
object Twice {

    ///
    /// 생방송 시작하기
    ///

    fun live(
        activity: ComponentActivity, launcher: ActivityResultLauncher<Intent>?, partnerUniqueId: String, scheduleId: Long,
        ticket: String, username: String, failCallback: (TwiceLiveResult, String) -> Unit
    ) {
        // The token is read from the application's Hilt entry point rather than passed in, and the
        // same object is handed to both TwiceLogin and the callback.
        val token = EntryPointAccessors.fromApplication(
            activity.applicationContext, TokenEntryPoint::class.java
        ).token()

        // A denied permission ends the call here: failCallback is not invoked and no login is
        // attempted.
        TwicePermission.check(activity) { granted ->
            if (granted) {
                TwiceLogin.login(
                    activity, token, partnerUniqueId, scheduleId, ticket, username,
                    LiveLoginCallback(activity, token, partnerUniqueId, scheduleId, username, failCallback, launcher)
                )
            }
        }
    }


    /**
     * Launcher-less overload; passing null makes LiveLoginCallback fall back to
     * startActivityForResult.
     */
    fun live(
        activity: ComponentActivity, partnerUniqueId: String, scheduleId: Long, ticket: String, username: String,
        failCallback: (TwiceLiveResult, String) -> Unit
    ) {
        live(activity, null, partnerUniqueId, scheduleId, ticket, username, failCallback)
    }




    /**
     * Skips login and the shared token entirely: the partner record is fetched by partnerUniqueId,
     * and its id feeds the video info request, with nickname used in place of a username.
     */
    fun live(
        activity: ComponentActivity, launcher: ActivityResultLauncher<Intent>?, partnerUniqueId: String, scheduleId: Long,
        nickname: String, failCallback: (TwiceLiveResult, String) -> Unit
    ) {
        TwicePermission.check(activity) { result ->
            if (result) {
                // flatMap runs the video info request only after the partner inquiry succeeds; an
                // error in either step lands in the single error handler below as LiveApiFail.
                TwiceRetrofitServiceUnited.Partner.create().inquiry(partnerUniqueId)
                    .compose(twiceRxRetrofit())
                    .flatMap { partner ->
                        TwiceStatus.videoInfo(partnerUniqueId, partner.id, scheduleId, nickname)
                    }
                    .subscribe({ info ->
                        when (info) {
                            is TwiceVideoInfo.TwiceLiveInfo -> {
                                val intent = Intent(activity, LiveActivity::class.java)
                                intent.putExtra("TWICE_LIVE_INFO", info)
                                intent.addFlags(newTwiceFlagTask)

                                // Follows the same launch rule as LiveLoginCallback: it uses the
                                // launcher when one is given, and otherwise uses
                                // startActivityForResult with request code 248.
                                if (launcher != null) launcher.launch(intent)
                                else activity.startActivityForResult(intent, 248)
                            }
                            is TwiceVideoInfo.TwiceLiveBaned -> failCallback(TwiceLiveResult.BanedUser, "")
                            is TwiceVideoInfo.TwiceLiveNotStarted -> failCallback(TwiceLiveResult.LiveNotStarted, "")
                            else -> {}
                        }
                    }, {
                        failCallback(TwiceLiveResult.LiveApiFail, it.localizedMessage ?: "")
                    }).addTo(activity)

            }
        }
    }

    /**
     * Differs from the ticket overload only by arity: this one takes no ticket, so it routes to
     * the nickname variant with a null launcher.
     */
    fun live(
        activity: ComponentActivity, partnerUniqueId: String, scheduleId: Long, nickname: String,
        failCallback: (TwiceLiveResult, String) -> Unit
    ) {
        live(activity, null, partnerUniqueId, scheduleId, nickname, failCallback)
    }

    /**
     * ID-and-password login; unlike the ticket overloads, the launcher here is non-null, because
     * LiveIdLoginCallback always launches through it.
     */
    fun live(
        activity: ComponentActivity, launcher: ActivityResultLauncher<Intent>, partnerUniqueId: String,
        id: String, pw: String, scheduleId: Long, failCallback: (TwiceLiveResult, String) -> Unit
    ) {
        val token = EntryPointAccessors.fromApplication(
            activity.applicationContext, TokenEntryPoint::class.java
        ).token()

        TwicePermission.check(activity) { granted ->
            if (granted) {
                TwiceLogin.login(
                    token, partnerUniqueId, id, pw, scheduleId,
                    LiveIdLoginCallback(activity, token, partnerUniqueId, scheduleId, id, failCallback, launcher)
                )
            }
        }
    }

    /**
     * Title and playable URL pair for the direct-URL replay entry points.
     */
    data class OldVods(val title: String, val url: String)

        //
        // 다시보기 재생하기
        //

    fun vodWithUrls(activity: Activity, urls: List<OldVods>) {
        /**
         * Only url and title are filled; the other text fields of each view item are empty
         * strings, and an empty urls list still opens the screen with an empty list.
         */
        val vodItems = urls.map { TwiceVodViewData(it.url, "", it.title, "", "", "") }
        val vodData = TwiceVideoInfo.TwiceVodListInfo(vodItems)

        val intent = Intent(activity, TwiceVodActivity::class.java)
        intent.putExtra("TWICE_VOD_LIST_INFO", vodData)
        intent.addFlags(newTwiceFlagTask)
        activity.startActivity(intent)
    }

    /**
     * Single-item form of vodWithUrls, built the same way with a one-element list.
     */
    fun vodWithUrl(activity: Activity, title: String, url: String) {
        val vodData = TwiceVideoInfo.TwiceVodListInfo(listOf(TwiceVodViewData(url, "", title, "", "", "")))

        val intent = Intent(activity, TwiceVodActivity::class.java)
        intent.putExtra("TWICE_VOD_LIST_INFO", vodData)
        intent.addFlags(newTwiceFlagTask)
        activity.startActivity(intent)
    }

    fun vodWithVodID(
        activity: Activity, companyCode: String, vodId: String, failCallback: (TwiceVodResult, String) -> Unit
    ) {
        // The reply is read as raw XML text; a request error and any exception thrown while
        // parsing or starting the screen both map to VodApiFail.
        TwiceRetrofitServiceUnited.OldVod.create().oldWithVodId(vodId, companyCode)
            .compose(twiceRxRetrofit())
            .subscribe({ xml ->
                try {
                    // XML 응답에서 Url, AnalNick, vodTitle 값 추출
                    val parser = XmlPullParserFactory.newInstance().newPullParser()
                    parser.setInput(StringReader(xml))
                    // Walks every event up to END_DOCUMENT. url, nickname and title stay empty
                    // strings if their tags never appear, and if a tag repeats, its last
                    // occurrence wins.
                    var eventType = parser.eventType
                    var url = ""
                    var nickname = ""
                    var title = ""
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // name is null for text and other non-tag events, hence the null guard
                        // before matching.
                        val name = parser.name
                        if (eventType == XmlPullParser.START_TAG && name != null) {
                            when (name) {
                                "Url" -> url = parser.nextText()
                                "AnalNick" -> nickname = parser.nextText()
                                "vodTitle" -> title = parser.nextText()
                            }
                        }
                        // After nextText the parser sits on the matching END_TAG, so next() moves
                        // past it without skipping any sibling tag.
                        eventType = parser.next()
                    }
                    // Only url, nickname and title come from the XML; the other three text fields
                    // are empty.
                    val vodItems = arrayListOf(TwiceVodViewData(url, nickname, title, "", "", ""))
                    val vodData = TwiceVideoInfo.TwiceVodListInfo(vodItems)

                    val intent = Intent(activity, TwiceVodActivity::class.java)
                    intent.putExtra("TWICE_VOD_LIST_INFO", vodData)
                    intent.addFlags(newTwiceFlagTask)
                    activity.startActivity(intent)
                } catch (ex: Exception) {
                    failCallback(TwiceVodResult.VodApiFail, ex.localizedMessage ?: "")
                }
            }, { ex ->
                failCallback(TwiceVodResult.VodApiFail, ex.localizedMessage ?: "")
            })
            // Disposed when the calling activity is destroyed.
            .also { d -> (activity as? ComponentActivity)?.let { d.addTo(it) } }
    }

    fun vodWithVodRoom(
        activity: Activity, companyCode: String, bRoom: String, failCallback: (TwiceVodResult, String) -> Unit
    ) {
        // Uses the JSON service. Each item's analnick, rec_date, thumbnail_url and rtmpurl go
        // straight into the view data, and the list passes through setUnitedVodData without
        // schedule or partner ids.
        TwiceRetrofitServiceUnited.OldVod.createJson().oldWithRoom(bRoom, companyCode)
            .compose(twiceRxRetrofit())
            .subscribe({ data ->
                val vodItems = data.data.map { item ->
                    TwiceVodViewData(
                        item.url, item.analnick, item.title, item.rec_date, item.thumbnail_url, item.rtmpurl
                    )
                }
                val vodData = TwiceVideoInfo.setUnitedVodData(vodItems)

                val intent = Intent(activity, TwiceVodActivity::class.java)
                intent.putExtra("TWICE_VOD_LIST_INFO", vodData)
                intent.addFlags(newTwiceFlagTask)
                activity.startActivity(intent)
            }, { ex ->
                failCallback(TwiceVodResult.VodApiFail, ex.localizedMessage ?: "")
            })
            // Disposed when the calling activity is destroyed.
            .also { d -> (activity as? ComponentActivity)?.let { d.addTo(it) } }
    }


    /**
     * Ticket-based replay: the account check must succeed before the list request, which uses the
     * accessToken and partnerId from that check's reply.
     */
    fun vod(
        activity: ComponentActivity, partnerUniqueId: String, scheduleId: Long,
        ticket: String, username: String, failCallback: (TwiceVodResult, String) -> Unit
    ) {
        val token = EntryPointAccessors.fromApplication(
            activity.applicationContext, TokenEntryPoint::class.java
        ).token()
        // Token 얻기
        val disposable = TwiceRetrofitServiceUnited.Account.create()
            .check(partnerUniqueId, scheduleId, ticket, username)
            .compose(twiceRxRetrofit())
            .subscribe({ data ->
                // Auth 정보 보관
                // Stored before the list request, so Token holds these values by the time the
                // replay screen opens. A null vodWmsAuthToken is kept as an empty string, and
                // currentTimestamp records when they were stored.
                token.data = TokenData(
                    data.token.refreshToken2, data.token.accessToken, data.token.chattingToken, data.token.vodWmsAuthToken ?: "",
                    currentTimestamp()
                )

                // Vod list 얻기
                TwiceRetrofitServiceUnited.Video.create()
                    .vod(data.token.accessToken, data.partnerId, scheduleId)
                    .compose(twiceRxRetrofit())
                    .subscribe({
                        // Each item's record start and end strings are parsed with the
                        // yyyy-MM-dd'T'HH:mm:ss pattern; a value that does not match makes parse
                        // throw, and !! rejects a null result.
                        val vodItems = arrayListOf<TwiceVodViewData>()
                        it.content.forEach { item ->
                            val startTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA)
                                .parse(item.recordStartDate)!!.time
                            val endTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA)
                                .parse(item.recordEndDate)!!.time
                            // The display date re-formats startTime as yyyy-MM-dd HH:mm, dropping
                            // seconds; a timeStamp of "1500" becomes 1500, while a non-numeric
                            // value such as "abc" becomes 0.
                            vodItems.add(
                                TwiceVodViewData(
                                    item.mobileStreamUrl,
                                    item.nickname,
                                    item.title,
                                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date(startTime)),
                                    "",
                                    "",
                                    item.timeStamp.toLongOrNull() ?: 0,
                                    startTime,
                                    endTime
                                )
                            )
                        }
                        // Unlike the URL and room variants, scheduleId and partnerUniqueId are
                        // passed to setUnitedVodData along with the list.
                        val vodData = TwiceVideoInfo.setUnitedVodData(vodItems, scheduleId, partnerUniqueId)

                        val intent = Intent(activity, TwiceVodActivity::class.java)
                        intent.putExtra("TWICE_VOD_LIST_INFO", vodData)
                        intent.addFlags(newTwiceFlagTask)
                        activity.startActivity(intent)

                    }, { ex ->
                        failCallback(TwiceVodResult.VodApiFail, ex.localizedMessage ?: "")
                    })
                    .addTo(activity)
            }, { ex ->
                when {
                    // Only the account check's errors are split by HTTP status: 404 gives
                    // VodNotFound, 401 gives VodNotAvailable, and anything else, including a
                    // non-HTTP error, gives VodApiFail. Errors from the list request above are
                    // always VodApiFail.
                    ex is HttpException && ex.code() == 404 ->
                        failCallback(TwiceVodResult.VodNotFound, ex.localizedMessage ?: "" )

                    ex is HttpException && ex.code() == 401 ->
                        failCallback(TwiceVodResult.VodNotAvailable, ex.localizedMessage ?: "" )

                    else ->
                        failCallback(TwiceVodResult.VodApiFail, ex.localizedMessage ?: "" )
                }
            })
        // The outer subscription is registered here, while the nested list subscription registers
        // itself separately once the check succeeds.
        disposable.addTo(activity)
    }



    /**
     * Same flow as the overload above, except that the replay screen opens through the supplied
     * launcher instead of startActivity.
     */
    fun vod(
        activity: ComponentActivity, launcher: ActivityResultLauncher<Intent>, partnerUniqueId: String, scheduleId: Long,
        ticket: String, username: String, failCallback: (TwiceVodResult, String) -> Unit
    ) {
        val token = EntryPointAccessors.fromApplication(
            activity.applicationContext, TokenEntryPoint::class.java
        ).token()
        // Token 얻기
        val disposable = TwiceRetrofitServiceUnited.Account.create()
            .check(partnerUniqueId, scheduleId, ticket, username)
            .compose(twiceRxRetrofit())
            .subscribe({ data ->
                // Auth 정보 보관
                token.data = TokenData(
                    data.token.refreshToken2, data.token.accessToken, data.token.chattingToken, data.token.vodWmsAuthToken ?: "",
                    currentTimestamp()
                )

                // Vod list 얻기
                TwiceRetrofitServiceUnited.Video.create()
                    .vod(data.token.accessToken, data.partnerId, scheduleId)
                    .compose(twiceRxRetrofit())
                    .subscribe({
                        // Item mapping is identical to the launcher-less vod, so a change to
                        // either copy needs the same change in the other.
                        val vodItems = arrayListOf<TwiceVodViewData>()
                        it.content.forEach { item ->
                            val startTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA)
                                .parse(item.recordStartDate)!!.time
                            val endTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA)
                                .parse(item.recordEndDate)!!.time
                            vodItems.add(
                                TwiceVodViewData(
                                    item.mobileStreamUrl,
                                    item.nickname,
                                    item.title,
                                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date(startTime)),
                                    "",
                                    "",
                                    item.timeStamp.toLongOrNull() ?: 0,
                                    startTime,
                                    endTime
                                )
                            )
                        }
                        val vodData = TwiceVideoInfo.setUnitedVodData(vodItems, scheduleId, partnerUniqueId)

                        val intent = Intent(activity, TwiceVodActivity::class.java)
                        intent.putExtra("TWICE_VOD_LIST_INFO", vodData)
                        intent.addFlags(newTwiceFlagTask)
                        // Launching through the launcher lets the caller receive the replay
                        // screen's result, which the other vod overload has no path for.
                        launcher.launch(intent)

                    }, { ex ->
                        failCallback(TwiceVodResult.VodApiFail, ex.localizedMessage ?: "")
                    })
                    .addTo(activity)
            }, { ex ->
                when {
                    // Same status mapping as the other vod: 404 gives VodNotFound, 401 gives
                    // VodNotAvailable, and anything else gives VodApiFail.
                    ex is HttpException && ex.code() == 404 ->
                        failCallback(TwiceVodResult.VodNotFound, ex.localizedMessage ?: "" )

                    ex is HttpException && ex.code() == 401 ->
                        failCallback(TwiceVodResult.VodNotAvailable, ex.localizedMessage ?: "" )

                    else ->
                        failCallback(TwiceVodResult.VodApiFail, ex.localizedMessage ?: "" )
                }
            })
        disposable.addTo(activity)
    }

}
