/*
 * Lets code that Hilt can't inject fetch the RxEventBus binding of the singleton component.
 */
package kr.co.braterex.twice.hilt

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kr.co.braterex.twice.util.rx.event.RxEventBus

@EntryPoint
@InstallIn(SingletonComponent::class)
interface RxEventBusEntryPoint {
    fun rxEventBus(): RxEventBus
}
