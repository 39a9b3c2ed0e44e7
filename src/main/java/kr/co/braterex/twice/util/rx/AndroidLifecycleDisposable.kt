/*
 * Ties Rx subscriptions to an Android lifecycle. A holder collects disposables and clears them
 * when its owner reaches ON_DESTROY. One added after that point is disposed at once.
 */
package kr.co.braterex.twice.util.rx

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** owner 가 ON_DESTROY 되면 모아 둔 구독을 모두 해제한다. */
class AndroidLifecycleDisposable(private val owner: LifecycleOwner) {
    private val disposables = CompositeDisposable()

    init {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) disposables.clear()
        })
    }

    fun add(disposable: Disposable) {
        // Disposes at once when the owner is already DESTROYED, because the observer's ON_DESTROY
        // has already fired and would never clear it.
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) disposable.dispose()
        else disposables.add(disposable)
    }
}

fun Disposable.addTo(disposable: AndroidLifecycleDisposable): Disposable = apply { disposable.add(this) }

/**
 * Each call builds a new holder with its own lifecycle observer, so every subscription added this
 * way registers one more observer on the activity.
 */
fun Disposable.addTo(activity: ComponentActivity): Disposable = addTo(AndroidLifecycleDisposable(activity))
