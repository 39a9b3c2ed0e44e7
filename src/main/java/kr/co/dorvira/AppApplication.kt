/*
 * Application entry point that triggers Hilt code generation, extending the generated
 * Hilt_AppApplication base, which derives from the Application class named in the annotation.
 */
package kr.co.dorvira

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class AppApplication : Hilt_AppApplication() {
}
