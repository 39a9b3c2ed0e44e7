package kr.co.braterex.twice.ui.player

/** 채팅 메시지 한 건. emoji 는 이모티콘 이름 (Emoji.findEmoji 로 로컬 경로를 찾는다). */
data class ChatData(
    val key: String,
    val userKey: String,
    val username: String,
    val text: String,
    val timestamp: Long,
    val emoji: String? = null,
) {
    // 생성자 밖이라 equals/hashCode 에 들어가지 않는다
    private var blockedChat = false

    fun setBlockedChat(blocked: Boolean) {
        blockedChat = blocked
    }

    fun isBlockedChat(): Boolean = blockedChat
}
