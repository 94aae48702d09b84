package com.lanvotia.anyaudioguide

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.URI
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app as a user would: launches MainActivity from the manifest, reads the screen's
 * texts from Compose semantics, taps and types through the semantics actions.
 */
class AppDriver(intent: Intent? = null) {
    val controller =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .setup()
    val activity: MainActivity = controller.get()

    init {
        current = this
    }

    /** Opens [uri] in the running activity, as a tapped link does (singleTask: onNewIntent). */
    fun deepLink(uri: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).setPackage(activity.packageName))
        settle(500)
    }

    /** Lets the main looper, frames and background work run for [ms]. */
    fun settle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(25)
            left -= 25
            failOnCrash()
        }
    }

    private fun roots(view: View = activity.window.decorView): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())

    fun nodes(): List<SemanticsNode> = windows().flatMap { roots(it) }.flatMap {
        it.measureAndLayoutForTest()
        it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }.filter { it.isNotBlank() }

    /** Waits until a node shows [text] (whole, or a part of a longer text). */
    fun waitFor(text: String, timeoutMs: Long = 20_000): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            nodes().firstOrNull { n -> n.texts().any { it == text } }?.let { return it }
            nodes().firstOrNull { n -> n.texts().any { text in it } }?.let { return it }
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${texts()}" }
            settle(100)
        }
    }

    fun has(text: String): Boolean = texts().any { text in it }

    /** Taps the node that shows [text] (or its clickable parent). */
    fun click(text: String) {
        var node: SemanticsNode? = waitFor(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }.invoke()
        settle(300)
    }

    /** Taps the [index]th checkbox or switch on screen. */
    fun toggle(index: Int = 0) {
        nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(200)
    }

    /** Types [value] into the text field labelled or hinted [label]. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { label in it } }
            ?: nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.firstOrNull { n ->
                generateSequence(n.parent) { it.parent }.take(3).any { p -> p.texts().any { label in it } } }
        checkNotNull(node?.config?.getOrNull(SemanticsActions.SetText)?.action) { "no field \"$label\"; screen: ${texts()}" }
            .invoke(AnnotatedString(value))
        settle(200)
    }

    fun s(id: Int): String = activity.getString(id)

    /**
     * Signs up a new account through the sign-in screen, opens the mailed verify link, signs in
     * and waits for the Tours tab, with the consent boxes [boxes] ticked (the terms alone by default). Returns the email.
     */
    fun signUpAndSignIn(password: String = "Secret-pass-42", boxes: List<Int> = listOf(0)): String {
        val email = "ada${System.nanoTime()}@example.com"
        waitFor(s(R.string.auth_log_in))
        click(s(R.string.auth_create_account))
        type(s(R.string.auth_display_name_hint), "Ada Walker")
        type(s(R.string.login_email_hint), email)
        type(s(R.string.login_password_hint), password)
        boxes.forEach { toggle(it) }
        click(s(R.string.auth_create_account))
        waitFor(s(R.string.auth_verify_title))
        settle(500)
        check(!has(s(R.string.auth_verify_mail_bounced))) { "a bounce notice after sign-up: ${texts()}" }
        // The mailed link verifies the address; the app returns to sign-in with the email filled in.
        deepLink(mailLink(email, "verify"))
        waitFor(email)
        click(s(R.string.auth_log_in))
        waitFor(s(R.string.nav_tours))
        return email
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps the last clickable node showing exactly [text] (a button whose label also titles the screen). */
    fun tap(text: String) {
        waitFor(text)
        nodes().last { n -> n.texts().any { it == text } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Taps the button showing [text] in the newest dialog window (a Compose Dialog is a window of its own). */
    fun clickInDialog(text: String) {
        roots(windows().last()).flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .last { n -> n.texts().any { it == text } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Types [value] into the [index]th text field on screen (for fields whose hint is a sibling node). */
    fun typeAt(index: Int, value: String) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(200)
    }

    /** Makes the device's network a validated internet connection (Robolectric's default one is not) and tells the app's network callbacks. */
    fun online() {
        val cm = activity.getSystemService(android.net.ConnectivityManager::class.java)!!
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        settle(200)
    }

    /** Taps the node showing [text] (whole, or at the start) in the newest window that has one: popup menus and dialogs are windows of their own. */
    fun clickInWindows(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            var node = windows().reversed().flatMap { roots(it) }
                .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
                .let { all -> all.firstOrNull { n -> n.texts().any { it == text } } ?: all.firstOrNull { n -> n.texts().any { it.startsWith(text) } } }
            while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
            val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
            if (action != null) { action.invoke(); settle(300); return }
            check(System.currentTimeMillis() < end) { "\"$text\" not in any window" }
            settle(100)
        }
    }

    companion object {
        /** The app of the running test (AppTest closes it). */
        var current: AppDriver? = null

        /** The app's first crash in this test (AppTest records it). */
        @Volatile var crash: Throwable? = null

        fun failOnCrash() {
            crash?.let { throw AssertionError("the app crashed", it) }
        }

        val apiRoot: String = System.getenv("AA_API_ROOT") ?: "http://127.0.0.1:8787/"

        /** The stand-in server's mails to [email] (GET /stand-in/mail), as raw JSON text. */
        fun mails(email: String): String =
            URI("${apiRoot}stand-in/mail?email=$email").toURL().readText()

        /** The newest link of [kind] mailed to [email]. */
        fun mailLink(email: String, kind: String): String =
            Regex("\"kind\"\\s*:\\s*\"$kind\".*?\"link\"\\s*:\\s*\"([^\"]+)\"").findAll(mails(email)).last().groupValues[1]
    }

    /** Every window's root view, oldest first: the activity's, then dialogs, sheets and popups. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>)
            .filter { it.isAttachedToWindow }
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: listOf(activity.window.decorView)
}
