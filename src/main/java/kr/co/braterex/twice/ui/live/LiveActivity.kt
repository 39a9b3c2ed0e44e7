/*
 * Runs a live-stream player screen that binds to LiveService, takes the player it exposes and
 * hands that player to LiveActivityViewModel through LiveData. RxEventBus carries controller,
 * dialog, chat-login and service events into the screen, which answers with overlays, dialogs,
 * orientation changes or by finishing. Messages and emoji sent from the view model are passed on
 * to the bound service. When the screen ends itself, it goes through finishLivePlayer or
 * finishLivePlayerWithError, which set a TwicePlayerState result code, unbind and stop the
 * service, then finish. Leaving through home switches the service to background audio, and
 * resuming closes the floating window and binds again.
 */
package kr.co.braterex.twice.ui.live

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentContainerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kr.co.braterex.twice.R
import kr.co.braterex.twice.databinding.TwiceActivityLiveBinding
import kr.co.braterex.twice.net.data.wownet.WownetRetrofitData
import kr.co.braterex.twice.net.united.TwiceRetrofitServiceUnited
import kr.co.braterex.twice.open.TwicePlayerState
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.live.service.LiveService
import kr.co.braterex.twice.util.KeyboardManager
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.rx.AndroidLifecycleDisposable
import kr.co.braterex.twice.util.rx.addTo
import kr.co.braterex.twice.util.rx.applySchedulers
import kr.co.braterex.twice.util.rx.applyViewSchedulers
import kr.co.braterex.twice.util.rx.event.ActivityEvent
import kr.co.braterex.twice.util.rx.event.LiveChatEvent
import kr.co.braterex.twice.util.rx.event.LiveControllerEvent
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.rx.onClicks
import kr.co.braterex.twice.vendor.Vendor

@AndroidEntryPoint(androidx.appcompat.app.AppCompatActivity::class)
class LiveActivity : Hilt_LiveActivity() {
    /**
     * Filled in during super.onCreate, so initRxEvent must run after that call, as onCreate does.
     */
    @Inject
    lateinit var rxEventBus: RxEventBus

    /**
     * Reassigned by every initView call, including after a configuration change; the lambdas read
     * this field when they run, so they always reach the current layout.
     */
    private lateinit var binding: TwiceActivityLiveBinding
    internal val viewModel: LiveActivityViewModel by viewModels()
    /**
     * Collects, through addTo, every Rx subscription this screen creates, including new ones made
     * on each initView.
     */
    private val disposable = AndroidLifecycleDisposable(this)

    /**
     * Non-null only after onServiceConnected has received a TwiceLiveServiceBinder; callers use
     * safe calls so that chat sends are dropped while it is null.
     */
    private var service: LiveService? = null
    /**
     * Set by the first GACHINET back press and cleared two seconds later; a second press while it
     * is set finishes the player.
     */
    private var backKeyPressed: Boolean = false

