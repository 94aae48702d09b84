/*
 * Passes the chosen audio output String unchanged to the view model, as a reusable (String) ->
 * Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class PreferredAudioOutputSetter(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(output: String) = viewModel.setPreferredAudioOutput(output)
}
