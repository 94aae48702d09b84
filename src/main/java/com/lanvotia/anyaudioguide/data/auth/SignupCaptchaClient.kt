/*
 * Fetches a reCAPTCHA token for the signup action. It returns null instead of throwing when the
 * key is blank, the token is empty or the call fails. Each outcome is logged through the logger's
 * ui channel.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.app.Application
import android.content.Context
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** reCAPTCHA for signup (skipped when site key is blank). */
@Singleton
class SignupCaptchaClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: AppLogger,
) {
    /**
     * True when the site key is non-blank, the same test executeSignup makes after trimming.
     */
    val isConfigured: Boolean
        get() = "YOUR_RECAPTCHA_SITE_KEY".isNotBlank()

    suspend fun executeSignup(): String? {
        val siteKey = "YOUR_RECAPTCHA_SITE_KEY".trim()
        if (siteKey.isEmpty()) {
            log.ui("auth_captcha_skip", "no_site_key")
            return null
        }
        return try {
            // Recaptcha.fetchClient takes an Application, so the application context is cast to
            // one.
            val app = context.applicationContext as Application
            val client = Recaptcha.fetchClient(app, siteKey)
            // getOrNull turns a failed execute result into null, which is then handled as an empty
            // token.
            val token = client.execute(RecaptchaAction.SIGNUP).getOrNull()
            if (token.isNullOrBlank()) {
                log.ui("auth_captcha_fail", "empty_token")
                null
            } else {
                // Only the token length is logged, never the token itself.
                log.ui("auth_captcha_ok", "len=${token.length}")
                token
            }
        } catch (e: Exception) {
            // The message is cut to 200 characters, and a null message is logged as empty.
            log.ui("auth_captcha_fail", e.message?.take(200).orEmpty())
            null
        }
    }
}
