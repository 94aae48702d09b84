/*
 * Passes each product improvement opt-in value unchanged to the view model, as a reusable
 * (Boolean) -> Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class ProductImprovementOptInSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setProductImprovementOptIn(enabled)
}
