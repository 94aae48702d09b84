/*
 * Passes the chosen audio input String unchanged to the view model, as a reusable (String) -> Unit
 * callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class PreferredAudioInputSetter(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(input: String) = viewModel.setPreferredAudioInput(input)
}
