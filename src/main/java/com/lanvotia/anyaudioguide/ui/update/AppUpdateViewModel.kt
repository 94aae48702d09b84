/*
 * Exposes the coordinator's update state to the UI and forwards user actions to it. Suspending
 * calls run in viewModelScope, so they are cancelled when the ViewModel is cleared, while cancel
 * and install calls run directly on the caller's thread.
 */
package com.lanvotia.anyaudioguide.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator
import com.lanvotia.anyaudioguide.data.update.AppUpdateUiState

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AppUpdateViewModel @Inject constructor(
    private val coordinator: AppUpdateCoordinator,
) : ViewModel() {

    /**
     * This is the coordinator's own StateFlow, not a mapped copy.
     */
    val uiState: StateFlow<AppUpdateUiState> = coordinator.uiState

    /**
     * Each call launches a separate check coroutine with false as its argument.
     */
    fun onHostStarted() {
        viewModelScope.launch { coordinator.checkForUpdate(false) }
    }

    fun onPrimaryAction() {
        viewModelScope.launch { coordinator.onPrimaryAction() }
    }

    fun onLater() {
        viewModelScope.launch { coordinator.dismissSoftPrompt() }
    }

    fun onCancelDownload() {
        coordinator.cancelDownload()
    }

    fun onInstallWhenReady() {
        coordinator.installWhenReadyAndDismiss()
    }
}
