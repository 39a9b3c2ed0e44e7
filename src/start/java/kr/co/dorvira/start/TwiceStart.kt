package kr.co.dorvira.start

import android.content.Intent
import android.net.Uri
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.dorvira.EliveActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The start: `mvn -q test -Dtest=TwiceStart -Dlink=dorvira://elive/...` (README). Starts the stub server,
 * opens EliveActivity with the link (none when -Dlink is absent), lets the app work and prints what a
 * person would see.
 */
@RunWith(TwiceRunner::class)
class TwiceStart {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link").orEmpty()
        val host = TwiceHost()
        host.launch(Intent(app, EliveActivity::class.java).apply {
            if (link.isNotBlank()) {
                action = Intent.ACTION_VIEW
                data = Uri.parse(link)
            }
        })
        host.pump((System.getProperty("seconds") ?: "10").toLong() * 1000) { host.top == null }
        println("링크: ${link.ifBlank { "(없음)" }}")
        host.log.forEach { println(it) }
        val top = host.top
        if (top == null) {
            println("열린 화면 없음")
            return
        }
        println("지금 화면: ${top.javaClass.simpleName}")
        host.texts(top.window.decorView).forEach { println("  $it") }
        if (top is LiveActivity) {
            println("채팅 목록:")
            top.viewModel.chatAllData.forEach { println("  ${it.username}: ${it.emoji?.let { e -> "[이모티콘 $e]" } ?: it.text}") }
        }
    }
}
