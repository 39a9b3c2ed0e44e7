package kr.co.braterex.twice.ui.player

import android.app.Service
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kr.co.braterex.twice.open.token.Token
import kr.co.braterex.twice.util.rx.event.RxEventBus
import kr.co.braterex.twice.util.rx.event.VodServiceEvent

/**
 * Recorded chat of a replay: logs in like the live chat (chatting token, or anonymously without one),
 * reads records/<scheduleId> once and posts ChatTimestamp and ChatAllData, or the login failure.
 */
class VodChatManager(
    service: Service,
    private val rxEventBus: RxEventBus,
    private val scheduleId: String
) {
    private class NoUidException : Exception("no uid")

    private val auth = FirebaseAuth.getInstance()

    fun login(token: Token, disposable: CompositeDisposable) {
        val anonymous = token.chattingToken.isBlank()
        Single.create<AuthResult> { emitter ->
            (if (anonymous) auth.signInAnonymously() else auth.signInWithCustomToken(token.chattingToken))
                .addOnSuccessListener { emitter.onSuccess(it) }
                .addOnFailureListener { emitter.tryOnError(it) }
        }
            .flatMap { result -> if (result.user?.uid.isNullOrEmpty()) Single.error(NoUidException()) else readRecord() }
            .subscribe({ snapshot ->
                rxEventBus.post(VodServiceEvent.ChatTimestamp(snapshot.child("startTimestamp").longValue()))
                val messages = snapshot.child("messages").children.map { m ->
                    ChatData(
                        m.key ?: "",
                        m.child("userKey").value as? String ?: "",
                        m.child("username").value as? String ?: "",
                        m.child("text").value as? String ?: "",
                        m.child("timestamp").longValue(),
                        m.child("emoji").value as? String
                    )
                }
                rxEventBus.post(VodServiceEvent.ChatAllData(messages.sortedBy { it.timestamp }.toMutableList()))
            }, { e ->
                // A failed read counts as a failed login of the same kind.
                val noUid = e is NoUidException
                val ex = if (noUid) null else e as? Exception
                rxEventBus.post(
                    when {
                        anonymous && noUid -> VodServiceEvent.ChatLoginAnonymousUidFail(ex)
                        anonymous -> VodServiceEvent.ChatLoginAnonymousFail(ex)
                        noUid -> VodServiceEvent.ChatLoginJwtUidFail(ex)
                        else -> VodServiceEvent.ChatLoginJwtFail(ex)
                    }
                )
            })
            .addTo(disposable)
    }

    private fun readRecord() = Single.create<DataSnapshot> { emitter ->
        FirebaseDatabase.getInstance().getReference("records/$scheduleId")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { emitter.onSuccess(snapshot) }
                override fun onCancelled(error: DatabaseError) { emitter.tryOnError(error.toException()) }
            })
    }

    private fun DataSnapshot.longValue() = (value as? Number)?.toLong() ?: 0L

    fun logout() {
        auth.signOut()
    }
}
