/*
 * Extension and transformers that move Rx streams onto the Android main thread; the network ones
 * also subscribe on the I/O scheduler and retry up to three times. The materialized variants drop
 * error and completion signals, so only values reach subscribers.
 */
package kr.co.braterex.twice.util.rx

import android.view.View
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Each click emits the receiver view itself, and materialize plus filter keeps errors and
 * completion from ever reaching subscribers.
 */
fun <T : View> T.onClicks(): Observable<T> = this.clicks()
    .materialize()
    .filter { it.isOnNext }
    .map { this }
    .observeOn(AndroidSchedulers.mainThread())

fun <T> applySchedulers(): ObservableTransformer<T, T> {
    return ObservableTransformer {
        it.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> applyViewSchedulers(): ObservableTransformer<T, T> {
    return ObservableTransformer {

        it.materialize()
            .filter { it.isOnNext }
            .map { it.value as T }
            .observeOn(AndroidSchedulers.mainThread())
    }
}

// Rx Retrofit
fun <T> twiceRxRetrofit(): ObservableTransformer<T, T> {
    return ObservableTransformer {
        it.retry(3) // retry 3 times
            .subscribeOn(Schedulers.io()) // transition to I/O Thread
            .observeOn(AndroidSchedulers.mainThread()) // transition to Main Thread
    }
}

// Rx Retrofit and zipping
fun <T> twiceRxRetrofitZipping(): ObservableTransformer<T, T> {
    return ObservableTransformer {

        // Completion is dropped, so this stream never completes; an error is rethrown as a plain
        // Exception carrying only its message, which retry(3) then resubscribes on.
        it.materialize()
            .filter { !it.isOnComplete }
            .flatMap {

                if(it.isOnError) {
                    throw Exception(it.error?.localizedMessage ?: "")
                }

                return@flatMap Observable.just(it.value!!)
            }.retry(3) // retry three times
    }
}
