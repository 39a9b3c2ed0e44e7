/*
 * Runs a bound service that plays a list of VOD items through the injected ExoManager in a
 * floating VodWindow and, when the list has a schedule id, logs into VOD chat. A client binds with
 * an intent carrying the list and a start index. onBind fills vodList, prepares the player and the
 * notification data, and starts a repeating token refresh, which runs until onDestroy clears the
 * disposables. The companion helpers start the service with a StandOutAction name as the intent
 * action. onStartCommand turns SHOW and CLOSE into attaching or detaching the player on the window
 * created in onCreate.
 */
package kr.co.braterex.twice.ui.vod.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kr.co.braterex.twice.R
import kr.co.braterex.twice.net.united.TwiceRetrofitServiceUnited
import kr.co.braterex.twice.open.token.Token
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.player.ExoManager
import kr.co.braterex.twice.ui.player.VodChatManager
import kr.co.braterex.twice.ui.vod.TwiceVodActivity
import kr.co.braterex.twice.ui.vod.TwiceVodViewData
import kr.co.braterex.twice.ui.window.NotificationData
import kr.co.braterex.twice.ui.window.StandOutAction
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.rx.event.VodServiceEvent
import kr.co.braterex.twice.util.twiceFlagTask

/**
 * Vod Service
 * Background 및 Audio Only 등 등의 이벤트 처리 및 다음/이전 Vod 정보를 처리하는 Service
 *
 */
@AndroidEntryPoint(kr.co.braterex.twice.ui.window.StandOutWindow::class)
class VodService : Hilt_VodService() {

    /**
     * Instance ################################################################
     */

    private val binder = TwiceVodServiceBinder()

    /**
     * Vod 채팅을 관리하고 있는 클래스
     */
    private var chatManager: VodChatManager? = null

    /**
     * onBind sets the returned value only when the intent carries a list, so calling this earlier
     * throws for an uninitialised lateinit.
     */
    override fun notificationData(): NotificationData {
        return notificationData
    }

    /**
     * Packs the current list and index so the activity can reopen at the item the service is
     * playing.
     */
    override fun getVideoIntent(): Intent {
        val intent = Intent(this, TwiceVodActivity::class.java)
        intent.putExtra("TWICE_VOD_LIST_INFO", TwiceVideoInfo.TwiceVodListInfo(vodList))
        intent.putExtra("currentPosition", currentPosition)
        return intent
    }

    /**
     * Exo Player Manager
     */
    @Inject
    lateinit var exoManager: ExoManager

    /**
     * RxEventBus
     */
    @Inject
    lateinit var rxEventBus: RxEventBus

    /**
     * The refresh loop reads the refresh token from this object, updates it in place with
     * tokenRefresh, and also passes it to chat login.
     */
    @Inject
    lateinit var token: Token

    /**
     * Rx Dispose Bag
     */
    val disposable = CompositeDisposable()

    /**
     * Vod Notification Data
     */
    lateinit var notificationData: NotificationData

    /**
     * Vod List
     */
    private val vodList = mutableListOf<TwiceVodViewData>()

    /**
     * Vod List Current Chapter
     */
    private var currentPosition = 0

    /**
     * Static ################################################################
     */

