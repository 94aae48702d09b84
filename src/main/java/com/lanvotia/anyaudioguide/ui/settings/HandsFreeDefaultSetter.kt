/*
 * Passes each hands-free default toggle unchanged to the view model, as a reusable (Boolean) ->
 * Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class HandsFreeDefaultSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setHandsFreeDefault(enabled)
}