    /**
     * Shared by createService and bindService, so both the first bind and each rebind in onResume
     * arrive in the same callback.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            try {
                if (binder is LiveService.TwiceLiveServiceBinder) {
                    service = binder.service
                    // Any exception here is printed and swallowed, which can leave service set but
                    // no player posted to the view model.
                    viewModel.player.postValue(service!!.exoPlayer.player)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Android calls this only when a bound connection is lost, not on unbindService.
            service = null
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are set before super.onCreate and setContentView, so the first layout
        // is already fullscreen and keeps the screen on.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Resize mode shrinks the window for the soft keyboard; the keyboard height from
        // KeyboardManager is applied separately as chat padding below.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        super.onCreate(savedInstanceState)

        // Marks streaming as active; later StreamingStatus events from the service overwrite this
        // value.
        TwicePreferences.saveStreamingStatus(this, true)

        initView()

        // Subscriptions are in place before createService binds, so events the service posts once
        // it is running find their handlers.
        initRxEvent()

        createService()

        // Each emission pairs a status with a height. OPEN pads the chat frame by that height, so
        // an 800 px keyboard gives 800 px of bottom padding. CLOSE and any other status reset the
        // padding to 0 and clear the keyboard flag.
        KeyboardManager.status(this).subscribe {
            when (it.first) {
                KeyboardManager.KeyboardStatus.OPEN -> {
                    setBottomPadding(binding.chatViewFrame, it.second)

                    viewModel.isKeyboardShowing().postValue(true)
                }

                KeyboardManager.KeyboardStatus.CLOSE -> {
                    setBottomPadding(binding.chatViewFrame, 0)

                    viewModel.isKeyboardShowing().postValue(false)
                }

                else -> {
                    setBottomPadding(binding.chatViewFrame, 0)

                    viewModel.isKeyboardShowing().postValue(false)
                }
            }
        }.addTo(disposable)

        // The launching intent must carry TWICE_LIVE_INFO; if it is absent, this line throws after
        // createService has already posted a null value.
        viewModel.insertVideoIntent(this, intent.getParcelableExtra("TWICE_LIVE_INFO")!!)
    }

    /**
     * Runs only when the activity comes back from being stopped. Any schedule status other than
     * START ends the player normally, and a failed request ends it as an error, with an empty
     * message when the exception has none.
     */
    override fun onRestart() {
        super.onRestart()

        // 라이브 예약 정보 조회해서 끝났으면 APP 에서도 종료하기로.
        TwiceRetrofitServiceUnited.Schedule.create().schedule(viewModel.scheduleId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    if (it.scheduleStatus != WownetRetrofitData.ScheduleStatus.START) {
                        finishLivePlayer(TwicePlayerState.PLAYER_FINISH)
                    }
                },
                {
                    finishLivePlayerWithError(it.localizedMessage ?: "")
                }
            ).addTo(disposable)
    }

    override fun onResume() {
        super.onResume()

        // Closes the floating window opened by the PiP path, then binds again, because
        // onUserLeaveHint may have unbound.
        LiveService.closeWindow(this)

        bindService()
    }

    /**
     * Android calls this when the user leaves through home or recents, not through back or finish.
     * The service is switched to background audio first, and unbindService then unbinds only if
     * LiveService.isStartService() reports false.
     */
    override fun onUserLeaveHint() {
        viewModel.homeKeyListener.postValue(true)

        startService()
        unbindService()

        if (viewModel.isPip().get()) {
            viewModel.isPip().set(false)
        }

        super.onUserLeaveHint()
    }

    override fun onBackPressed() {
        // Only GACHINET asks for a confirming second press; every other vendor finishes on the
        // first press.
        if (Vendor.currentService() == Vendor.Service.GACHINET) {
            if (backKeyPressed) {
                finishLivePlayer(TwicePlayerState.PLAYER_FINISH)
                return
            }

            this.backKeyPressed = true

            // The emitted value is unused and only the delay matters. For example, presses at 0 s
            // and 1.5 s finish the player, while presses at 0 s and 3 s each just show the toast.
            Single.just(2).delay(2, TimeUnit.SECONDS).subscribe({
                this.backKeyPressed = false
            }, {
                // ignore
            }).addTo(disposable)

            Toast.makeText(this, "한 번 더 누르시면 방송이 종료됩니다.", Toast.LENGTH_SHORT).show()
        } else {
            finishLivePlayer(TwicePlayerState.PLAYER_FINISH)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Posted on every destroy, including destroys that finishLivePlayer did not start, so view
        // model observers can react to the player closing.
        viewModel.playerClose.postValue(true)

        super.onDestroy()
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles; instead
     * of being recreated, the activity inflates its layout again. A view that still has a parent
     * cannot be added to another one, which is why the fragment views are detached first.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The fragments' views leave their old containers, so that the new layout's take them in.
        supportFragmentManager.fragments.mapNotNull { it.view }.forEach { (it.parent as? FragmentContainerView)?.removeView(it) }
        initView()
    }

    private fun setBottomPadding(view: View, padding: Int) {
        // Keeps the left, top and right padding and replaces only the bottom.
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding)
    }

    private fun initView() {
        // Inflating again replaces binding, so visibility rules and touch handlers are applied
        // anew each time this runs.
        binding = DataBindingUtil.setContentView(this, R.layout.twice_activity_live)

        // The stored landscape chat preference is applied only when sensor landscape is requested;
        // otherwise the layout's default visibility stands.
        if (this.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            if (TwicePreferences.loadLandscapeChatVisibility(this)) {
                binding.chatViewFrame.visibility = View.VISIBLE
            } else {
                binding.chatViewFrame.visibility = View.GONE
            }
        }

        // The progress view stays visible until chat data exists; the ChatAllData event hides it
        // later.
        binding.liveProgress.visibility =
            if (viewModel.chatAllData.isEmpty()) View.VISIBLE else View.GONE

        initTouchEvent()
    }

    private fun initTouchEvent() {
        // Unlocking removes the overlay's swallowing click listener and hides both the overlay and
        // the button.
        binding.liveLockedButton.onClicks().compose(applyViewSchedulers()).subscribe {
            binding.liveLockedView.setOnClickListener(null)
            binding.liveLockedView.visibility = View.GONE
            binding.liveLockedButton.visibility = View.GONE
        }.addTo(disposable)
    }

    private fun initRxEvent() {
        // LiveControllerEvent 처리
        rxEventBus.setEvent(LiveControllerEvent::class.java).compose(applySchedulers())
            .subscribe {
                // Only the three controller events listed here are handled; any other subtype is
                // ignored.
                when (it) {
                    is LiveControllerEvent.DoPipEvent -> {
                        viewModel.isPip().set(true)
                        LiveService.showWindow(this)
                    }

                    is LiveControllerEvent.DoLockEvent -> {
                        // The empty listener makes the overlay consume taps, so the controls
                        // underneath do not receive them while locked.
                        binding.liveLockedView.setOnClickListener {}
                        binding.liveLockedView.visibility = View.VISIBLE
                        binding.liveLockedButton.visibility = View.VISIBLE
                    }

                    is LiveControllerEvent.ChangeRotation -> {
                        // Flips the stored mode: a stored false becomes portrait and shows the
                        // chat, and a stored true becomes sensor landscape. The new mode is saved
                        // after the orientation is requested.
                        val bPortraitMode = !TwicePreferences.loadIsPortraitMode(this)
                        var orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        if (bPortraitMode) {
                            binding.chatViewFrame.visibility = View.VISIBLE
                            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        }
                        requestedOrientation = orientation
                        TwicePreferences.saveIsPortraitMode(this, bPortraitMode)
                    }
                }
            }.addTo(disposable)

        // 채팅창 보기/가리기 observe
        viewModel.isChatVisible().observe(this) {
            // A null value counts as hidden; INVISIBLE keeps the frame's layout space, unlike the
            // GONE that initView uses.
            if (it == true) {
                binding.chatViewFrame.visibility = View.VISIBLE
            } else {
                binding.chatViewFrame.visibility = View.INVISIBLE
            }
        }

        // ActivityEvent 의 AlertDialog 띄우기
        rxEventBus.setEvent(ActivityEvent::class.java).compose(applySchedulers()).subscribe {
            // Only the AlertDialog subtype is handled; confirming starts the intent that the event
            // carries.
            if (it is ActivityEvent.AlertDialog) {
                AlertDialog.Builder(this).setTitle(it.title).setMessage(it.message)
                    .setPositiveButton("확인") { _, _ ->
                        startActivity(it.intent)
                    }.setNegativeButton("취소") { _, _ -> }.show()
            }
        }.addTo(disposable)

        // 채팅 사용을 위해 로그인 해주세요
        rxEventBus.setEvent(LiveChatEvent.NeedLogin::class.java).compose(applySchedulers())
            .subscribe {
                // Confirming ends the player with REQUIRE_LOGIN, so the caller can tell from the
                // result code that login was requested.
                AlertDialog.Builder(this).setMessage("로그인 후 사용 가능합니다.\n로그인하시겠습니까?")
                    .setPositiveButton("확인") { _, _ ->
                        finishLivePlayer(TwicePlayerState.REQUIRE_LOGIN)
                    }.setNegativeButton("취소") { d, _ ->
                        d.dismiss()
                    }.show()
            }.addTo(disposable)

        // Live Service 에서 날아오는 이벤트 처리
        rxEventBus.setEvent(LiveServiceEvent::class.java).compose(applySchedulers())
            .subscribe({
                // Login and intent failures end the player with ERROR, preferring the exception's
                // message over the fixed text. Session-ending events map to their own
                // TwicePlayerState result codes. The error consumer swallows errors, after which
                // this subscription stops receiving events.
                when (it) {
                    is LiveServiceEvent.IntentDataEmpty -> {
                        finishLivePlayerWithError("Intent Data is empty")
                    }

                    is LiveServiceEvent.IntentDataWrong -> {
                        finishLivePlayerWithError("Intent Data is wrong")
                    }

                    is LiveServiceEvent.ChatLoginJwtFail -> {
                        finishLivePlayerWithError(it.exception?.localizedMessage ?: "JWT fail")
                    }

                    is LiveServiceEvent.ChatLoginJwtUidFail -> {
                        finishLivePlayerWithError(it.exception?.localizedMessage ?: "JWT uid fail")
                    }

                    is LiveServiceEvent.ChatLoginAnonymousFail -> {
                        finishLivePlayerWithError(
                            it.exception?.localizedMessage ?: "JWT Anonymous fail"
                        )
                    }

                    is LiveServiceEvent.ChatLoginAnonymousUidFail -> {
                        finishLivePlayerWithError(
                            it.exception?.localizedMessage ?: "JWT Anonymous uid fail"
                        )
                    }

                    is LiveServiceEvent.ChatLogin -> {
                        // Posts the player again after chat login, doing nothing if no binder has
                        // arrived yet.
                        service?.apply {
                            viewModel.player.postValue(exoPlayer.player)
                        }
                    }

                    is LiveServiceEvent.SendChatNeedLogin -> {
                        AlertDialog.Builder(this).setMessage("채팅은 로그인 후 사용 가능합니다.")
                            .setPositiveButton("로그인") { _, _ ->
                                finishLivePlayer(TwicePlayerState.REQUIRE_LOGIN)
                            }.setNegativeButton("취소") { d, _ ->
                                d.dismiss()
                            }.show()
                    }

                    is LiveServiceEvent.SendChatBanWord -> {
                        Toast.makeText(
                            this, "사용 금지된 단어가 포함되어 있습니다.", Toast.LENGTH_LONG
                        ).show()
                    }

                    // The three blacklist cases are matched by equality rather than by type, so
                    // they match single instances.
                    LiveServiceEvent.BlackListChat -> {
                        AlertDialog.Builder(this).setMessage("전체 채팅이 금지되었습니다.")
                            .setNegativeButton("확인") { d, _ ->
                                d.dismiss()
                            }.show()
                    }

                    LiveServiceEvent.BlackListChatPrivate -> {
                        AlertDialog.Builder(this).setMessage("채팅 금지된 사용자입니다.")
                            .setNegativeButton("확인") { d, _ ->
                                d.dismiss()
                            }.show()
                    }

                    LiveServiceEvent.BlackListChatEmoji -> {
                        AlertDialog.Builder(this).setMessage("이모티콘이 사용 금지 되었습니다.")
                            .setNegativeButton("확인") { d, _ ->
                                d.dismiss()
                            }.show()
                    }

                    is LiveServiceEvent.Kick -> {
                        finishLivePlayer(TwicePlayerState.KICK)
                    }

                    is LiveServiceEvent.DuplicateDevice -> {
                        finishLivePlayer(TwicePlayerState.DUPLICATE_DEVICE)
                    }

                    is LiveServiceEvent.Disconnect -> {
                        finishLivePlayer(TwicePlayerState.DISCONNECTED)
                    }

                    is LiveServiceEvent.ChatRoomChange -> {
                        finishLivePlayer(TwicePlayerState.CHAT_ROOM_CHANGE)
                    }

                    is LiveServiceEvent.End -> {
                        finishLivePlayer(TwicePlayerState.END)
                    }

                    is LiveServiceEvent.SessionExpired -> {
                        finishLivePlayer(TwicePlayerState.EXPIRED)
                    }

                    is LiveServiceEvent.StreamingStatus -> {
                        // Both the stored flag and the LiveData follow each status change the
                        // service reports.
                        TwicePreferences.saveStreamingStatus(this, it.isStart)

                        viewModel.liveStreamingStatus.postValue(it.isStart)
                    }

                    is LiveServiceEvent.ChatAllData -> {
                        // Hides the progress view that initView shows while chatAllData is empty.
                        binding.liveProgress.visibility = View.GONE
                    }
                }
            }, {
                // ignore
            }).addTo(disposable)

        // Chat 에서 메시지 전송 이벤트 처리
        viewModel.sendMessageEvent.materialize().filter { it.isOnNext }.map { it.value!! }
            .subscribe {
                // materialize, the isOnNext filter and map pass on only values, so completion or
                // error of the source never reaches this consumer.
                service?.sendMessage(it)
            }.addTo(disposable)

        // Chat 에서 이모지 전송 이벤트 처리
        viewModel.sendEmojiEvent.materialize().filter { it.isOnNext }.map { it.value!! }
            .subscribe {
                // Dropped when no service is bound, just as messages are.
                service?.sendEmoji(it)
            }.addTo(disposable)
    }

    private fun setSystemBrightness(activity: Activity, brightValue: Float) {
        val layoutParams = activity.window.attributes

        layoutParams.screenBrightness =
            if (brightValue == 0f) 0.01f else (brightValue / 100f * 255f)

        activity.window.attributes = layoutParams
    }

    private fun finishLivePlayer(state: TwicePlayerState) {
        // PLAYER_FINISH finishes without a report; every other state is recorded to Crashlytics
        // with the schedule id and user.
        if (state != TwicePlayerState.PLAYER_FINISH) {
            // Reading Firebase.crashlytics is wrapped so that a missing Firebase setup only skips
            // the report and never blocks finishing.
            val crashlytics: FirebaseCrashlytics? = try {
                Firebase.crashlytics
            } catch (e: Exception) {
                null
            }

            crashlytics?.apply {
                setCustomKeys {
                    key("state", state.name)
                    key("scheduleId", viewModel.scheduleId.toString())
                }
                setUserId(viewModel.username)
                recordException(Exception("finishLivePlayer"))
            }
        }

        // The state's value becomes the result code, with an empty intent.
        setResult(state.value, Intent())

        // The service is unbound before it is stopped.
        unbindService()
        stopService()
        finish()
    }

    private fun finishLivePlayerWithError(errorMessage: String) {
        // Errors are always reported, with the message and schedule id as keys.
        val crashlytics: FirebaseCrashlytics? = try {
            Firebase.crashlytics
        } catch (e: Exception) {
            null
        }

        crashlytics?.apply {
            setCustomKeys {
                key("errorMessage", errorMessage)
                key("scheduleId", viewModel.scheduleId.toString())
            }
            setUserId(viewModel.username)
            recordException(Exception("finishLivePlayerWithError"))
        }

        // Callers read the message from the ERROR extra, under the ERROR result code.
        setResult(TwicePlayerState.ERROR.value, Intent().apply {
            putExtra("ERROR", errorMessage)
        })

        unbindService()
        stopService()
        finish()
    }

    private fun createService() {
        // Read as nullable here and posted to scheduleData before onCreate's non-null read of the
        // same extra.
        val liveInfo = intent.getParcelableExtra<TwiceVideoInfo.TwiceLiveInfo>("TWICE_LIVE_INFO")

        viewModel.scheduleData.postValue(liveInfo)

        Intent(this, LiveService::class.java).apply {
            putExtra("TWICE_LIVE_INFO", liveInfo)

            // The first bind carries the launch info to the service; LiveService.background runs
            // right after the bind call is issued.
            bindService(this, serviceConnection, BIND_AUTO_CREATE)
        }.also {
            LiveService.background(this)
        }
    }

    private fun bindService() {
        // Unlike createService, this bind carries no TWICE_LIVE_INFO extra.
        Intent(this, LiveService::class.java).also { intent ->
            bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        }
    }

    private fun unbindService() {
        // Unbinds only after a binder has been received and while LiveService.isStartService() is
        // false.
        if (service != null) {
            if (!LiveService.isStartService()) {
                unbindService(serviceConnection)
            }
        }
    }

    private fun startService() {
        LiveService.backgroundAudio(this)
    }

    private fun stopService() {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Searches every running service the system reports by class name, and closes the window
        // and stops the service only when LiveService is among them.
        if (manager.getRunningServices(Integer.MAX_VALUE)
                .any { LiveService::class.java.name == it.service.className }
        ) {
            LiveService.closeWindow(this)

            Intent(this, LiveService::class.java).apply {
                stopService(this)
            }
        }
    }
}
