/*
 * Runs recorded-broadcast (VOD) playback on a full-screen activity whose player lives in the bound
 * VodService; once bound, the service's player is posted into the view model. The vod list info
 * comes from the launch intent and seeds the view model, the list adapter and the service intent.
 * RxEventBus subscriptions react to list selection, controller buttons, dialogs, service results
 * and speed changes, and all of them are disposed through the lifecycle-bound disposable. The
 * lifecycle order matters: onResume closes the floating window and rebinds, onUserLeaveHint starts
 * background audio and unbinds, and back press unbinds, stops the service and finishes. The
 * vodList recycler shows chat when isVodChatUi is on, with a scroll-down button and a last-chat
 * preview driven by scroll listeners and an adapter data observer.
 */
package kr.co.braterex.twice.ui.vod

import android.annotation.SuppressLint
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
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.PlaybackParameters

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kr.co.braterex.twice.R
import kr.co.braterex.twice.databinding.ActivityTwiceVodBinding
import kr.co.braterex.twice.open.TwicePlayerState
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.vod.service.VodService
import kr.co.braterex.twice.ui.vod.setting.VodSettingFragment
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.rx.AndroidLifecycleDisposable
import kr.co.braterex.twice.util.rx.addTo
import kr.co.braterex.twice.util.rx.applySchedulers
import kr.co.braterex.twice.util.rx.applyViewSchedulers
import kr.co.braterex.twice.util.rx.event.ActivityEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.rx.event.SelectVodListItem
import kr.co.braterex.twice.util.rx.event.VodControllerEvent
import kr.co.braterex.twice.util.rx.event.VodServiceEvent
import kr.co.braterex.twice.util.rx.event.VodSettingEvent
import kr.co.braterex.twice.util.rx.onClicks

