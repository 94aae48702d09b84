/*
 * Passes each UI scale Float straight to the view model, as a reusable (Float) -> Unit callback
 * object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class UiScaleSetter(private val viewModel: SettingsViewModel) : (Float) -> Unit {
    override fun invoke(scale: Float) = viewModel.setUiScale(scale)
}
