/*
 * Closed set of window gesture events: a scroll carrying previous and current coordinates, or a
 * confirmed single tap.
 */
package kr.co.braterex.twice.util.rx.event

sealed class WindowGestureEvent : TwiceEvent() {
    data class WindowScroll(val lastX: Float, val lastY: Float, val x: Float, val y: Float) : WindowGestureEvent()

    object WindowSingleTapConfirmed : WindowGestureEvent()
}
