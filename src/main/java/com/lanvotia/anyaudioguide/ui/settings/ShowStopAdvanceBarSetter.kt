/*
 * Passes each stop advance bar toggle unchanged to the view model, as a reusable (Boolean) -> Unit
 * callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class ShowStopAdvanceBarSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setShowStopAdvanceBar(enabled)
}
