/*
 * Chat actions posted on the event bus: a login prompt, the action dialog for one chat item, and
 * blocking, unblocking or reporting a user in a chat room.
 */
package kr.co.braterex.twice.util.rx.event

import kr.co.braterex.twice.ui.player.ChatData

sealed class LiveChatEvent : TwiceEvent() {
    object NeedLogin : LiveChatEvent()
    data class ShowChatActionDialog(val item: ChatData) : LiveChatEvent()
    data class BlockChat(
        val userKey: String, val username: String, val chatRoomKey: String, val timestamp: Long, val isUnBlock: Boolean
    ) : LiveChatEvent()
    data class ReportChat(
        val chatKey: String, val username: String, val userKey: String, val chatRoomKey: String, val timestamp: Long
    ) : LiveChatEvent()
}
