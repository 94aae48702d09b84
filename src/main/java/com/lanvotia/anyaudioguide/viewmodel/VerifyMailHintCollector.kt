/*
 * Converts each verification mail delivery report into a hint string that the auth view model
 * displays.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.VerifyMailDelivery
import kotlinx.coroutines.flow.FlowCollector

internal class VerifyMailHintCollector(
    private val model: AuthViewModel,
) : FlowCollector<VerifyMailDelivery> {
    override suspend fun emit(value: VerifyMailDelivery) {
        // A status with no mapped hint falls back to the bounced-mail message.
        val hint = model.mailHintForStatus(value.status)
            ?: model.appContext.getString(R.string.auth_verify_mail_bounced)
        model.updateVerifyMailHint(hint)
    }
}
