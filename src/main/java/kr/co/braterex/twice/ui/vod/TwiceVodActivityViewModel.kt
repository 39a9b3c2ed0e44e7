package kr.co.braterex.twice.ui.vod

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.ExoPlayer
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.player.ChatData
import kr.co.braterex.twice.ui.vod.player.PlayerState

class TwiceVodActivityViewModel : ViewModel() {
    val player = MutableLiveData<ExoPlayer>()

    var vodData: List<TwiceVodViewData> = listOf()
        private set
    private var scheduleId = 0L
    var currentVideoPosition = 0
    val currentVodItem: TwiceVodViewData
        get() = vodData[currentVideoPosition]

    // Only the Twice.vod path carries a scheduleId, and only it has a recorded chat.
    var isNewPlayer = false
        private set

    val isPip = ObservableBoolean(false)
    val homeKeyListener = MutableLiveData<Boolean>()
    val playerClose = MutableLiveData<Boolean>()
    val isLockState = MutableLiveData(false)
    val isRadioState = MutableLiveData(false)
    val speed = MutableLiveData(1f)
    var playerPosition = 0L

    val isVodChatUi = MutableLiveData(false)
    val chatState = MutableLiveData<VodChatState>(VodChatState.NotInit)
    var startTimestamp = 0L
    var chatDataList: MutableList<ChatData> = mutableListOf()

    val scrollState = MutableLiveData<Int>()
    val scrollPosition = MutableLiveData<Int>()
    val scrolldY = MutableLiveData<Int>()
    val scrollKeyboardStatus = MutableLiveData<Boolean>()

    private val _currentPosition = MutableLiveData<Long>()
    val currentPosition: LiveData<Long> = _currentPosition
    private var chatTimer: Disposable? = null

    // The chat follows playback: READY starts it from the player's position, any other state stops it.
    val uiPlayerState = object : MutableLiveData<PlayerState>() {
        override fun setValue(value: PlayerState?) {
            super.setValue(value)
            if (value == PlayerState.STATE_READY) startVodChat(player.value?.currentPosition ?: 0) else stopVodChat()
        }
    }

    fun setVodData(list: List<TwiceVodViewData>, scheduleId: Long) {
        vodData = list
        this.scheduleId = scheduleId
        isNewPlayer = scheduleId != 0L
        // A position kept from an earlier start survives when it still fits the list.
        if (currentVideoPosition !in list.indices) currentVideoPosition = 0
    }

    fun getVodInstance(): TwiceVideoInfo.TwiceVodListInfo = TwiceVideoInfo.TwiceVodListInfo(vodData, scheduleId)

    /** Posts the playback position every tick from [position] on, advancing at the current speed. */
    fun startVodChat(position: Long) {
        stopVodChat()
        var now = position
        _currentPosition.postValue(now)
        chatTimer = Observable.interval(CHAT_TICK_MS, TimeUnit.MILLISECONDS).subscribe {
            now += (CHAT_TICK_MS * (speed.value ?: 1f)).toLong()
            _currentPosition.postValue(now)
        }
    }

    fun stopVodChat() {
        chatTimer?.dispose()
        chatTimer = null
    }

    /** The recorded messages up to [position] of the current replay (the list is sorted by timestamp). */
    fun getCurrentChatData(position: Long): List<ChatData> {
        // A replay that knows its recording start is offset from the start of the chat record.
        val start = currentVodItem.startTime.takeIf { it > 0 } ?: startTimestamp
        return chatDataList.takeWhile { it.timestamp - start <= position }
    }

    override fun onCleared() {
        stopVodChat()
    }

    private companion object {
        const val CHAT_TICK_MS = 500L
    }
}
