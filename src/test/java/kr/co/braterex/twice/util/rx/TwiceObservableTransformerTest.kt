/*
 * Tests the Rx helpers: onClicks emits the clicked view, applyViewSchedulers ends a stream quietly
 * when it fails, and the two Retrofit transformers resubscribe to a failing source. The IO
 * scheduler is swapped for trampoline, so work runs at once on the test thread. idle() drains the
 * main looper so results posted there reach the TestObserver.
 */
package kr.co.braterex.twice.util.rx

import android.os.Looper
import android.view.View
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(TwiceRunner::class)
class TwiceObservableTransformerTest {
    @Before fun io() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    @After fun reset() = RxJavaPlugins.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun clicksAndViewErrors() {
        val view = View(RuntimeEnvironment.getApplication())
        val clicked = view.onClicks().test()
        view.performClick()
        idle()
        clicked.assertValues(view)

        // The IOException after value 1 ends the stream as a normal completion: assertResult(1)
        // requires the value 1 and onComplete, with no error.
        val quiet = Observable.just(1).concatWith(Observable.error(IOException())).compose(applyViewSchedulers()).test()
        idle()
        quiet.assertResult(1)
    }

    @Test
    fun retrofitCallsAreTriedFourTimes() {
        var subscriptions = 0
        val failing = Observable.defer { Observable.error<Int>(IOException("down ${++subscriptions}")) }
        val plain = failing.compose(twiceRxRetrofit()).test()
        idle()
        // The message counts subscriptions, so "down 4" means one attempt plus three retries
        // before the error is passed on.
        plain.assertError { it is IOException && it.message == "down 4" }
        assertEquals(4, subscriptions)

        val zipped = Observable.defer { Observable.error<Int>(IllegalStateException("bad ${++subscriptions}")) }
            .compose(twiceRxRetrofitZipping()).test()
        // The counter carries on from 4, so four more subscriptions give "bad 8"; the error
        // arrives as a plain java.lang.Exception with the original message, not as the
        // IllegalStateException.
        zipped.assertError { it.javaClass == Exception::class.java && it.message == "bad 8" }
    }
}
