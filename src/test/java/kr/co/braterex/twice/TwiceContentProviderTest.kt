/*
 * Checks the SDK's start-up under TwiceRunner, which installs content providers before the
 * application's onCreate. One test checks that the vendor is verified, that Crashlytics collects
 * with the package key set, and that the emoji file is downloaded from the stub server. The other
 * shows that a foreign package name makes the provider's attachInfo throw. The stub server runs
 * for the whole class.
 */
package kr.co.braterex.twice

import android.app.Application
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
import kr.co.dorvira.start.TwiceRunner
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(TwiceRunner::class)
class TwiceContentProviderTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StubServer.start()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    @Test
    fun appStartsWithTheSdkReady() {
        // the manifest's provider ran as the app started (TwiceRunner)
        val app = RuntimeEnvironment.getApplication()
        // Vendor.currentService throws unless verifyApp has already run, so passing here shows the
        // provider ran at start.
        assertEquals(Vendor.Service.GACHINET, Vendor.currentService())
        FirebaseCrashlytics.getInstance().run {
            assertTrue(collectionEnabled)
            assertEquals("kr.co.dorvira", customKeys["package"])
        }
        // Emoji.map is the process's: an earlier test's app may have filled it first, so this app's own download is
        // checked beside what findEmoji finds
        val own = File(app.filesDir, "common/smile.png")
        val stub = StubServer.javaClass.getResource("storage/common/smile.png")!!.readBytes()
        // Pumps for up to 3 seconds, until the local file is as long as the stub's copy and
        // findEmoji returns a path. The byte comparisons below then check the content itself.
        TwiceHost().pump(3000) { own.length() == stub.size.toLong() && Emoji.findEmoji("smile").isNotEmpty() }
        assertArrayEquals(stub, own.readBytes())
        assertArrayEquals(stub, File(Emoji.findEmoji("smile")).readBytes())
    }

    @Test
    fun anAppOfAnotherPackageCannotStart() {
        // Wraps the real application but reports a package name that Vendor has not registered, so
        // attachInfo must fail.
        val other = object : Application() {
            init { attachBaseContext(RuntimeEnvironment.getApplication()) }
            override fun getPackageName() = "com.example.other"
        }
        assertThrows(SecurityException::class.java) { TwiceContentProvider().attachInfo(other, null) }
    }
}
