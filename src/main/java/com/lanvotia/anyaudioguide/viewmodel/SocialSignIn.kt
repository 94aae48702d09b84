package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult

/**
 * The form's legalAccepted is replaced by accepted, and preferredLanguage is always passed empty.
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
        form.copy(legalAccepted = accepted),
        preferredLanguage = "",
        creatingAccount = creatingAccount,
    )
