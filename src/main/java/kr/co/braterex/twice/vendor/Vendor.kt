package kr.co.braterex.twice.vendor

import android.content.Context

object Vendor {
    enum class Service { GACHINET }

    // The host apps licensed to use the SDK, by package name.
    private val services = mapOf("kr.co.dorvira" to Service.GACHINET)

    private var service: Service? = null

    /** Throws for an app that is not one of the SDK's vendor services, so it can't start. */
    fun verifyApp(context: Context) {
        service = services[context.packageName]
            ?: throw SecurityException("Twice SDK: ${context.packageName} is not a registered vendor app")
    }

    fun currentService(): Service = checkNotNull(service) { "Twice SDK: the app is not verified" }
}
