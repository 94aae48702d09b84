/*
 * Adapts showGoogleReauth into a zero-argument function object, binding the context, view model
 * and onReauthed callback so a caller can invoke it later without passing them.
 */
package com.lanvotia.anyaudioguide.ui.account

import android.content.Context
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel

internal class ShowGoogleReauthAction(
    private val context: Context,
    private val viewModel: AccountViewModel,
    private val onReauthed: () -> Unit,
) : () -> Unit {
    override fun invoke() = showGoogleReauth(context, viewModel, onReauthed)
}
