/*
 * A single bus for the whole app over a serialized PublishSubject. post may be called from any
 * thread. setEvent yields only the events of the given class that are posted after subscribing.
 */
package kr.co.braterex.twice.util.rx.event

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RxEventBus @Inject constructor() {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = bus.onNext(event)

    fun <T> setEvent(cls: Class<T>): Observable<T> = bus.ofType(cls)
}
