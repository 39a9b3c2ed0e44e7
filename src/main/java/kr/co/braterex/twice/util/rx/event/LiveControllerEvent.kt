package kr.co.braterex.twice.util.rx.event

// Not sealed: LiveActivity's when over it handles only some of them.
abstract class LiveControllerEvent : TwiceEvent() {
    object DoPipEvent : LiveControllerEvent()
    object DoLockEvent : LiveControllerEvent()
    object ChangeRotation : LiveControllerEvent()
    object DoReduceEvent : LiveControllerEvent()
    object DoRadioEvent : LiveControllerEvent()
}
