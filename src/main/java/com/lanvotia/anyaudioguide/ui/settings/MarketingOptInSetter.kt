/*
 * Passes each marketing opt-in value unchanged to the view model, as a reusable (Boolean) -> Unit
 * callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class MarketingOptInSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setMarketingOptIn(enabled)
}
