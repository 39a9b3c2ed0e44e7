package kr.co.braterex.twice.util.databinding

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kr.co.braterex.twice.BR
import java.util.concurrent.TimeUnit

/**
 * Visibility that turns on at once but turns off only after DELAY seconds, so a quick show can
 * cancel a pending hide.
 */
class ObservableTouchScrollVisible(isVisible: Boolean = false) : BaseObservable() {

    companion object {
        private const val DELAY = 1L
    }

    private var visibleState = isVisible
    private val disposable = CompositeDisposable()

    @get:Bindable
    var isVisible: Boolean
        get() = visibleState
        set(visible) {
            // A show cancels any pending hide, even while still visible; a second hide while one
            // is pending schedules another.
            if(visible) disposable.clear()
            if(visible != visibleState) {
                if(visible) {
                    visibleState = visible
                    notifyPropertyChanged(BR.visible)
                } else {
                    // hiding is applied only after the delay
                    val observable = Observable.just(visible).delay(DELAY, TimeUnit.SECONDS)
                    // delay emits on RxJava's computation scheduler, so this callback and its
                    // notification run off the calling thread.
                    observable.subscribe {
                        visibleState = visible
                        notifyPropertyChanged(BR.visible)
                    }.addTo(disposable)
                }
            }
        }

}
