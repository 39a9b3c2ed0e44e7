/*
 * A closed set of live failure outcomes, each a singleton object.
 */
package kr.co.braterex.twice.open.result

sealed class TwiceLiveResult {
    object UserAuthFail : TwiceLiveResult()
    object BanedUser : TwiceLiveResult()
    object LiveNotStarted : TwiceLiveResult()
    object LiveApiFail : TwiceLiveResult()
    object LiveNotAvailable : TwiceLiveResult()
}
