package kr.co.dorvira.start

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric as the system that starts the app: like Android, it installs the app's content providers
 * (TwiceContentProvider) before the application's onCreate, which Robolectric's own runner leaves out.
 */
class TwiceRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        ReflectionHelpers.callInstanceMethod<Any>(
            (sandbox as AndroidSandbox).testEnvironment, "setInstallContentProviders",
            ClassParameter.from(Boolean::class.javaPrimitiveType, true)
        )
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
