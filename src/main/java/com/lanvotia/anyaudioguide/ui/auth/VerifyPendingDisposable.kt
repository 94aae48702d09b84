/*
 * Serves as DisposableEffect cleanup: when the effect leaves composition or restarts, it marks the
 * verify-pending screen inactive.
 */
package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel

class VerifyPendingDisposable(
    private val viewModel: AuthViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onVerifyPendingScreenInactive()
    }
}
