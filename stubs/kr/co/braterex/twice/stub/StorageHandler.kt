// Stub server side of Firebase Storage: serves the files shipped under storage/ beside this class.
package kr.co.braterex.twice.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.JarURLConnection
import java.net.URL

/** GET /storage/<folder>?list -> JSON array of the folder's file names; GET /storage/<file> -> its bytes. */
class StorageHandler : HttpHandler {
    override fun handle(exchange: HttpExchange) = exchange.let {
        val path = it.requestURI.path.removePrefix("/storage/").trim('/')
        val url = if (".." in path) null else javaClass.getResource("storage/$path")
        val body = when {
            url == null -> null
            it.requestURI.query == "list" -> Gson().toJson(list(url, path)).toByteArray()
            isDirectory(url) -> null
            else -> url.readBytes()
        }
        if (body == null) {
            it.sendResponseHeaders(404, -1)
        } else {
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
        it.close()
    }

    private fun isDirectory(url: URL) = url.protocol == "file" && File(url.toURI()).isDirectory

    /**
     * Subfolders are left out of a listing, while Firebase's listAll reports them as prefixes.
     */
    private fun list(url: URL, path: String): List<String> = when (url.protocol) {
        "file" -> File(url.toURI()).listFiles().orEmpty().filter { it.isFile }.map { it.name }.sorted()
        "jar" -> {
            val prefix = "kr/co/braterex/twice/stub/storage/$path/"
            (url.openConnection() as JarURLConnection).jarFile.entries().toList().map { it.name }
                .filter { it.startsWith(prefix) && it.length > prefix.length && '/' !in it.removePrefix(prefix) }
                .map { it.removePrefix(prefix) }.sorted()
        }
        else -> emptyList()
    }
}