/**
 * Hilt injects rxEventBus during super.onCreate, so nothing before that call in onCreate may touch
 * injected fields.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class TwiceVodActivity: Hilt_TwiceVodActivity() {
    /**
     * Created once in onCreate and reused; initView attaches this same instance to each freshly
     * inflated vodList.
     */
    private lateinit var adapter: VodPlayerListAdapter
    /**
     * Replaced on every initView call, so listeners and observers read this property rather than
     * holding an older binding.
     */
    private lateinit var binding: ActivityTwiceVodBinding
    private val viewModel: TwiceVodActivityViewModel by viewModels()

    @Inject lateinit var rxEventBus: RxEventBus
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; most callers use
     * ?. and skip work while it is null.
     */
    private var service: VodService? = null

    /**
     * Every Rx subscription in this activity is added here via addTo, so each one ends with the
     * activity lifecycle.
     */
    private val disposable = AndroidLifecycleDisposable(this)

    /**
     * Only ORIENTATION_PORTRAIT counts as vertical; landscape, square and undefined all return
     * false.
     */
    private fun isVertical(activity: AppCompatActivity): Boolean {
        val rotation = activity.resources.configuration.orientation
        return rotation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Shared by createService and bindService, so both bindings report through the same callbacks
     * and unbindService releases them with one call.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
            try {
                // Binders of any other type are ignored, which leaves service null.
                if (binder !is VodService.TwiceVodServiceBinder) {
                    return
                }

                this@TwiceVodActivity.service = binder.service
                // postValue delivers the player asynchronously, so code that reads
                // viewModel.player.value right after binding can still see null.
                viewModel.player.postValue(service!!.exoPlayer.player)

            } catch(e: Exception) {
                e.printStackTrace()
            }
        }

        // Android calls this only when the connection is lost, not on unbindService, so after a
        // normal unbind service keeps its last value.
        override fun onServiceDisconnected(name: ComponentName?) { this@TwiceVodActivity.service = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are set before super.onCreate and setContentView so that the first
        // layout pass is already full-screen and keeps the screen on.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onCreate(savedInstanceState)

        // This must follow super.onCreate because the adapter needs the injected rxEventBus.
        adapter = VodPlayerListAdapter(this, rxEventBus, viewModel)

        // This reads the launch intent only, not savedInstanceState; a missing extra throws here
        // through !!.
        val data = intent.getParcelableExtra<TwiceVideoInfo.TwiceVodListInfo>("TWICE_VOD_LIST_INFO")!!
        // The view model is filled first because the next line reads the currentVideoPosition that
        // it settles.
        viewModel.setVodData(data.vodListInfo, data.scheduleId)

        adapter.setVodData(data.vodListInfo, viewModel.currentVideoPosition)

        // initView sets binding before initRxEvent subscribes, because handlers such as
        // DoLockEvent use binding; the service is created last.
        initView()
        initRxEvent()

        createService()


        // In portrait the list always stays visible; in landscape it shows only while chat UI is
        // on.
        viewModel.isVodChatUi.observe(this, { isVodChatUi ->
            if(isVertical(this)) {
                binding.vodList.visibility = View.VISIBLE
            } else {
                if (isVodChatUi) {
                    binding.vodList.visibility = View.VISIBLE
                } else {
                    binding.vodList.visibility =  View.GONE
                }
            }
        })

        // This only acts while chat UI is on. When the scroll-down button is visible the user has
        // scrolled away from the end, so the newest chat appears in the preview text instead of
        // the list jumping; otherwise the list follows the new items.
        adapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)

                viewModel.isVodChatUi.value?.run {
                    if(this) {
                        if(binding.scrollDownButton.visibility == View.VISIBLE) {
                            binding.recentChatTextView.visibility = View.VISIBLE
                            binding.recentChatTextView.text = adapter.getLastChat()
                        } else {
                            binding.vodList.smoothScrollToPosition(adapter.itemCount)
                        }
                    }
                }
            }

            // Any removal clears the preview state and scrolls to the end, since the earlier
            // "scrolled away" state no longer matches the list.
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                viewModel.isVodChatUi.value?.run {
                    if(this) {
                        binding.scrollDownButton.visibility = View.GONE
                        binding.recentChatTextView.visibility = View.GONE
                        binding.recentChatTextView.text = ""
                        binding.vodList.smoothScrollToPosition(adapter.itemCount)
                    }
                }
            }
        })
    }

    override fun onNewIntent(intent : Intent) {
        super.onNewIntent(intent)
    }

    /**
     * The vod instance is stored under the same key as the launch extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("TWICE_VOD_LIST_INFO", viewModel.getVodInstance())
    }

    /**
     * Returning from the background closes the floating window and rebinds with the view model's
     * current vod instance rather than the launch intent.
     */
    override fun onResume() {
        super.onResume()
        VodService.closeWindow(this)
        bindService()
    }

    /**
     * Background audio starts before the unbind, so the service stays alive in its started state;
     * unbindService then skips the unbind while VodService.isStartService() is true.
     */
    override fun onUserLeaveHint() {
        viewModel.homeKeyListener.postValue(true)
        startService()
        unbindService()
        if (viewModel.isPip.get()) {
            viewModel.isPip.set(false)
        }
        super.onUserLeaveHint()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * super.onBackPressed is not called; the unbind and the service stop must come before finish
     * so that no playback outlives the activity.
     */
    override fun onBackPressed() {
        unbindService()
        stopService()
        finish()
    }
    /**
     * playerClose is posted before super.onDestroy, while the view model observers are still
     * attached.
     */
    override fun onDestroy() {
        viewModel.playerClose.postValue(true)
        super.onDestroy()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The fragments' views leave their old containers, so that the new layout's take them in.
        supportFragmentManager.fragments.mapNotNull { it.view }.forEach { (it.parent as? FragmentContainerView)?.removeView(it) }
        // initView inflates the layout again and replaces binding. It restores the chat button
        // selection and the lock overlay from the view model, and sets the chat list's scroll
        // handling again.
        initView()
    }

    /**
     * Each call inflates the layout again and adds new scroll listeners to the new vodList; the
     * listeners of the old view are dropped with it.
     */
    private fun initView() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_twice_vod)
        initTouchEvent()
        binding.vodList.adapter = adapter
        binding.vodList.layoutManager = LinearLayoutManager(this)
        binding.vodList.setHasFixedSize(true)

        //region 채팅 스크롤 처리

        binding.vodList.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            // Example: scrolling while dragging with the last fully visible item at index 9 and dy
            // 30 then 20 posts scrollPosition 10 and accumulates scrolldY to 50 from 0.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val position = layoutManager.findLastCompletelyVisibleItemPosition()

                Log.i("onScrolled", "dx: $dx, dy: $dy, position: $position")

                //scrollState가 0일 때 데이터 변경으로 인해 scroll이 되는 경우 처리
                if(viewModel.scrollState.value == null
                        || viewModel.scrollState.value != RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.scrollPosition.postValue(position+1)
                    viewModel.scrolldY.value = dy + (viewModel.scrolldY.value?:0)
                }
            }

            // A true scrollKeyboardStatus swallows one state change and resets the flag. A null
            // status also lands in the else branch, so the first change after startup is skipped
            // and only sets the flag to false.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if(viewModel.scrollKeyboardStatus.value == false) {
                    viewModel.scrollState.postValue(newState)
                } else {
                    viewModel.scrollKeyboardStatus.value = false
                }
            }
        })

        binding.scrollDownButton.setOnClickListener {
            binding.vodList.smoothScrollToPosition(adapter.itemCount)
            binding.scrollDownButton.visibility = View.GONE
            binding.recentChatTextView.visibility = View.GONE
            binding.recentChatTextView.text = ""
        }

        binding.recentChatTextView.setOnClickListener {
            binding.vodList.smoothScrollToPosition(adapter.itemCount)
            binding.scrollDownButton.visibility = View.GONE
            binding.recentChatTextView.visibility = View.GONE
            binding.recentChatTextView.text = ""
        }

        // This listener decides whether the scroll-down button shows. Example: with 50 items, a
        // last fully visible index of 49 hides the button and the preview, while index 40 shows
        // the button. With 0 items, -1 >= -1 also hides them.
        binding.vodList.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val count = layoutManager.itemCount
                val position = layoutManager.findLastCompletelyVisibleItemPosition()


                if (viewModel.isVodChatUi.value == true) {
                    if (position >= count - 1) {
                        binding.scrollDownButton.visibility = View.GONE
                        binding.recentChatTextView.visibility = View.GONE
                        binding.recentChatTextView.text = ""
                    } else {
                        binding.scrollDownButton.visibility = View.VISIBLE
                    }
                } else {
                    binding.scrollDownButton.visibility = View.GONE
                    binding.recentChatTextView.visibility = View.GONE
                }
            }
        })

        //endregion

        binding.vodChatButton.isSelected = viewModel.isVodChatUi.value ?: false

        changeCurrentVodInfoView()

        // A null chatState matches no branch and does nothing. NotInit and Fail only show a toast.
        // Empty toggles the chat UI and shows its toast only when turning it on. Chat toggles the
        // chat UI and jumps to the newest message.
        binding.vodChatButton.setOnClickListener {
            when (viewModel.chatState.value) {

                VodChatState.NotInit -> {
                    Toast.makeText(it.context, "녹화방송 채팅을 불러오는 중 입니다.", Toast.LENGTH_SHORT).show()
                }
                VodChatState.Fail -> {
                    Toast.makeText(it.context, "녹화방송 채팅을 불러오는데 실패했습니다.\n재접속 부탁드립니다.", Toast.LENGTH_SHORT).show()
                }
                VodChatState.Empty -> {
                    if (viewModel.isVodChatUi.value != true) {
                        Toast.makeText(it.context, "채팅내역이 없습니다.", Toast.LENGTH_SHORT).show()
                    }

                    it.isSelected = !it.isSelected
                    viewModel.isVodChatUi.value = it.isSelected

                    adapter.notifyDataSetChanged()
                }
                VodChatState.Chat -> {
                    it.isSelected = !it.isSelected
                    viewModel.isVodChatUi.value = it.isSelected

                    adapter.notifyDataSetChanged()
                    binding.vodList.smoothScrollToPosition(adapter.itemCount)
                }

            }
        }
        // The chat toggle is hidden entirely unless the view model reports a new player.
        if(!viewModel.isNewPlayer) {
            binding.vodChatButton.visibility = View.GONE
        }

        // The empty click listener makes the overlay consume taps so that controls beneath it do
        // not react; passing null on unlock releases those taps again.
        if(viewModel.isLockState.value == true) {
            binding.vodLockedView.setOnClickListener { }
            binding.vodLockedView.visibility = View.VISIBLE
            binding.vodLockedButton.visibility = View.VISIBLE
        } else {
            binding.vodLockedView.setOnClickListener(null)
            binding.vodLockedView.visibility = View.GONE
            binding.vodLockedButton.visibility = View.GONE
        }
    }

    @SuppressLint("CheckResult")
    private fun initTouchEvent() {
        // The unlock path clears isLockState, so a later initView call does not bring the overlay
        // back.
        binding.vodLockedButton.onClicks()
            .compose(applyViewSchedulers())
            .subscribe { _ ->
                viewModel.isLockState.value = false
                binding.vodLockedView.setOnClickListener(null)
                binding.vodLockedView.visibility = View.GONE
                binding.vodLockedButton.visibility = View.GONE
            }
            .addTo(disposable)
    }

    /**
     * The time icon and text are hidden only when recDate is blank and are not made visible again
     * here, so they stay as last set until initView inflates the layout again.
     */
    private fun changeCurrentVodInfoView() {
        val currentVodItem = viewModel.currentVodItem

        binding.vodMasterName.text = currentVodItem.analNick
        binding.vodMasterProfile.visibility = View.GONE
        binding.vodMasterTitle.text = currentVodItem.title
        binding.vodMasterTime.text = currentVodItem.recDate

        if(currentVodItem.recDate.isBlank()) {
            binding.vodMasterTimeIcon.visibility = View.GONE
            binding.vodMasterTimeText.visibility = View.GONE
        }
    }

    @SuppressLint("CheckResult")
    private fun initRxEvent() {
        // Selecting a list item updates the position, tells the service to switch (skipped while
        // unbound), then redraws the list and the header for the new item.
        rxEventBus
            .setEvent(SelectVodListItem::class.java)
            .compose(applySchedulers())
            .subscribe { ev ->
                viewModel.currentVideoPosition = ev.position

                service?.changePosition(viewModel.currentVideoPosition)
                adapter.setVodData(viewModel.vodData, viewModel.currentVideoPosition)

                changeCurrentVodInfoView()
            }
            .addTo(disposable)

        rxEventBus
            .setEvent(VodControllerEvent::class.java)
            .compose(applySchedulers())
            .subscribe { ev ->
                when(ev) {
                    is VodControllerEvent.DoPipEvent -> {
                        // isPip is cleared again in onUserLeaveHint.
                        viewModel.isPip.set(true)

                        VodService.showWindow(this)
                    }

                    is VodControllerEvent.DoLockEvent -> {
                        viewModel.isLockState.value = true
                        binding.vodLockedView.setOnClickListener { }
                        binding.vodLockedView.visibility = View.VISIBLE
                        binding.vodLockedButton.visibility = View.VISIBLE
                    }

                    is VodControllerEvent.ChangeRotation -> {
                        // The stored flag is inverted. Example: a stored true (portrait) gives
                        // isPortrait false, which requests sensor landscape and saves false.
                        val isPortrait = !TwicePreferences.loadIsPortraitMode(this)
                        requestedOrientation = if(isPortrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        TwicePreferences.saveIsPortraitMode(this, isPortrait)
                    }

                    is VodControllerEvent.ShowSetting -> {
                        // The "vod_setting" tag names this dialog in the fragment manager.
                        VodSettingFragment().show(supportFragmentManager, "vod_setting")
                    }

                    // vod chat control event
                    is VodControllerEvent.VodChatVisible -> {
                        // This sets the list visibility directly without checking orientation,
                        // unlike the isVodChatUi observer.
                        viewModel.isVodChatUi.value = ev.isVisible
                        binding.vodList.visibility = if (!ev.isVisible) View.GONE else View.VISIBLE
                    }
                }

            }.addTo(disposable)


        rxEventBus
            .setEvent(ActivityEvent::class.java)
            .compose(applySchedulers())
            .subscribe { ev ->
                when(ev) {
                    is ActivityEvent.AlertDialog -> {
                        // Only the positive button acts, by starting the intent carried by the
                        // event; cancel just dismisses the dialog.
                        AlertDialog.Builder(this)
                            .setTitle(ev.title)
                            .setMessage(ev.message)
                            .setPositiveButton("확인") { _, _ ->
                                startActivity(ev.intent)
                            }
                            .setNegativeButton("취소") {_ , _ -> }
                            .show()
                    }

                    else -> { }
                }
            }
            .addTo(disposable)

        rxEventBus
            .setEvent(VodServiceEvent::class.java)
            .compose(applySchedulers())
            .subscribe({ ev ->
                when (ev) {

                    is VodServiceEvent.IntentDataEmpty -> {
                        // Bad intent data ends the activity with an ERROR result through
                        // finishVodPlayerWithError.
                        finishVodPlayerWithError("Intent Data is empty")
                    }
                    is VodServiceEvent.IntentDataWrong -> {
                        finishVodPlayerWithError("Intent Data is wrong")
                    }

                    is VodServiceEvent.Play -> {
                    }

                    // chat event
                    is VodServiceEvent.ChatTimestamp -> {
                        // The chat start timestamp is stored for the view model's chat timing.
                        viewModel.startTimestamp = ev.timestamp
                    }
                    is VodServiceEvent.ChatAllData -> {
                        // An empty list sets Empty without touching the list already held; a
                        // non-empty list replaces it and sets Chat.
                        when {
                            ev.data.isEmpty() -> {
                                viewModel.chatState.value = VodChatState.Empty
                            }

                            else -> {
                                // The old list object is cleared before the reference moves to
                                // ev.data, so anything still holding the old list sees it empty.
                                viewModel.chatDataList.clear()
                                viewModel.chatDataList = ev.data
                                viewModel.chatState.value = VodChatState.Chat
                            }
                        }
                    }
                    is VodServiceEvent.ChatLoginJwtUidFail -> { viewModel.chatState.value = VodChatState.Fail }
                    is VodServiceEvent.ChatLoginJwtFail -> { viewModel.chatState.value = VodChatState.Fail }
                    is VodServiceEvent.ChatLoginAnonymousUidFail -> { viewModel.chatState.value = VodChatState.Fail }
                    is VodServiceEvent.ChatLoginAnonymousFail -> { viewModel.chatState.value = VodChatState.Fail }
                    is VodServiceEvent.SessionExpired -> { viewModel.chatState.value = VodChatState.Fail }

                    else -> { }
                }
            }, { })
            .addTo(disposable)

        // Unlike the other subscriptions, this one composes no schedulers, so the handler runs on
        // whatever thread emits the event.
        rxEventBus
                .setEvent(VodSettingEvent.ChangeSpeed::class.java)
                .subscribe({ ev ->
                    viewModel.speed.postValue(ev.speed)
                    // Nothing happens while no player has been posted. The new speed goes straight
                    // into PlaybackParameters, and when playing on the new player, chat is
                    // restarted from the current position. That step reads service through !!, so
                    // the service must be bound.
                    viewModel.player.value?.run {
                        this.playbackParameters = PlaybackParameters(ev.speed)
                        if(this.isPlaying) {
                            if (viewModel.isNewPlayer) {
                                viewModel.stopVodChat()

                                viewModel.startVodChat(service!!.exoPlayer.player.currentPosition)
                            }
                        }
                    }
                }, { e ->
                    e.printStackTrace()
                })
                .addTo(disposable)

        // 채팅 데이터 변경
        viewModel.currentPosition.observe(this, { currentPosition ->
            adapter.setChatData(viewModel.getCurrentChatData(currentPosition))

        })
    }

    @Suppress("SameParameterValue")
    private fun setSystemBrightness(activity: Activity, brightValue: Float){
        // brightValue 가 0일때 해당 값을 0.01f로 변경해 준다.
        val lp = activity.window.attributes
        lp.screenBrightness = if (brightValue == 0f) 0.01f else brightValue / 100f * 255f
        activity.window.attributes = lp
    }

    /**
     * The caller gets TwicePlayerState.ERROR.value as the result code with the message under
     * "ERROR"; the service is torn down in the same order as onBackPressed.
     */
    private fun finishVodPlayerWithError(errorMessage: String) {
        val intent = Intent().apply {
            putExtra("ERROR", errorMessage)
        }
        setResult(TwicePlayerState.ERROR.value, intent)

        unbindService()
        stopService()
        finish()
    }


    /**
     * The service intent carries the original launch extra and the current chapter; binding with
     * BIND_AUTO_CREATE comes before VodService.background.
     */
    private fun createService() {
        val intent = Intent(this, VodService::class.java)
            .apply {
                putExtra("TWICE_VOD_LIST_INFO", getIntent().getParcelableExtra<Parcelable>("TWICE_VOD_LIST_INFO"))
                putExtra("currentChapter", viewModel.currentVideoPosition)
            }

        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        VodService.background(this)
    }

    /**
     * Unlike createService, this sends the view model's vod instance and no chapter.
     */
    private fun bindService() {
        val intent = Intent(this, VodService::class.java)
            .apply {
                putExtra("TWICE_VOD_LIST_INFO", viewModel.getVodInstance())
            }

        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * The unbind runs only while a service is connected and VodService is not in its started
     * state.
     */
    private fun unbindService() {
        service?.let {
            if(!VodService.isStartService()) {
                unbindService(serviceConnection)
            }
        }
    }

    /**
     * In this activity, "starting" the service means handing playback to
     * VodService.backgroundAudio.
     */
    private fun startService() {
        VodService.backgroundAudio(this)
    }

    /**
     * The loop scans running services by class name and stops at the first VodService. The
     * floating window is closed before stopService; if no VodService is running, nothing is closed
     * or stopped.
     */
    private fun stopService() {
        val manager: ActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VodService::class.java.name == service.service.className) {
                VodService.closeWindow(this)

                stopService(Intent(this, VodService::class.java))
                break
            }
        }
    }
}
