// Stand-in for the Firebase Realtime Database (not served): reads, writes and pushes JSON over HTTP
// to the stub server's /db/ (ChatDatabaseHandler); a listener polls its path's change version and,
// like Firebase, gets its callbacks on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class FirebaseDatabase private constructor() {
    fun getReference(): DatabaseReference = DatabaseReference("")

    /**
     * The path is only trimmed of slashes, while Firebase throws DatabaseException for a path
     * holding '.', '#', '$', '[' or ']'.
     */
    fun getReference(path: String): DatabaseReference = DatabaseReference(path.trim('/'))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

internal object Db {
    const val POLL_MS = 200L
    val gson = Gson()
    val executor = Executors.newCachedThreadPool { Thread(it, "database").apply { isDaemon = true } }
    fun onMain(action: () -> Unit) = Handler(Looper.getMainLooper()).post(action)
    private val pushCount = AtomicLong()

    /** Time-ordered unique key, like Firebase's push ids. */
    fun pushId() = "-" + java.lang.Long.toString(System.currentTimeMillis(), 36) +
        String.format("%05d", pushCount.incrementAndGet() % 100000) +
        java.lang.Long.toString((Math.random() * 1e9).toLong(), 36)

    fun request(method: String, path: String, query: String = "", body: JsonElement? = null): JsonObject {
        val encoded = path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        val base = System.getProperty("twice.server", "http://127.0.0.1:18480/")
        val c = URL("${base}db/$encoded$query").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(gson.toJson(body).toByteArray(Charsets.UTF_8)) }
        }
        if (c.responseCode != 200) throw IOException("db $method /$path: HTTP ${c.responseCode}")
        return c.inputStream.reader(Charsets.UTF_8).use { gson.fromJson(it, JsonObject::class.java) }
    }
}

open class Query internal constructor(internal val path: String) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Poller(path, listener).also { pollers.put(path to listener, it)?.stopped = true }.start()
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        get().addOnSuccessListener { listener.onDataChange(it) }
            .addOnFailureListener { listener.onCancelled(DatabaseError(DatabaseError.DISCONNECTED, it.toString())) }
    }

    fun removeEventListener(listener: ValueEventListener) {
        pollers.remove(path to listener)?.stopped = true
    }

    fun get(): Task<DataSnapshot> = Tasks.call(Db.executor) {
        DataSnapshot(keyOf(path), Db.request("GET", path).get("value") ?: JsonNull.INSTANCE)
    }

    private class Poller(val path: String, val listener: ValueEventListener) : Thread("database-listener") {
        @Volatile
        var stopped = false

        init {
            isDaemon = true
        }

        override fun run() {
            var version = -1L
            var last: JsonElement? = null
            while (!stopped) {
                try {
                    val reply = Db.request("GET", path, "?since=$version")
                    version = reply.get("version").asLong
                    if (reply.get("changed")?.asBoolean != false) {
                        val value = reply.get("value") ?: JsonNull.INSTANCE
                        // Like Firebase, a listener hears its path once, then only when it changed.
                        if (value != last) {
                            last = value
                            val snapshot = DataSnapshot(keyOf(path), value)
                            Db.onMain { if (!stopped) listener.onDataChange(snapshot) }
                        }
                    }
                    Thread.sleep(Db.POLL_MS)
                } catch (e: InterruptedException) {
                    return
                } catch (e: Exception) {
                    // Any failed request ends this listener with onCancelled, while Firebase keeps
                    // a listener across lost connections and calls onCancelled only when a read is
                    // refused.
                    val error = DatabaseError(DatabaseError.DISCONNECTED, e.toString())
                    Db.onMain { if (!stopped) listener.onCancelled(error) }
                    return
                }
            }
        }
    }

    companion object {
        private val pollers = ConcurrentHashMap<Pair<String, ValueEventListener>, Poller>()

        internal fun keyOf(path: String): String? = path.substringAfterLast('/').ifEmpty { null }
    }
}

class DatabaseReference internal constructor(path: String) : Query(path) {
    val key: String?
        get() = keyOf(path)

    fun child(pathString: String) =
        DatabaseReference(listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun push(): DatabaseReference = child(Db.pushId())

    fun setValue(value: Any?): Task<Void> = Tasks.call<Void>(Db.executor) {
        Db.request("PUT", path, body = Db.gson.toJsonTree(value))
        null
    }
}

class DataSnapshot internal constructor(val key: String?, private val json: JsonElement) {
    /** Maps, lists, String, Boolean, Long or Double, like Firebase's value. */
    val value: Any?
        get() = plain(json)

    /**
     * Children come in plain string order of their keys, so "10" sorts before "9", while Firebase
     * puts keys that parse as 32-bit integers first, in numeric order.
     */
    val children: Iterable<DataSnapshot>
        get() = (json as? JsonObject)?.entrySet()?.sortedBy { it.key }
            ?.map { DataSnapshot(it.key, it.value) } ?: emptyList()

    /**
     * Decodes with Gson, which fills fields directly, while Firebase's own mapper needs a
     * no-argument constructor and reads public setters or fields.
     */
    fun <T> getValue(valueType: Class<T>): T? = if (json.isJsonNull) null else Db.gson.fromJson(json, valueType)

    fun child(path: String): DataSnapshot = path.trim('/').split('/').fold(this) { s, k ->
        DataSnapshot(k, (s.json as? JsonObject)?.get(k) ?: JsonNull.INSTANCE)
    }

    fun exists() = !json.isJsonNull

    private fun plain(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e is JsonObject -> e.entrySet().associate { it.key to plain(it.value) }
        e is JsonArray -> e.map { plain(it) }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isNumber -> e.asString.let { if (it.any { c -> c in ".eE" }) it.toDouble() else it.toLong() }
        else -> e.asString
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val code: Int, val message: String) {
    fun toException() = DatabaseException(message)

    companion object {
        const val DISCONNECTED = -4
    }
}

class DatabaseException(message: String) : RuntimeException(message)
