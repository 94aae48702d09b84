package com.lanvotia.anyaudioguide

import java.io.File
import java.lang.reflect.Method
import java.net.Socket
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, started as Android starts a process: the manifest's content
 * providers (FirebaseInitProvider, androidx.startup) run before Application.onCreate, and the
 * keystore stand-in takes the place of the device's Android keystore. The app's backend is the
 * stand-in server (stubs/server), started once on the port that AA_API_ROOT names.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        KeystoreStandIn.install()
        startStandInServer()
        // Android's process handler reports a crash (AppTest records it, to fail the test); without one,
        // Crashlytics' handler exits the JVM.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            System.err.println("App crash on ${thread.name}:")
            error.printStackTrace()
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        super.afterTest(method, bootstrappedMethod)
        // Each test is a new app process: Media3's process-wide registry must forget the last one's session id.
        val sessions = Class.forName("androidx.media3.session.MediaSession", true, bootstrappedMethod.declaringClass.classLoader)
            .getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        synchronized(sessions) { sessions.clear() }
    }

    companion object {
        private var server: Process? = null

        @Synchronized
        fun startStandInServer() {
            val port = System.getProperty("stand-in.port")?.toIntOrNull() ?: return
            if (server != null || runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "-jar", "stubs/server/target/stand-in-server.jar", "$port")
                .redirectErrorStream(true).redirectOutput(File("target/stand-in-server.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
                Thread.sleep(100)
            }
            error("stand-in server did not start on port $port (target/stand-in-server.log)")
        }
    }
}
