package kr.co.braterex.twice.util

import java.net.URLEncoder

object EncodingUtil {
    private val korean = Regex("[\\u1100-\\u11FF\\u3130-\\u318F\\uAC00-\\uD7A3]+")

    /** 한글만 UTF-8 퍼센트 인코딩하고 나머지 문자는 그대로 둔다. */
    fun encodeUrlOnlyKorean(url: String): String =
        korean.replace(url) { URLEncoder.encode(it.value, "UTF-8") }
}
