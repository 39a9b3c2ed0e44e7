package kr.co.braterex.twice.ui.vod

// Not sealed: TwiceVodActivity's `when` on the nullable LiveData value has no null branch.
abstract class VodChatState {
    object NotInit : VodChatState()
    object Fail : VodChatState()
    object Empty : VodChatState()
    object Chat : VodChatState()
}
