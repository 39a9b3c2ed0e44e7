package kr.co.braterex.twice.ui.vod

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.co.braterex.twice.R
import kr.co.braterex.twice.open.Twice
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.util.rx.event.SelectVodListItem
import kr.co.braterex.twice.util.rx.event.VodSettingEvent
import kr.co.dorvira.EliveActivity
import kr.co.dorvira.start.TwiceHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DScratchVodTest {
    private val out = java.io.File("/tmp/dscratch.txt").printWriter()
    private fun println(x: Any?) { out.println(x); out.flush() }
    @Test
    fun vod() {
        StubServer.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val host = TwiceHost()
            val elive = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
            Twice.vod(elive, "dorvira", 1003, "TICKET-MINJI", "민지") { r, m -> println("FAIL $r $m") }
            host.pump(6000) { host.top is TwiceVodActivity }
            host.log.forEach { println(it) }
            val a = host.top as TwiceVodActivity
            host.pump(3000)
            fun show(tag: String) {
                val vm = a.viewModelForTest()
                val list = a.findViewById<RecyclerView>(R.id.vodList)
                println("[$tag] title=${a.findViewById<TextView>(R.id.vodMasterTitle).text} name=${a.findViewById<TextView>(R.id.vodMasterName).text} time=${a.findViewById<TextView>(R.id.vodMasterTime).text}")
                println("[$tag] chatState=${vm.chatState.value?.javaClass?.simpleName} chatUi=${vm.isVodChatUi.value} start=${vm.startTimestamp} chats=${vm.chatDataList.size} pos=${vm.currentPosition.value} uiState=${vm.uiPlayerState.value} speed=${vm.speed.value} items=${list.adapter?.itemCount} player=${vm.player.value?.playbackState} url=${vm.player.value?.currentMediaItem?.localConfiguration?.uri}")
                for (i in 0 until list.childCount) println("   row: " + host.texts(list.getChildAt(i)))
            }
            show("open")
            host.log.forEach { println(it) }
            a.findViewById<android.view.View>(R.id.vodChatButton).performClick()
            host.pump(2000)
            show("chat")
            a.viewModelForTest().startVodChat(3_000_000)
            host.pump(1500)
            show("chat@50min")
            a.findViewById<android.view.View>(R.id.vodChatButton).performClick()
            host.pump(500)
            show("list")
            a.rxEventBus.post(SelectVodListItem(1))
            host.pump(2000)
            show("second")
            a.rxEventBus.post(VodSettingEvent.ChangeSpeed(2f))
            host.pump(1000)
            println("speed param=" + a.viewModelForTest().player.value?.playbackParameters?.speed)
        } finally { StubServer.stop() }
    }
}

private fun TwiceVodActivity.viewModelForTest(): TwiceVodActivityViewModel =
    androidx.lifecycle.ViewModelProvider(this)[TwiceVodActivityViewModel::class.java]
