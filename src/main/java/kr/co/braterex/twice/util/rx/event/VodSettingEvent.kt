/*
 * Setting changes for VOD playback; ChangeSpeed carries the new speed.
 */
package kr.co.braterex.twice.util.rx.event

sealed class VodSettingEvent : TwiceEvent() {
    data class ChangeSpeed(val speed: Float) : VodSettingEvent()
}
