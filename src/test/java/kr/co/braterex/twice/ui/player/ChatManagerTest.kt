/*
 * Tests ChatManager on its own, without a screen. Each manager logs into a stub chat room and
 * reports outcomes as LiveServiceEvent values on the app's event bus, which this class collects
 * into events from construction on. refusals() measures what one send posts by slicing events
 * after the call. awaitEvent() waits until a change to the room's state has been noticed before
 * the next send. The second test seeds messages together with block and report records in
 * TwicePreferences, then reads the last ChatAllData to see which messages are kept and which are
 * marked blocked.
 */
package kr.co.braterex.twice.ui.player

import dagger.hilt.android.EntryPointAccessors
import io.reactivex.disposables.CompositeDisposable
import kr.co.braterex.twice.hilt.RxEventBusEntryPoint
import kr.co.braterex.twice.hilt.TokenEntryPoint
import kr.co.braterex.twice.open.TwiceLogin
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.ui.TwiceLiveUser
import kr.co.braterex.twice.ui.live.chat.emoji.EmojiAdapterData
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent.BlackListChat
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent.BlackListChatEmoji
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent.BlackListChatPrivate
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent.SendChatBanWord
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent.SendChatNeedLogin
import kr.co.dorvira.start.TwiceHost
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(TwiceRunner::class)
class ChatManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val host = TwiceHost()
    /**
     * Holds every event from every manager made by this test instance; assertions slice it by
     * index or search it.
     */
    private val events = mutableListOf<LiveServiceEvent>()
    private val bus = EntryPointAccessors.fromApplication(app, RxEventBusEntryPoint::class.java).rxEventBus()
        .also { b -> b.setEvent(LiveServiceEvent::class.java).subscribe { events += it } }
    /**
     * The emoji sent in the refusal checks.
     */
    private val heart = EmojiAdapterData("heart", "")
    private val managers = mutableListOf<ChatManager>()

    @After
    fun logout() = managers.forEach { it.logout() }

    private fun chat(room: String, banWord: List<String> = emptyList(), guest: Boolean = false): ChatManager {
        val token = EntryPointAccessors.fromApplication(app, TokenEntryPoint::class.java).token()
        if (!guest) {
            // Logs in and waits for a chatting token; a guest skips this and keeps whatever the
            // shared token holds.
            TwiceLogin.login(token, "dorvira", "minji", "minji1234", 1001) {}
            host.pump(5000) { token.chattingToken.isNotEmpty() }
        }
        return ChatManager(app, bus, room, banWord).also {
            managers += it
            // The role is "GUEST" or "VIEWER"; the guest one is what the need-login refusals below
            // come from.
            it.login(token, TwiceLiveUser("민지", if (guest) "GUEST" else "VIEWER"), CompositeDisposable())
            // ChatLogin may already be in events from an earlier manager, so this wait can return
            // at once.
            host.pump(3000) { LiveServiceEvent.ChatLogin in events }
        }
    }

    /** What a send posts at once, leaving out the room's own updates. */
    private fun refusals(send: () -> Unit): List<LiveServiceEvent> {
        val from = events.size
        send()
        // ChatAllData is left out because the room's listener may post it at any moment.
        return events.drop(from).filterNot { it is LiveServiceEvent.ChatAllData }
    }

    private fun awaitEvent(e: LiveServiceEvent) = host.pump(3000) { e in events }

    @Test
    fun sendRefusals() {
        val room = "rooms/room-rules"
        val guest = chat("room-rules", guest = true)
        // A guest's text send and emoji send are each refused with one need-login event.
        assertEquals(listOf(SendChatNeedLogin, SendChatNeedLogin), refusals { guest.sendMessage("hi"); guest.sendEmoji(heart) })
        guest.logout()

        val c = chat("room-rules", listOf("Spam"))
        // Ban-word matching ignores case: "sPAM" matches "Spam".
        assertEquals(listOf(SendChatBanWord), refusals { c.sendMessage("no sPAM here") })
        StubServer.chat.set("$room/state/chatBan", true)
        awaitEvent(BlackListChat)
        // A room-wide chatBan refuses both texts and emojis.
        assertEquals(listOf(BlackListChat, BlackListChat), refusals { c.sendMessage("hello"); c.sendEmoji(heart) })
        StubServer.chat.patch("$room/state", mapOf("chatBan" to false, "emojiBan" to true))
        awaitEvent(BlackListChatEmoji)
        // With only emojiBan set, the emoji is refused and the text goes through, giving one
        // event; that text is the "hello" later found in the room.
        assertEquals(listOf(BlackListChatEmoji), refusals { c.sendEmoji(heart); c.sendMessage("hello") })
        StubServer.chat.set("$room/users/dorvira-100/blacklisted", true)
        awaitEvent(BlackListChatPrivate)
        // A blacklist on the user's own node refuses texts as well.
        assertEquals(listOf(BlackListChatPrivate), refusals { c.sendMessage("again") })
        host.pump(1000)
        val sent = StubServer.chat.get("$room/messages")!!.asJsonObject.entrySet().map { it.value.asJsonObject }
        // Only the text sent under emojiBan reached the room; each refused send left nothing
        // behind.
        assertEquals(listOf("dorvira-100: hello"), sent.map { "${it["userKey"].asString}: ${it["text"].asString}" })
    }

    @Test
    fun reportedLeftOutBlockedMarkedFromBlockTime() {
        val room = "room-marks"
        // The blocked author's messages are stamped before, at and after the block time of 2000.
        listOf("before" to 1000L, "at" to 2000L, "after" to 3000L).forEach { (text, t) ->
            StubServer.chat.set("rooms/$room/messages/$text", mapOf("userKey" to "dorvira-200", "username" to "철수", "text" to text, "timestamp" to t))
        }
        // Another author's messages; "reported" is the key recorded as reported below.
        listOf("other" to 3000L, "reported" to 3500L).forEach { (text, t) ->
            StubServer.chat.set("rooms/$room/messages/$text", mapOf("userKey" to "dorvira-300", "username" to "영희", "text" to text, "timestamp" to t))
        }
        TwicePreferences.saveBlockedChat(app, room, "dorvira-200", 2000)
        TwicePreferences.saveReportedChat(app, room, "reported")
        val c = chat(room, guest = true)
        fun marks(): List<String> {
            host.pump(3000) { events.any { it is LiveServiceEvent.ChatAllData } }
            return (events.last { it is LiveServiceEvent.ChatAllData } as LiveServiceEvent.ChatAllData).data
                .map { it.key + if (it.isBlockedChat()) "!" else "" }
        }
        // "reported" is left out, while "at" and "after" are marked because their timestamps are
        // at or after the block time, so the comparison includes 2000.
        assertEquals(listOf("before", "at!", "after!", "other"), marks())
        TwicePreferences.saveUnblockChat(app, room, "dorvira-200", 4000)
        // An unblock recorded at 4000, later than every message, clears all the marks once the
        // manager rebinds.
        c.rebindService()
        assertEquals(listOf("before", "at", "after", "other"), marks())
    }
}