    /**
     *  Service 상태 확인 및 Action별 Service 실행 Intent 호출
     */
    companion object {
        /**
         * Set true only in onUnbind and false in onCreate, onBind and onRebind, so it reports
         * whether the service is alive with no bound client.
         */
        private var isStartService = false

        fun isStartService(): Boolean {
            return isStartService
        }

        /**
         * Background 상태 Intent 호출
         */
        fun background(context: Context) {
            // The action is the enum name, which onStartCommand parses back with valueOf.
            val intent = Intent(context, VodService::class.java)
                .setAction(StandOutAction.BACKGROUND.name)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sends AUDIO, which this class's onStartCommand only passes to super.onStartCommand.
         */
        fun backgroundAudio(context: Context) {
            val intent = Intent(context, VodService::class.java)
                .setAction(StandOutAction.AUDIO.name)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Starting SHOW attaches the player to the floating window. Launching the home screen then
         * sends the app to the background while the window stays on screen.
         */
        fun showWindow(context: Context) {
            val intent = Intent(context, VodService::class.java)
                .setAction(StandOutAction.SHOW.name)
            ContextCompat.startForegroundService(context, intent)
            context.startActivity(Intent()
                .apply {
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_HOME)
                })
        }

        /**
         * 플레이어 화면을 종료하고 액티버티로 복귀
         */
        fun backToActivity(context: Context) {
            // This class takes no action on BACK_TO_ACTIVITY beyond calling super.onStartCommand.
            val intent = Intent(context, VodService::class.java)
                .setAction(StandOutAction.BACK_TO_ACTIVITY.name)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * 플레이어 화면을 종료
         */
        fun closeWindow(context: Context) {
            val intent = Intent(context, VodService::class.java)
                .setAction(StandOutAction.CLOSE.name)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * A local binder that hands back the service instance, so clients in the same process can call
     * changePosition or read exoPlayer directly.
     */
    inner class TwiceVodServiceBinder : Binder() {
        val service: VodService get() = this@VodService
    }

    /**
     * Override ################################################################
     */

    override fun onCreate() {
        super.onCreate()
        // The window is created here, before any start command arrives, so the VodWindow casts in
        // onStartCommand find it already set.
        window = VodWindow(this)

        isStartService = false
    }

    /**
     * 지정한 위치의 Vod로 변경 수행
     */
    fun changePosition(position: Int) {
        // No bounds check is made. position must lie in 0 until vodList.size, and onBind must
        // already have filled the list. With 3 items, position 2 plays the third and anything
        // higher throws IndexOutOfBoundsException.
        currentPosition = position

        exoManager.readyExoPlayer(
            this,
            vodList[currentPosition].url,
            true
        )
    }

    /**
     * Intent로 전달된 Vod 목록으로 플레이어, Notification, 채팅을 준비하고
     * 54분마다 토큰을 갱신
     */

    override fun onBind(intent: Intent?): IBinder? {
        if (intent != null) {
            val twiceVodListInfo =
                intent.getParcelableExtra<TwiceVideoInfo.TwiceVodListInfo>("TWICE_VOD_LIST_INFO")
            // A missing extra gives 0, the first item.
            currentPosition = intent.getIntExtra("currentChapter", 0)

            if (twiceVodListInfo != null) {
                // The list is cleared before adding, so vodList mirrors exactly the list in this
                // intent.
                vodList.clear()
                vodList.addAll(twiceVodListInfo.vodListInfo)

                // An empty list, or a currentChapter past its end, throws here.
                exoManager.readyExoPlayer(
                    this,
                    twiceVodListInfo.vodListInfo[currentPosition].url,
                    true
                )

                notificationData = NotificationData(
                    twiceVodListInfo.vodListInfo[currentPosition].title,
                    "방송이 실행중 입니다.",
                    R.drawable.exo_notification_small_icon
                )

                // A scheduleId of 0 means no chat. chatManager then stays null, and the logout
                // call in onDestroy is skipped.
                if (twiceVodListInfo.scheduleId != 0L) {
                    chatManager = VodChatManager(
                        this,
                        rxEventBus,
                        twiceVodListInfo.scheduleId.toString()
                    )
                    chatManager?.login(token,disposable)
                }

                isStartService = false

                // Single.just emits once right away. repeatWhen resubscribes 54 minutes after each
                // completion, so a refresh runs at 0, 54, 108 minutes and so on until the
                // disposable is cleared. Each cycle also adds its inner request to the same bag.
                Single.just("")
                    .repeatWhen { flowable -> flowable.delay(54, TimeUnit.MINUTES) }
                    .subscribe {
                        // token.refreshToken is read again on every cycle. A failed request is
                        // only printed, and the outer loop keeps going because the error stays
                        // inside the inner chain.
                        TwiceRetrofitServiceUnited.Account.create()
                            .refresh(
                                twiceVodListInfo.partnerUniqueId,
                                token.refreshToken,
                                twiceVodListInfo.scheduleId
                            )
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                { data ->
                                    token.tokenRefresh(
                                        data.accessToken,
                                        data.chattingToken,
                                        data.vodWmsAuthToken
                                    )
                                },
                                { error ->
                                    error.printStackTrace()
                                }
                            ).addTo(disposable)
                    }.addTo(disposable)

            } else {
                // The binder is still returned, so listeners learn about the bad data only through
                // this event.
                rxEventBus.post(VodServiceEvent.IntentDataWrong)
            }
        } else {
            rxEventBus.post(VodServiceEvent.IntentDataEmpty)
        }

        return binder
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isStartService = true

        return true
    }

    override fun onRebind(intent: Intent?) {
        isStartService = false

        super.onRebind(intent)
    }

    override fun startService(service: Intent?): ComponentName? {
        return super.startService(service)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The value returned by super is ignored; this method always answers START_NOT_STICKY.
        super.onStartCommand(intent, flags, startId)

        if (intent != null) {
            when (
                try {
                    // A null action becomes an empty name that valueOf rejects, so null and
                    // unknown actions both map to NONE.
                    StandOutAction.valueOf(intent.action ?: "")
                } catch (e: IllegalArgumentException) {
                    StandOutAction.NONE
                }
            ) {
                // The cast relies on onCreate having set window to a VodWindow.
                StandOutAction.SHOW -> {
                    (window as VodWindow).setPlayer(exoManager.player)
                }
                StandOutAction.CLOSE -> {
                    (window as VodWindow).removePlayer()
                }
                else -> {}
            }
        }

        // The service is not recreated after the system kills it.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app out of recents stops the service, which leads to onDestroy.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Chat is logged out and the player released before the disposables are cleared, and clearing
     * them ends the token refresh loop.
     */
    override fun onDestroy() {
        chatManager?.logout()
        exoManager.release()
        disposable.clear()
        super.onDestroy()
    }

    /**
     * Opens the VOD screen with the twiceFlagTask flags and no extras, unlike the intent built by
     * getVideoIntent.
     */
    override fun startActivity() {
        val intent = Intent(this, TwiceVodActivity::class.java)
        intent.addFlags(twiceFlagTask)
        startActivity(intent)
    }

    /**
     * Exposes the injected manager to binder clients.
     */
    val exoPlayer: ExoManager
        get() = exoManager
}
