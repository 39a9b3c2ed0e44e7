/*
 * Runs the Firebase side of one live chat room. login chooses anonymous or custom-token sign-in,
 * and on success join attaches value listeners to the room's messages and state and, for a
 * logged-in viewer, to its own users/<uid> node. Each snapshot becomes LiveServiceEvents on the
 * RxEventBus: the sorted message list, streaming status and URL, ban flags, and end, kick and
 * similar events sent at most once. sendMessage and sendEmoji check login and bans before pushing.
 * Once logout sets loggedOut, sign-ins that finish late and callbacks still queued do nothing.
 */
package kr.co.braterex.twice.ui.player

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.addTo
import java.util.UUID
import kr.co.braterex.twice.open.token.Token
import kr.co.braterex.twice.ui.TwiceLiveUser
import kr.co.braterex.twice.ui.live.chat.emoji.EmojiAdapterData
import kr.co.braterex.twice.util.TwicePreferences
import kr.co.braterex.twice.util.currentTimestamp
import kr.co.braterex.twice.util.rx.event.LiveServiceEvent
import kr.co.braterex.twice.util.rx.event.RxEventBus

/**
 * The chat of one live room. Logs in with the viewer's chatting token (JWT) or anonymously, follows
 * rooms/<chatRoomKey> (messages, state, and users/<uid> for a logged-in viewer) and posts what
 * changes there as LiveServiceEvents.
 */
