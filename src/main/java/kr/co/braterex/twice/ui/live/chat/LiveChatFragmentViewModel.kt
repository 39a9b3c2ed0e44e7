package kr.co.braterex.twice.ui.live.chat

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kr.co.braterex.twice.ui.live.chat.emoji.EmojiAdapterData

class LiveChatFragmentViewModel : ViewModel() {
    val scrollState = MutableLiveData<Int>()
    val scrollPosition = MutableLiveData<Int>()
    val scrolldY = MutableLiveData<Int>()
    /** True while a scroll was caused by the keyboard opening or closing. */
    val scrollKeyboardStatus = MutableLiveData<Boolean>()
    /** The emoji staged in the preview, sent by the send button. */
    val selectedEmoji = MutableLiveData<EmojiAdapterData?>()
    /** The macro text last tapped; it fills the input. */
    val macroItem = MutableLiveData<String>()
}
