package kr.co.braterex.twice.vendor

object TwiceOptions {
    object Chat {
        /** Emoji panel in the live chat; its set is fetched at start while this is on. */
        var useChatEmoticon: Boolean = true
    }
}
