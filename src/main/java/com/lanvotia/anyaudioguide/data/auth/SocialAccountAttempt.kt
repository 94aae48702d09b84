/*
 * Runs a social sign-in in at most two posts. The first post does not allow account creation. If
 * it throws SocialTermsRequiredException and the resolver permits, a second post allows creation.
 * The post lambda returns the restored flag that each success result carries. Other exceptions
 * from the first post propagate.
 */
package com.lanvotia.anyaudioguide.data.auth

import java.util.concurrent.CancellationException

object SocialAccountAttempt {
    sealed class Result {
        data class SignedIn(val restored: Boolean) : Result()
        data class Created(val restored: Boolean) : Result()
        /**
         * NeedTerms and CreateFailed both keep the terms exception thrown by the first post.
         */
        data class NeedTerms(val required: SocialTermsRequiredException) : Result()
        data class CreateFailed(
            val required: SocialTermsRequiredException,
            val error: Exception,
        ) : Result()
    }

    /**
     * Posts without creating first; when terms are required, creates right away only if
     * [AcquisitionResolver.finishSocialCreateImmediately] allows it, otherwise asks for terms.
     */
    suspend fun run(
        registerMode: Boolean,
        termsAccepted: Boolean,
        post: suspend (
            allowCreate: Boolean,
            tryCreate: Boolean,
        ) -> Boolean,
    ): Result {
        try {
            val restored = post(
                false,
                AcquisitionResolver.sendAcquisitionOnSocialButton(),
            )
            return Result.SignedIn(restored)
        } catch (required: SocialTermsRequiredException) {
            if (!AcquisitionResolver.finishSocialCreateImmediately(registerMode, termsAccepted)) {
                return Result.NeedTerms(required)
            }
            return try {
                Result.Created(
                    post(true, true),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the generic catch below cannot report it as
                // CreateFailed.
                throw e
            } catch (e: Exception) {
                Result.CreateFailed(required, e)
            }
        }
    }
}
