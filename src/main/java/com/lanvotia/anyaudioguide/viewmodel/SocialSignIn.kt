package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult

/**
 * The form's termsAccepted is replaced by accepted, and the captcha is always passed empty.
 */
internal suspend fun AuthViewModel.signInWithSocialResult(
    provider: String,
    socialTokens: SocialTokenResult,
    form: AuthFormUiState,
    accepted: Boolean,
    creatingAccount: Boolean,
): Boolean =
    postSocial(
        provider,
        socialTokens,
        form.copy(termsAccepted = accepted),
        captcha = "",
        creatingAccount = creatingAccount,
    )
