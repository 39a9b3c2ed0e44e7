package kr.co.braterex.twice.open.token

import javax.inject.Inject
import javax.inject.Singleton
import kr.co.braterex.twice.util.currentTimestamp

/** 로그인으로 받은 토큰 보관 (앱 전체에서 하나). */
@Singleton
class Token @Inject constructor() {
    @Volatile
    var data: TokenData? = null

    val accessToken: String get() = data?.accessToken ?: ""
    val refreshToken: String get() = data?.refreshToken ?: ""
    val chattingToken: String get() = data?.chattingToken ?: ""
    val wmsToken: String get() = data?.wmsAuthToken ?: ""

    /** refresh 응답으로 토큰을 갈아 끼운다. refresh token 은 그대로 둔다. */
    fun tokenRefresh(accessToken: String, chattingToken: String, wmsAuthToken: String) {
        data = TokenData(refreshToken, accessToken, chattingToken, wmsAuthToken, currentTimestamp())
    }
}
