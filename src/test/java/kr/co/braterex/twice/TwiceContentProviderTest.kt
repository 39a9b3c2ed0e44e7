package kr.co.braterex.twice

import android.app.Application
import android.content.ContentProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kr.co.braterex.twice.stub.StubServer
import kr.co.braterex.twice.vendor.Vendor
import kr.co.dorvira.start.TwiceHost
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TwiceContentProviderTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    @Test
    fun appStartsWithTheSdkReady() {
        // as the system does when the app starts (Robolectric doesn't): the manifest's provider, given the Application
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveContentProvider("kr.co.dorvira.twice", 0)!!
        (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, info)
        assertEquals(Vendor.Service.GACHINET, Vendor.currentService())
        FirebaseCrashlytics.getInstance().run {
            assertTrue(collectionEnabled)
            assertEquals("kr.co.dorvira", customKeys["package"])
        }
        TwiceHost().pump(3000) { Emoji.findEmoji("smile").isNotEmpty() }
        val smile = File(Emoji.findEmoji("smile"))
        assertEquals(File(app.filesDir, "common/smile.png").path, smile.path)
        assertArrayEquals(StubServer.javaClass.getResource("storage/common/smile.png")!!.readBytes(), smile.readBytes())
        assertEquals("", Emoji.findEmoji("frown"))
    }

    @Test
    fun anAppOfAnotherPackageCannotStart() {
        val other = object : Application() {
            init { attachBaseContext(RuntimeEnvironment.getApplication()) }
            override fun getPackageName() = "com.example.other"
        }
        assertThrows(SecurityException::class.java) { TwiceContentProvider().attachInfo(other, null) }
    }
}
