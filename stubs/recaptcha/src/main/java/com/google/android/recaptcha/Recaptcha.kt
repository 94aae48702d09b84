// Stand-in for Google's reCAPTCHA Enterprise SDK (com.google.android.recaptcha), which no registry
// serves. It holds only the members the app calls; it reaches no Google service, so every
// execute fails and sign-up goes on without a captcha token.
package com.google.android.recaptcha

import android.app.Application

class RecaptchaAction private constructor(val action: String) {
    companion object {
        val SIGNUP = RecaptchaAction("signup")
    }
}

class RecaptchaClient internal constructor() {
    suspend fun execute(action: RecaptchaAction, timeout: Long = 10_000L): Result<String> =
        Result.failure(IllegalStateException("reCAPTCHA is not available in this build (${action.action})"))
}

object Recaptcha {
    suspend fun fetchClient(application: Application, siteKey: String): RecaptchaClient = RecaptchaClient()
}
