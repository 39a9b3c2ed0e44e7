/*
 * Events from the VOD service: intent data checks, a play signal, a chat timestamp, the whole chat
 * list, four kinds of login failure and session expiry. Because the class is sealed, a `when` over
 * it is exhaustive only if it covers each subclass.
 */
package kr.co.braterex.twice.util.rx.event

import kr.co.braterex.twice.ui.player.ChatData

sealed class VodServiceEvent : TwiceEvent() {
    object IntentDataEmpty : VodServiceEvent()
    object IntentDataWrong : VodServiceEvent()
    object Play : VodServiceEvent()
    data class ChatTimestamp(val timestamp: Long) : VodServiceEvent()
    data class ChatAllData(val data: MutableList<ChatData>) : VodServiceEvent()
    data class ChatLoginJwtFail(val exception: Exception?) : VodServiceEvent()
    data class ChatLoginJwtUidFail(val exception: Exception?) : VodServiceEvent()
    data class ChatLoginAnonymousFail(val exception: Exception?) : VodServiceEvent()
    data class ChatLoginAnonymousUidFail(val exception: Exception?) : VodServiceEvent()
    object SessionExpired : VodServiceEvent()
}
