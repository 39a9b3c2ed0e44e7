/*
 * A closed set of VOD failure outcomes, all singletons.
 */
package kr.co.braterex.twice.open.result

sealed class TwiceVodResult {
    object VodApiFail : TwiceVodResult()
    object VodNotFound : TwiceVodResult()
    object VodNotAvailable : TwiceVodResult()
}
