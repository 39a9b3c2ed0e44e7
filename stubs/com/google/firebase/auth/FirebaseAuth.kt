// Stand-in for Firebase Auth (not served): signs in with a custom token (its JWT "sub" becomes the
// uid) or anonymously ("anon-<n>"), kept in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * The token's signature is never checked and the task is already complete on return, unlike
     * Firebase, which verifies the token on its server asynchronously.
     */
    fun signInWithCustomToken(token: String): Task<AuthResult> = signIn {
        val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8)
        val sub = Gson().fromJson(payload, JsonObject::class.java)?.get("sub")?.asString
            ?: throw IllegalArgumentException("The custom token has no subject")
        FirebaseUser(sub, false)
    }

    fun signInAnonymously(): Task<AuthResult> =
        signIn { FirebaseUser("anon-${anonymousCount.incrementAndGet()}", true) }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: () -> FirebaseUser): Task<AuthResult> = try {
        Tasks.forResult(AuthResult(user().also { currentUser = it }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val instance = FirebaseAuth()
        private val anonymousCount = AtomicInteger()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val isAnonymous: Boolean)

class AuthResult internal constructor(val user: FirebaseUser?)
