/*
 * Holds the state that the live activity and its fragments share through one ViewModel, so it
 * survives configuration changes. Most values are LiveData for the UI to observe. The two
 * PublishSubjects carry one-off send actions, and a subscriber receives only items emitted after
 * it subscribes. insertVideoIntent seeds the schedule fields from a TwiceLiveInfo.
 */
package kr.co.braterex.twice.ui.live

import android.content.Context
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.ExoPlayer
import io.reactivex.subjects.PublishSubject
import kr.co.braterex.twice.ui.TwiceVideoInfo
import kr.co.braterex.twice.ui.live.chat.emoji.EmojiAdapterData
import kr.co.braterex.twice.ui.player.ChatData

/**
 * State shared by the live screen and its player and chat fragments.
 */
class LiveActivityViewModel : ViewModel() {
    val player = MutableLiveData<ExoPlayer>()

    val isKeyboardShowing = MutableLiveData<Boolean>()
    /**
     * ObservableBoolean serves data binding, unlike the LiveData fields around it.
     */
    private val pip = ObservableBoolean(false)
    private val chatVisible = MutableLiveData(true)

    /**
     * The property isKeyboardShowing already compiles to a JVM getter named isKeyboardShowing, so
     * this function needs another JVM name. Both return the same LiveData.
     */
    @JvmName("keyboardShowing")
    fun isKeyboardShowing() = isKeyboardShowing
    fun isPip() = pip
    fun isChatVisible() = chatVisible

    /** Every chat message received so far, in arrival order; outlives the chat fragment's view. */
    val chatAllData = mutableListOf<ChatData>()

    var scheduleId = 0L
    var username = ""
    val scheduleData = MutableLiveData<TwiceVideoInfo.TwiceLiveInfo?>()
    val macroData = MutableLiveData<List<String>>()

    val homeKeyListener = MutableLiveData<Boolean>()
    val playerClose = MutableLiveData<Boolean>()
    val liveStreamingStatus = MutableLiveData<Boolean>()

    val sendMessageEvent = PublishSubject.create<String>()
    val sendEmojiEvent = PublishSubject.create<EmojiAdapterData>()

    /**
     * scheduleId and username change at once, but postValue delivers the two LiveData values to
     * observers on a later main-thread pass.
     */
    fun insertVideoIntent(context: Context, liveInfo: TwiceVideoInfo.TwiceLiveInfo) {
        scheduleId = liveInfo.schedule.scheduleId
        username = liveInfo.user.nickname
        scheduleData.postValue(liveInfo)
        macroData.postValue(liveInfo.macro)
    }
}