class ChatManager(
    private val context: Context,
    private val rxEventBus: RxEventBus,
    private val chatRoomKey: String,
    private val banWord: List<String>
) {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Every listener and every pushed message hangs under rooms/<chatRoomKey>.
     */
    private val room = FirebaseDatabase.getInstance().getReference("rooms").child(chatRoomKey)
    // Written to users/<uid>/device on login: another value there later means another device joined.
    private val device = UUID.randomUUID().toString()
    /**
     * Each registered listener is kept with its query so removeListeners can detach them all.
     */
    private val listeners = mutableListOf<Pair<Query, ValueEventListener>>()

    private var uid: String? = null
    /**
     * Starts true, so sending is refused until join records a custom-token login.
     */
    private var anonymous = true
    private var username = ""
    /**
     * Set only by logout and never cleared, so an instance can't be used again after logout.
     */
    private var loggedOut = false
    /**
     * The last full message list, kept so rebindService can post it again.
     */
    private var messages: List<ChatData> = emptyList()

    /**
     * Null until the state node first reports streaming, so rebindService posts no status before
     * that.
     */
    private var streaming: Boolean? = null
    private var streamingUrl: String? = null
    /**
     * False until the first state snapshot arrives; that snapshot only records the URL.
     */
    private var stateSeen = false
    private var chatBan = false
    private var emojiBan = false
    private var blacklisted = false
    /**
     * Events already sent through postOnce, matched by equals.
     */
    private val posted = mutableSetOf<LiveServiceEvent>()

    /**
     * Disposing the given CompositeDisposable detaches the listeners registered up to that point;
     * it doesn't sign out.
     */
    fun login(token: Token, user: TwiceLiveUser, disposable: CompositeDisposable) {
        username = user.nickname
        // A blank chatting token forces anonymous sign-in even when the role isn't GUEST.
        val guest = user.role == null || user.role == "GUEST" || token.chattingToken.isBlank()
        val task = if (guest) auth.signInAnonymously() else auth.signInWithCustomToken(token.chattingToken)
        task.addOnSuccessListener { result ->
            val id = result.user?.uid
            when {
                // A guest with a uid still joins. Without a uid, a failure event for that sign-in
                // mode is posted with no cause.
                id != null -> join(id, guest)
                guest -> rxEventBus.post(LiveServiceEvent.ChatLoginAnonymousUidFail(null))
                else -> rxEventBus.post(LiveServiceEvent.ChatLoginJwtUidFail(null))
            }
        }.addOnFailureListener {
            // Sign-in errors are reported separately for the anonymous and the JWT path.
            rxEventBus.post(
                if (guest) LiveServiceEvent.ChatLoginAnonymousFail(it) else LiveServiceEvent.ChatLoginJwtFail(it)
            )
        }
        Disposables.fromAction { removeListeners() }.addTo(disposable)
    }

    private fun join(id: String, guest: Boolean) {
        // A sign-in that completes after logout is ignored.
        if (loggedOut) return
        uid = id
        anonymous = guest
        // Posted before any listener is attached, so the UI learns of the login ahead of chat
        // data.
        rxEventBus.post(LiveServiceEvent.ChatLogin)
        listen(room.child("messages")) { snapshot ->
            messages = snapshot.children.mapNotNull { toChatData(it) }.sortedBy { it.timestamp }
            postChatAllData()
        }
        listen(room.child("state"), ::onState)
        // Guests get no users/<uid> listener, so device, kick, expiry and private-blacklist checks
        // apply only to logged-in viewers.
        if (!guest) {
            val user = room.child("users").child(id)
            // Followed only once this device is written, so an earlier session's device isn't taken for another.
            user.child("device").setValue(device).addOnCompleteListener { listen(user, ::onUser) }
        }
    }

    private fun toChatData(snapshot: DataSnapshot): ChatData? {
        // A non-map child yields null and is skipped; missing fields become empty strings or 0.
        // Firebase returns whole numbers as Long and fractions as Double, so the timestamp is read
        // through Number.
        val m = snapshot.value as? Map<*, *> ?: return null
        return ChatData(
            snapshot.key ?: return null,
            m["userKey"] as? String ?: "",
            m["username"] as? String ?: "",
            m["text"] as? String ?: "",
            (m["timestamp"] as? Number)?.toLong() ?: 0L,
            m["emoji"] as? String
        )
    }

    /** Posts every message but the reported ones; a blocked user's messages from the block on are marked. */
    private fun postChatAllData() {
        // Preferences are read again on every post, so a block or report saved since the last
        // update shows on the next one.
        val reported = TwicePreferences.loadReportedChat(context, chatRoomKey)
        val blocked = TwicePreferences.loadBlockedChat(context, chatRoomKey)
        // copy() starts with the blocked flag false, so the cached messages are never marked. For
        // example, if blocked[u] = 1000, u's message at 999 stays visible and the one at 1000 is
        // masked.
        rxEventBus.post(LiveServiceEvent.ChatAllData(messages.filter { it.key !in reported }.map { chat ->
            chat.copy().apply { setBlockedChat(blocked[userKey]?.let { timestamp >= it } ?: false) }
        }))
    }

    private fun onState(state: DataSnapshot) {
        val isStart = state.child("streaming").value as? Boolean
        // A missing or non-boolean flag is skipped, and only a change is posted; for example,
        // true, true, false posts true and then false.
        if (isStart != null && isStart != streaming) {
            streaming = isStart
            rxEventBus.post(LiveServiceEvent.StreamingStatus(isStart))
        }
        // The player starts with the schedule's URL: only a URL set later is posted.
        val url = state.child("streamingUrl").value as? String
        // Trace: the first snapshot with URL A isn't posted, A again isn't posted, and B is. A
        // blank URL isn't posted but still replaces streamingUrl, so a later return to A is
        // posted.
        if (stateSeen && !url.isNullOrBlank() && url != streamingUrl) {
            rxEventBus.post(LiveServiceEvent.StreamingUrl(url))
        }
        streamingUrl = url
        stateSeen = true
        // These flags also gate sendMessage and sendEmoji.
        chatBan = turnedOn(chatBan, state, "chatBan", LiveServiceEvent.BlackListChat)
        emojiBan = turnedOn(emojiBan, state, "emojiBan", LiveServiceEvent.BlackListChatEmoji)
        // ended and roomChanged stay in effect: postOnce sends each at most once per manager,
        // whatever later snapshots say.
        if (state.child("ended").value == true) postOnce(LiveServiceEvent.End)
        if (state.child("roomChanged").value == true) postOnce(LiveServiceEvent.ChatRoomChange)
    }

    private fun onUser(user: DataSnapshot) {
        val other = user.child("device").value as? String
        // A device string other than this instance's means another session wrote it after this
        // one.
        if (other != null && other != device) postOnce(LiveServiceEvent.DuplicateDevice)
        blacklisted = turnedOn(blacklisted, user, "blacklisted", LiveServiceEvent.BlackListChatPrivate)
        if (user.child("kicked").value == true) postOnce(LiveServiceEvent.Kick)
        if (user.child("expired").value == true) postOnce(LiveServiceEvent.SessionExpired)
    }

    /** Reads a ban flag; its switching on is posted as event. */
    private fun turnedOn(was: Boolean, snapshot: DataSnapshot, name: String, event: LiveServiceEvent): Boolean {
        // Only a literal true counts as on. false→true posts once, true→true posts nothing, and
        // true→missing resets the flag so a later true posts again.
        val now = snapshot.child(name).value == true
        if (now && !was) rxEventBus.post(event)
        return now
    }

    private fun postOnce(event: LiveServiceEvent) {
        // Set.add returns false for an event already sent.
        if (posted.add(event)) rxEventBus.post(event)
    }

    private fun listen(query: Query, onData: (DataSnapshot) -> Unit) {
        // Once logged out nothing is registered, so calls from a join that finishes late add no
        // listeners.
        if (loggedOut) return
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Callbacks still queued after logout are dropped.
                if (!loggedOut) onData(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancelled listener, such as one denied by database rules, posts Disconnect, at
                // most once across all listeners.
                if (!loggedOut) postOnce(LiveServiceEvent.Disconnect)
            }
        }
        // addValueEventListener returns the listener it was given, which is stored with its query
        // for removal.
        listeners += query to query.addValueEventListener(listener)
    }

    fun sendMessage(text: String) {
        when {
            // The checks run in this order, so a guest hears only SendChatNeedLogin even when the
            // text holds a ban word.
            uid == null || anonymous -> rxEventBus.post(LiveServiceEvent.SendChatNeedLogin)
            // A case-insensitive substring match that ignores blank ban words; for example, ban
            // word "abc" rejects "xABCy".
            banWord.any { it.isNotBlank() && text.contains(it, ignoreCase = true) } ->
                rxEventBus.post(LiveServiceEvent.SendChatBanWord)
            chatBan -> rxEventBus.post(LiveServiceEvent.BlackListChat)
            blacklisted -> rxEventBus.post(LiveServiceEvent.BlackListChatPrivate)
            else -> push(text, null)
        }
    }

    /**
     * Emoji sends skip the ban-word check, and emojiBan is checked only after the general bans.
     */
    fun sendEmoji(emoji: EmojiAdapterData) {
        when {
            uid == null || anonymous -> rxEventBus.post(LiveServiceEvent.SendChatNeedLogin)
            chatBan -> rxEventBus.post(LiveServiceEvent.BlackListChat)
            blacklisted -> rxEventBus.post(LiveServiceEvent.BlackListChatPrivate)
            emojiBan -> rxEventBus.post(LiveServiceEvent.BlackListChatEmoji)
            else -> push("", emoji.name)
        }
    }

    /**
     * push() creates a new unique child key. The write isn't awaited, and the message comes back
     * through the messages listener.
     */
    private fun push(text: String, emoji: String?) {
        room.child("messages").push().setValue(
            mapOf(
                "userKey" to uid, "username" to username, "text" to text,
                "emoji" to emoji, "timestamp" to currentTimestamp()
            )
        )
    }

    /** A screen that binds again gets the stream status and the chat so far. */
    fun rebindService() {
        // Re-posts the last known streaming status.
        streaming?.let { rxEventBus.post(LiveServiceEvent.StreamingStatus(it)) }
        // Chat is posted again only after join has set uid.
        if (uid != null) postChatAllData()
    }

    fun logout() {
        // Set before the listeners are removed, so callbacks arriving in between are ignored.
        loggedOut = true
        removeListeners()
        auth.signOut()
    }

    private fun removeListeners() {
        // Reached from both logout and the disposer; clearing the list makes a second call do
        // nothing.
        listeners.forEach { (query, listener) -> query.removeEventListener(listener) }
        listeners.clear()
    }
}
