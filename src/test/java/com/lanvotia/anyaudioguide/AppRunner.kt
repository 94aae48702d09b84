package com.lanvotia.anyaudioguide

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, started as Android starts a process: the manifest's content
 * providers (FirebaseInitProvider, androidx.startup) run before Application.onCreate, and the
 * keystore stand-in takes the place of the device's Android keystore.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        KeystoreStandIn.install()
        // Android's process handler reports a crash; without one, Crashlytics' handler exits the JVM.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            System.err.println("App crash on ${thread.name}:")
            error.printStackTrace()
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
