package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AppRoles
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.profile.PatchMeRequest
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog
import com.lanvotia.anyaudioguide.logging.PersistOnDeviceLogsPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class SettingsViewModel(
 private val appContext: Context,
 private val appSettings: AppSettingsRepository,
 private val authRepository: AuthRepository,
 private val profileRepository: ProfileRepository,
 private val clientConfig: ClientConfigRepository,
 private val onDeviceDebugLog: OnDeviceDebugLog,
) : ViewModel() {

 private val _marketingOptIn = MutableStateFlow(false)
 private val _productImprovementOptIn = MutableStateFlow(false)
 private val _analyticsOptIn = MutableStateFlow(false)
 private val _guideMayUseName = MutableStateFlow(true)
 private val _profilePrefsBusy = MutableStateFlow(false)
 private val _canAccessDebugSettings = MutableStateFlow(false)
 private val _debugAccessResolved = MutableStateFlow(false)
 private val _message = MutableStateFlow<String?>(null)
 val message: StateFlow<String?> = _message.asStateFlow()

 fun refreshProfilePrefs() {
 viewModelScope.launch {
 // Hide debug settings until staff access is known.
 _debugAccessResolved.value = false
 // Signed-out users skip the fetch and never get debug access.
 if (!authRepository.signedInCached.value) {
 _canAccessDebugSettings.value = false
 _debugAccessResolved.value = true
 return@launch
 }
 runCatching { profileRepository.fetchMe() }
 .onSuccess { me ->
 _marketingOptIn.value = me.marketing_opt_in
 _productImprovementOptIn.value = me.product_improvement_opt_in
 clientConfig.applyProductImprovementOptIn(me.product_improvement_opt_in, "me")
 _analyticsOptIn.value = me.analytics_opt_in
 clientConfig.applyAnalyticsOptIn(me.analytics_opt_in, "me")
 _guideMayUseName.value = me.guide_may_use_name
 val staff = AppRoles.isStaff(me.role, me.is_admin)
 _canAccessDebugSettings.value = staff
 // Non-staff users cannot keep the delete-audio button on, so it is switched off.
 if (!staff && showDeleteAudioButton.value) {
 appSettings.setShowDeleteAudioButton(false)
 }
 val wantFile = appSettings.persistOnDeviceLogsSaved()
 val shouldFile = PersistOnDeviceLogsPolicy.enabled(staff, wantFile)
 // Rewrite the log setting only when the staff policy overrides the saved choice, which is
 // compared as the string "true". Otherwise the saved value stays untouched.
 if (shouldFile != (wantFile == "true")) {
 onDeviceDebugLog.setEnabledImmediate(shouldFile)
 appSettings.setPersistOnDeviceLogs(shouldFile)
 }
 }
 .onFailure { _canAccessDebugSettings.value = false }
 // Marked resolved after both success and failure, so debug settings stay hidden on error.
 _debugAccessResolved.value = true
 }
 }

 fun setMarketingOptIn(enabled: Boolean) {
 // One profile patch at a time. Toggles made while any patch is in flight are dropped, and the
 // shown value stays as it was.
 if (_profilePrefsBusy.value) return
 val before = _marketingOptIn.value
 // Show the new value at once. If the patch fails, it reverts to the previous value.
 _marketingOptIn.value = enabled
 viewModelScope.launch {
 _profilePrefsBusy.value = true
 runCatching {
 profileRepository.patchMe(PatchMeRequest(marketing_opt_in = enabled))
 }.onFailure { e ->
 _marketingOptIn.value = before
 // Prefer the API error text, then any exception message, then a generic string.
 _message.value = (e as? ApiException)?.message
 ?: e.message
 ?: appContext.getString(R.string.msg_could_not_save)
 }
 _profilePrefsBusy.value = false
 }
 }

 fun setProductImprovementOptIn(enabled: Boolean) {
 if (_profilePrefsBusy.value) return
 val before = _productImprovementOptIn.value
 _productImprovementOptIn.value = enabled
 // Apply locally right away; the server update follows.
 clientConfig.applyProductImprovementOptIn(enabled, "settings_optimistic")
 viewModelScope.launch {
 _profilePrefsBusy.value = true
 runCatching {
 profileRepository.patchMe(PatchMeRequest(product_improvement_opt_in = enabled))
 }.onSuccess {
 clientConfig.applyProductImprovementOptIn(enabled, "settings")
 }.onFailure { e ->
 _productImprovementOptIn.value = before
 // The revert must also undo the local config applied before the request.
 clientConfig.applyProductImprovementOptIn(before, "settings_revert")
 _message.value = (e as? ApiException)?.message
 ?: e.message
 ?: appContext.getString(R.string.msg_could_not_save)
 }
 _profilePrefsBusy.value = false
 }
 }

}
