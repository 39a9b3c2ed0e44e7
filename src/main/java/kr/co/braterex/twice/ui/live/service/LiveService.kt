/*
 * Runs a floating-window service that keeps a live stream playing through ExoManager and keeps
 * chat going through ChatManager while the app is in the background. Companion helpers start the
 * service with an action string, and onStartCommand maps that string to a StandOutAction; only
 * CLOSE and SHOW change the LiveWindow. Binding with a TWICE_LIVE_INFO extra prepares the player,
 * logs in to chat and starts a token refresh loop. Every subscription goes into one
 * CompositeDisposable, which is cleared in onDestroy. The companion flag isStartService reads true
 * while the service is running with no client bound.
 */
package kr.co.braterex.twice.ui.live.service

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
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.braterex.twice.ui.live.chat.emoji.EmojiAdapterData
import kr.co.braterex.twice.ui.player.ChatManager
import kr.co.braterex.twice.ui.player.ExoManager
import kr.co.braterex.twice.ui.window.NotificationData
import kr.co.braterex.twice.ui.window.StandOutAction
import kr.co.braterex.twice.ui.window.StandOutWindow
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.twiceFlagTask

@AndroidEntryPoint(StandOutWindow::class)
class LiveService : Hilt_LiveService() {

    companion object {

        /**
         * This flag lives in the companion, so it is shared across instances. onUnbind sets it to
         * true. onCreate, onRebind and an onBind that carries live info set it back to false.
         */
        private var isStartService = false

        fun isStartService(): Boolean {
            return isStartService
        }

        /**
         * In this class, the BACKGROUND and AUDIO actions fall into the empty else branch of
         * onStartCommand. Any effect they have comes from StandOutWindow's own onStartCommand.
         */
        fun background(context: Context) {
            val intent = Intent(context, LiveService::class.java)
                .setAction("BACKGROUND")
            ContextCompat.startForegroundService(context, intent)
        }

        fun backgroundAudio(context: Context) {
            val intent = Intent(context, LiveService::class.java)
                .setAction("AUDIO")
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * First sends SHOW, which attaches the player to the floating window. It then opens the
         * home screen, so the app leaves the foreground and the window stays over other apps.
         */
        fun showWindow(context: Context) {
            val intent = Intent(context, LiveService::class.java).setAction("SHOW")
            ContextCompat.startForegroundService(context, intent)

            val mStartMain = Intent()
            mStartMain.action = Intent.ACTION_MAIN
            mStartMain.addCategory(Intent.CATEGORY_HOME)
            context.startActivity(mStartMain)
        }

        fun backToActivity(context: Context) {
            val intent = Intent(context, LiveService::class.java).setAction("BACK_TO_ACTIVITY")
            ContextCompat.startForegroundService(context, intent)
        }

        fun closeWindow(context: Context) {
            val intent = Intent(context, LiveService::class.java).setAction("CLOSE")
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Created only in onBind when live info is present; otherwise it stays null.
     */
    private var chatManager: ChatManager? = null

    @Inject
    lateinit var exoManager: ExoManager

    @Inject
    lateinit var rxEventBus: RxEventBus

    private val binder = TwiceLiveServiceBinder()

    @Inject
    lateinit var token: Token

    /**
     * Holds the StreamingUrl subscription, the chat login work and the token refresh chain until
     * onDestroy clears it.
     */
    val disposable = CompositeDisposable()

    override fun notificationData(): NotificationData {
        return notificationData
    }
    
    /**
     * onBind replaces this with the schedule's title; until then the title is empty.
     */
    var notificationData = NotificationData(
        title = "",
        content = "방송이 실행중 입니다.",
        icon = R.drawable.exo_notification_small_icon
    )

    override fun getVideoIntent(): Intent {
        return Intent(this, LiveActivity::class.java)
    }

    override fun onCreate() {
        super.onCreate()
        // The window is set here, before any start command, because onStartCommand casts window to
        // LiveWindow for CLOSE and SHOW.
        setWindow(LiveWindow(this))
        isStartService = false
        // Every new URL prepares the player again; https URLs go through hlsToRtmp first. A URL
        // that fails to prepare is dropped, so the subscription stays alive for the next one.
        rxEventBus.setEvent(LiveServiceEvent.StreamingUrl::class.java).subscribe({
            val url = it.url
            runCatching {
                if (url.startsWith("https://")) {
                    exoManager.readyExoPlayer(this@LiveService, with(ExoManager) { url.hlsToRtmp() }, true)
                } else {
                    exoManager.readyExoPlayer(this@LiveService, url, true)
                }
            }.onFailure { e -> e.printStackTrace() }
        }, {}).addTo(disposable)
    }

    override fun onBind(intent: Intent?): IBinder {
        if(intent != null) {
            // Without the TWICE_LIVE_INFO extra, no player or chat is set up and only an error
            // event is posted. The binder is still returned, and sendMessage and sendEmoji will
            // then throw.
            val liveInfo = intent.getParcelableExtra<TwiceVideoInfo.TwiceLiveInfo>("TWICE_LIVE_INFO")
            if (liveInfo != null) {
                val url = liveInfo.schedule.streamingUrl
                if (url.startsWith("https://")) {
                    exoManager.readyExoPlayer(this@LiveService, with(ExoManager) { url.hlsToRtmp() }, false)
                } else {
                    exoManager.readyExoPlayer(this@LiveService, url, false)
                }
                notificationData = NotificationData(
                    title = liveInfo.schedule.title,
                    content = "방송이 실행중 입니다.",
                    icon = R.drawable.exo_notification_small_icon
                )

                // The chat manager receives the shared disposable, so its login work is cleared
                // together with everything else in onDestroy.
                chatManager = ChatManager(this@LiveService, rxEventBus, liveInfo.schedule.chatRoomKey, liveInfo.banWord)
                chatManager?.login(token, liveInfo.user, disposable)

                isStartService = false

                // Refresh the tokens now and then every 54 minutes
                Single.just("").repeatWhen { repeat ->
                    repeat.delay(54, TimeUnit.MINUTES)
                }.subscribe{
                    // Each tick sends a refresh on the io scheduler with the current refresh
                    // token, and a success stores the new tokens. A failed refresh is ignored, and
                    // the outer chain is unaffected, so the next tick still fires 54 minutes
                    // later. Each tick's request is added to disposable.
                    TwiceRetrofitServiceUnited.Account.create().refresh(
                        partnerID = liveInfo.schedule.partnerUniqueId,
                        refreshToken = token.refreshToken,
                        scheduleKey = liveInfo.schedule.scheduleId
                    ).subscribeOn(Schedulers.io()).subscribe({
                        token.tokenRefresh(
                            accessToken = it.accessToken,
                            chattingToken = it.chattingToken,
                            wmsAuthToken = it.wmsAuthToken
                        )
                    }, {}).addTo(disposable)
                }.addTo(disposable)
            } else {
                rxEventBus.post(LiveServiceEvent.IntentDataWrong)
            }
        } else {
            rxEventBus.post(LiveServiceEvent.IntentDataEmpty)
        }
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again. As a result, the player, chat login and refresh loop set up in onBind are not
        // created a second time.
        isStartService = true
        return true
    }

    override fun onRebind(intent: Intent?) {
        // The existing chat manager is reused through rebindService rather than logging in again.
        chatManager?.rebindService()
        isStartService = false
        super.onRebind(intent)
    }

    override fun startService(service: Intent?): ComponentName? {
        return super.startService(service)
    }

    /**
     * A null intent stops here. The action string is matched by name against StandOutAction, and a
     * null action or one with no matching constant becomes NONE. For example, "CLOSE" removes the
     * player from the window and "SHOW" attaches exoManager.player. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if(intent == null) return START_NOT_STICKY
        when (
            try {
                StandOutAction.valueOf(
                    intent.action ?: ""
                )
            } catch (e: IllegalArgumentException) {
                StandOutAction.NONE
            }
        ) {
            StandOutAction.CLOSE -> {
                (window as LiveWindow).removePlayer()
            }

            StandOutAction.SHOW -> {
                (window as LiveWindow).setPlayer(exoManager.player)
            }

            else -> {
            }
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Asks the service to stop when the app's task is removed from recents.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Chat logout and player release run before the disposables are cleared, and all of them
        // run before the superclass teardown.
        chatManager?.logout()
        exoManager.release()
        disposable.clear()
        super.onDestroy()
    }

    override fun startActivity() {
        // Opens LiveActivity from the service's context with the twiceFlagTask flags, the same
        // activity that getVideoIntent targets.
        val intent = Intent(this@LiveService, LiveActivity::class.java)
        intent.addFlags(twiceFlagTask)
        startActivity(intent)
    }

    fun sendMessage(message: String) {
        chatManager!!.sendMessage(message)
    }

    fun sendEmoji(emoji: EmojiAdapterData) {
        chatManager!!.sendEmoji(emoji)
    }

    val exoPlayer: ExoManager
        get() = exoManager

    /**
     * A client that binds receives this binder and gets the LiveService instance from service.
     * This gives it direct calls to sendMessage, sendEmoji and exoPlayer.
     */
    inner class TwiceLiveServiceBinder : Binder() {
        val service: LiveService
            get() = this@LiveService
    }
}
