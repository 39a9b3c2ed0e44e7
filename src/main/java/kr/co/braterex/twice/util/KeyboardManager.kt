/*
 * Reports the soft keyboard's state for an activity as an Rx stream. A layout listener on the
 * decor view measures the strip hidden at the bottom and emits only when the status or the height
 * changes.
 */
package kr.co.braterex.twice.util

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver
import io.reactivex.Observable

object KeyboardManager {
    enum class KeyboardStatus { OPEN, CLOSE }

    /** decor view 의 보이는 영역이 바뀔 때마다 키보드 상태(OPEN 이면 키보드 높이)를 알린다. */
    fun status(activity: Activity): Observable<Pair<KeyboardStatus, Int>> = Observable.create { emitter ->
        val decor = activity.window.decorView
        var last = Pair(KeyboardStatus.CLOSE, 0)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            decor.getWindowVisibleDisplayFrame(rect)
            // For example, a decor 2000 px tall with a visible bottom of 1300 has 700 px hidden.
            // That is over the 300 px threshold, so the result is OPEN with 700.
            val height = decor.height - rect.bottom
            // 화면의 15% 보다 많이 가려지면 키보드가 열린 것으로 본다
            val now = if (height > decor.height * 0.15) Pair(KeyboardStatus.OPEN, height) else Pair(KeyboardStatus.CLOSE, 0)
            // Pair equality includes the height, so an open keyboard that resizes emits again.
            if (now != last) {
                last = now
                emitter.onNext(now)
            }
        }
        decor.viewTreeObserver.addOnGlobalLayoutListener(listener)
        emitter.setCancellable { decor.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
}
