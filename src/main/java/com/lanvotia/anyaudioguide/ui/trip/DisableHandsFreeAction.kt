/*
 * Exposes the view model's hands-free disable call as a no-argument () -> Unit callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class DisableHandsFreeAction(
    private val viewModel: CreateTourViewModel
) : () -> Unit {
    override fun invoke() = viewModel.disableHandsFree()
}
