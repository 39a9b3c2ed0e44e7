/*
 * Events the live player service posts on the bus. They cover intent data checks, four kinds of
 * chat login failure, rejected or blacklisted sends, removal from the chat, stream status and URL,
 * and the full chat list. The objects carry no data, while the data classes carry the detail a
 * subscriber needs.
 */
package kr.co.braterex.twice.util.rx.event

import kr.co.braterex.twice.ui.player.ChatData

// Not sealed: LiveActivity's when over it leaves StreamingUrl (handled by LiveService) out.
abstract class LiveServiceEvent : TwiceEvent() {
    object IntentDataEmpty : LiveServiceEvent()
    object IntentDataWrong : LiveServiceEvent()
    object ChatLogin : LiveServiceEvent()
    /**
     * The exception may be null, so a handler can receive a failure with no cause attached.
     */
    data class ChatLoginJwtFail(val exception: Exception?) : LiveServiceEvent()
    data class ChatLoginJwtUidFail(val exception: Exception?) : LiveServiceEvent()
    data class ChatLoginAnonymousFail(val exception: Exception?) : LiveServiceEvent()
    data class ChatLoginAnonymousUidFail(val exception: Exception?) : LiveServiceEvent()
    object SendChatNeedLogin : LiveServiceEvent()
    object SendChatBanWord : LiveServiceEvent()
    object BlackListChat : LiveServiceEvent()
    object BlackListChatPrivate : LiveServiceEvent()
    object BlackListChatEmoji : LiveServiceEvent()
    object Kick : LiveServiceEvent()
    object DuplicateDevice : LiveServiceEvent()
    object Disconnect : LiveServiceEvent()
    object ChatRoomChange : LiveServiceEvent()
    object End : LiveServiceEvent()
    object SessionExpired : LiveServiceEvent()
    data class StreamingStatus(val isStart: Boolean) : LiveServiceEvent()
    data class StreamingUrl(val url: String) : LiveServiceEvent()
    data class ChatAllData(val data: List<ChatData>) : LiveServiceEvent()
}
