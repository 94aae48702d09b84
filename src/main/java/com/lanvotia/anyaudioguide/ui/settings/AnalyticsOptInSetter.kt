/*
 * Passes each analytics opt-in value unchanged to the view model, as a reusable (Boolean) -> Unit
 * callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class AnalyticsOptInSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAnalyticsOptIn(enabled)
}
