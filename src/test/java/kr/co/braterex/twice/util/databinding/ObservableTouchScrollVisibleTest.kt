/*
 * Tests ObservableTouchScrollVisible on a TestScheduler installed as RxJava's computation
 * scheduler, so any delay it schedules on Schedulers.computation() runs on virtual time that
 * advances only when the test advances it. The callback records each notification as its id and
 * the value at that moment. RxJavaPlugins is reset after the test so the virtual clock does not
 * leak into other tests.
 */
package kr.co.braterex.twice.util.databinding

import androidx.databinding.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kr.co.braterex.twice.BR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.TimeUnit

class ObservableTouchScrollVisibleTest {
    @After fun reset() = RxJavaPlugins.reset()

    @Test
    fun showsAtOnceAndHidesOnlyAfterASecond() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val visible = ObservableTouchScrollVisible()
        val seen = mutableListOf<Pair<Int, Boolean>>()
        visible.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable, id: Int) { seen += id to visible.isVisible }
        })
        fun after(millis: Long) = clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS).let { visible.isVisible }

        visible.isVisible = true
        assertEquals(listOf(BR.visible to true), seen)
        visible.isVisible = false
        // Still visible at 999 ms and hidden after one more, so a hide takes effect at exactly
        // 1000 ms.
        assertEquals(true to false, after(999) to after(1))
        assertEquals(listOf(BR.visible to true, BR.visible to false), seen)

        visible.isVisible = true
        visible.isVisible = false
        after(500)
        visible.isVisible = true
        assertEquals(true, after(2000))
        // Three notifications: true, false, then the true at the start of this block. The false
        // that follows is never delivered, because the true set 500 ms later cancels the pending
        // hide.
        assertEquals(3, seen.size)
    }
}
