package kr.co.braterex.twice.open

/** 플레이어 화면이 끝날 때 돌려주는 result code. 정상 종료만 200. */
enum class TwicePlayerState(val value: Int) {
    PLAYER_FINISH(200),
    KICK(201),
    DUPLICATE_DEVICE(202),
    DISCONNECTED(203),
    CHAT_ROOM_CHANGE(204),
    ERROR(205),
    REQUIRE_LOGIN(206),
    EXPIRED(207),
    END(208),
}

object TwicePlayerStateResponse {
    /** 모르는 code (RESULT_CANCELED 등) 는 null. */
    fun getState(value: Int): TwicePlayerState? = TwicePlayerState.entries.firstOrNull { it.value == value }
}
