package kr.co.dorvira.start

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kr.co.braterex.twice.ui.live.LiveActivity
import kr.co.braterex.twice.ui.live.service.LiveService
import kr.co.braterex.twice.ui.vod.TwiceVodActivity
import kr.co.braterex.twice.ui.vod.service.VodService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The Android system's part while the app runs under Robolectric, which does none of it by itself:
 * it opens the activities the app starts, delivers started services' commands, binds the player
 * services, hands results back to the caller, goes home, and grants what a user would grant.
 * The start command (TwiceStart) and the tests drive the app through it.
 */
class TwiceHost(grant: Boolean = true) {
    private class Screen(val controller: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int)

    private val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<Screen>()
    private val services = linkedMapOf<Class<*>, ServiceController<out Service>>()
    private val boundBy: Map<Class<*>, Class<out Service>> = mapOf(LiveActivity::class.java to LiveService::class.java, TwiceVodActivity::class.java to VodService::class.java)
    private var seenToasts = 0
    private var seenDialogs = 0
    private var startId = 0

    /** What a person would have seen, in order. */
    val log = mutableListOf<String>()

    init {
        // An earlier test's screens would still act on this one's services through Robolectric's shared instrumentation.
        last?.takeIf { it.app !== app }?.shutDown()
        last = this
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            ShadowSettings.setCanDrawOverlays(true)
        }
    }

    private fun shutDown() {
        screens.asReversed().forEach { runCatching { it.controller.pause() }; runCatching { it.controller.stop() }; runCatching { it.controller.destroy() } }
        // its services are left alone: their players' threads went with that test's loopers, so a release would wait for ever
    }

    val top: Activity? get() = screens.lastOrNull()?.controller?.get()

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T? = services[cls]?.get() as T?

    fun launch(intent: Intent): Activity = open(intent, null, -1)

    /** Lets the app work for up to [millis] (real and looper time), or until [until] holds. */
    fun pump(millis: Long = 3000, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            step()
            if (until()) break
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        step()
    }

    private fun step() {
        val sh = shadowOf(app)
        while (true) {
            val intent = sh.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className)
            val service = services.getOrPut(cls) { Robolectric.buildService(cls.asSubclass(Service::class.java), intent).create() }.get()
            service.onStartCommand(intent, 0, ++startId)
        }
        while (true) {
            val intent = sh.nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        listRunning()
        // the list of starts for a result is the whole app's: the screen in front is the one that asked
        val forResult = generateSequence { sh.nextStartedActivityForResult }.toMutableList()
        generateSequence { sh.nextStartedActivity }.toList().forEach { intent ->
            val request = forResult.firstOrNull { it.intent.filterEquals(intent) }?.also { forResult.remove(it) }
            if (request != null && request.requestCode >= 0) open(intent, top, request.requestCode) else open(intent, null, -1)
        }
        screens.toList().filter { it.controller.get().isFinishing }.forEach(::close)
        screens.lastOrNull()?.controller?.let(::turn)
        sh.shownToasts.drop(seenToasts).forEach { log += "토스트: ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}" }
        seenToasts = sh.shownToasts.size
        ShadowDialog.getShownDialogs().drop(seenDialogs).forEach { log += "대화상자: ${texts(it)}" }
        seenDialogs = ShadowDialog.getShownDialogs().size
    }

    private fun open(intent: Intent, caller: Activity?, requestCode: Int): Activity {
        if (intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_HOME)) {
            log += "홈 화면"
            screens.lastOrNull()?.controller?.userLeaving()?.pause()?.stop()
            return top ?: caller!!
        }
        // a system screen (the permission question): the host leaves it unanswered
        val component = intent.component ?: return top ?: caller!!
        val cls = Class.forName(component.className).asSubclass(Activity::class.java)
        screens.firstOrNull { it.controller.get().javaClass == cls && !it.controller.get().isFinishing }?.let {
            log += "화면 복귀: ${cls.simpleName}"
            it.controller.restart().start().resume()
            return it.controller.get()
        }
        boundBy[cls]?.let { serviceClass -> bind(serviceClass, intent) }
        screens.lastOrNull()?.controller?.pause()
        log += "화면 열림: ${cls.simpleName}"
        val controller = Robolectric.buildActivity(cls, intent).setup()
        screens += Screen(controller, caller, requestCode)
        return controller.get()
    }

    /** The phone turns to the orientation the screen in front asks for, and the screen gets the configuration change. */
    private fun turn(controller: ActivityController<out Activity>) {
        val config = controller.get().resources.configuration
        val orientation = when (controller.get().requestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> Configuration.ORIENTATION_PORTRAIT
            else -> return
        }
        if (config.orientation != orientation) controller.configurationChange(Configuration(config).also { it.orientation = orientation })
    }

    /** The system creates a bound service and hands its binder to whoever binds it. */
    private fun bind(serviceClass: Class<out Service>, activityIntent: Intent) {
        val intent = Intent(app, serviceClass).putExtras(activityIntent.extras ?: return)
        val controller = services.getOrPut(serviceClass) { Robolectric.buildService(serviceClass, intent).create() }
        listRunning()
        val binder = controller.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, serviceClass), binder)
    }

    /** ActivityManager.getRunningServices lists the services alive, as the system's does. */
    private fun listRunning() = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setServices(services.keys.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } })

    private fun close(screen: Screen) {
        val activity = screen.controller.get()
        val shadow = shadowOf(activity)
        log += "화면 닫힘: ${activity.javaClass.simpleName} (결과 ${shadow.resultCode}${shadow.resultIntent?.extras?.let { e -> " " + e.keySet().joinToString { "$it=${e.get(it)}" } } ?: ""})"
        screens -= screen
        screen.controller.pause().stop().destroy()
        screen.caller?.takeIf { screen.requestCode >= 0 }?.let {
            shadowOf(it).callOnActivityResult(screen.requestCode, shadow.resultCode, shadow.resultIntent)
        }
        screens.lastOrNull()?.controller?.takeIf { !it.get().isFinishing }?.resume()
    }

    private companion object {
        var last: TwiceHost? = null
    }

    /** The texts on a screen or dialog, as a person reads them top to bottom. */
    fun texts(dialog: Dialog): String = dialog.window?.decorView?.let { texts(it).joinToString(" / ") } ?: ""

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
