/*
 * Public result mirroring the response's three optional fields, without its ok flag.
 */
package com.lanvotia.anyaudioguide.data.auth

data class ResendVerifyResult(
    val verifyWaitTicket: String? = null,
    val verifyEmailSent: Boolean? = null,
    val mailHint: String? = null,
)
