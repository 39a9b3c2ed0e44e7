package kr.co.braterex.twice.util.rx.event

// Not sealed: TwiceVodActivity's when over it leaves DoRadioEvent out.
abstract class VodControllerEvent : TwiceEvent() {
    object DoPipEvent : VodControllerEvent()
    object DoLockEvent : VodControllerEvent()
    object ChangeRotation : VodControllerEvent()
    object ShowSetting : VodControllerEvent()
    data class VodChatVisible(val isVisible: Boolean) : VodControllerEvent()
    object DoRadioEvent : VodControllerEvent()
}
