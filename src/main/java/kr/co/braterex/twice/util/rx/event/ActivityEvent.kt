/*
 * Activity-level events; AlertDialog carries a title, a message and an intent.
 */
package kr.co.braterex.twice.util.rx.event

import android.content.Intent

sealed class ActivityEvent : TwiceEvent() {
    data class AlertDialog(val title: String, val message: String, val intent: Intent) : ActivityEvent()
}
