package kr.co.braterex.twice.net

/** The Twice servers' base URL (ends with '/'), a setting read from the system property "twice.server". */
object TwiceServer {
    val baseUrl: String get() = System.getProperty("twice.server", "http://127.0.0.1:18480/")
}
