// Server side of the Firebase Realtime Database stand-in: one JSON tree under /db/<path>.
// GET [?since=version] reads (unchanged since that version: {"version", "changed": false}),
// PUT sets (null deletes), POST pushes under a new time-ordered key, PATCH merges, DELETE removes.
// Every write raises the change version that listeners poll.
package kr.co.braterex.twice.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.atomic.AtomicLong

class ChatDatabaseHandler(seed: JsonObject?) : HttpHandler {
    private val gson = Gson()
    private val root: JsonObject = seed?.deepCopy() ?: JsonObject()
    private val pushCount = AtomicLong()

    var version = 0L
        @Synchronized get
        private set

    /** The value at path (a copy), null when absent. */
    @Synchronized
    fun get(path: String): JsonElement? =
        keys(path).fold(root as JsonElement?) { e, k -> (e as? JsonObject)?.get(k) }?.deepCopy()

    /** Sets path to value (anything Gson serialises, or a JsonElement); null removes it. */
    @Synchronized
    fun set(path: String, value: Any?) {
        val keys = keys(path)
        require(keys.isNotEmpty()) { "no path" }
        val parent = keys.dropLast(1).fold(root) { o, k ->
            (o.get(k) as? JsonObject) ?: JsonObject().also { o.add(k, it) }
        }
        val tree = gson.toJsonTree(value)
        if (tree.isJsonNull) parent.remove(keys.last()) else parent.add(keys.last(), tree)
        version++
    }

    /** Adds value under a new time-ordered key of path and returns that key. */
    @Synchronized
    fun push(path: String, value: Any?): String {
        val key = "-" + java.lang.Long.toString(System.currentTimeMillis(), 36) +
            String.format("%05d", pushCount.incrementAndGet() % 100000) + "s"
        set("${path.trim('/')}/$key", value)
        return key
    }

    /** Sets each child of values (an object) under path, leaving the others. */
    @Synchronized
    fun patch(path: String, values: Any?) {
        gson.toJsonTree(values).asJsonObject.entrySet().forEach { set("${path.trim('/')}/${it.key}", it.value) }
    }

    override fun handle(exchange: HttpExchange) {
        val (code, reply) = try {
            val path = exchange.requestURI.path.removePrefix(exchange.httpContext.path)
            val body by lazy {
                exchange.requestBody.reader(Charsets.UTF_8).use { gson.fromJson(it, JsonElement::class.java) }
                    ?: JsonNull.INSTANCE
            }
            val reply = JsonObject()
            synchronized(this) {
                when (exchange.requestMethod) {
                    "GET" -> {
                        val since = exchange.requestURI.query?.substringAfter("since=", "")?.toLongOrNull()
                        if (since == version) reply.addProperty("changed", false) else reply.add("value", get(path))
                    }
                    "PUT" -> set(path, body)
                    "POST" -> reply.addProperty("name", push(path, body))
                    "PATCH" -> patch(path, body)
                    "DELETE" -> set(path, null)
                    else -> throw IllegalArgumentException("method ${exchange.requestMethod}")
                }
                reply.addProperty("version", version)
            }
            200 to reply
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("error", e.toString()) }
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun keys(path: String) = path.split('/').filter { it.isNotEmpty() }
}
