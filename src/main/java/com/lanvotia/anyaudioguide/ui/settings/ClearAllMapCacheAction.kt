/*
 * Wraps the view model's clear-all map cache call as a no-argument callback object for UI actions.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class ClearAllMapCacheAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearAllMapCache()
}
