/*
 * Passes each tour location sharing toggle unchanged to the view model, as a reusable (Boolean) ->
 * Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class ShareMyTourLocationSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setShareMyTourLocation(enabled)
}
