package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.billing.BillingRepository
import com.lanvotia.anyaudioguide.data.billing.PlayBillingClient
import com.lanvotia.anyaudioguide.data.billing.PlayBuyResult
import com.lanvotia.anyaudioguide.data.billing.PlayCatalog
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Subscription page backed by Google Play Billing.
 *
 * Prices and purchases come from Google Play via [PlayBillingClient]; the
 * backend profile and entitlement are only read to show the user's current
 * plan. The only backend-entitlement-changing call left is the debug
 * "Simulate purchase" path, used when the backend runs in dev-accept mode.
 */
@HiltViewModel
class SubscriptionViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val billing: BillingRepository,
    private val profile: ProfileRepository,
    private val playBilling: PlayBillingClient,
) : ViewModel() {

    private val _state = MutableStateFlow(SubscriptionUiState())
    val state: StateFlow<SubscriptionUiState> = _state.asStateFlow()

    private var pendingPollJob: Job? = null

    init {
        // Surface live Play Console prices as soon as they arrive.
        viewModelScope.launch {
            playBilling.prices.collect { prices -> _state.value = _state.value.copy(prices = prices) }
        }
        // A purchase the client has verified with the backend → reconcile UI.
        viewModelScope.launch {
            playBilling.verifiedPurchases.collect { verified ->
                if (!PlayCatalog.isSubscription(verified.productId)) return@collect
                // A verified subscription makes pending polling pointless, so any running poll
                // stops before the plan is re-read.
                pendingPollJob?.cancel()
                applyVerifiedPlan()
            }
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // Refresh live prices and re-sync purchases, then read the
                // backend plan and the product list.
                runCatching { playBilling.refreshCatalog() }
                runCatching { playBilling.restorePurchases() }
                // A failed profile fetch falls back to the entitlement plan; a failure of
                // products() or entitlement() lands in the catch instead.
                val me = runCatching { profile.fetchMe() }.getOrNull()
                val products = billing.products()
                val entitlement = billing.entitlement()
                _state.value = _state.value.copy(
                    plan = me?.plan ?: entitlement.plan,
                    products = products.products,
                    prices = playBilling.prices.value,
                    devAccept = products.dev_accept,
                    loading = false,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = (e as? ApiException)?.message
                        ?: e.message
                        ?: appContext.getString(R.string.msg_could_not_load_plans),
                )
            }
        }
    }

    /** Re-check the plan + any pending Play purchase when the app returns to foreground. */
    fun onForeground() {
        viewModelScope.launch {
            runCatching { playBilling.restorePurchases() }
            val me = runCatching { profile.fetchMe() }.getOrNull()
            val entitlement = runCatching { billing.entitlement() }.getOrNull()
            // If both the profile and entitlement reads fail, the plan already shown is kept.
            _state.value = _state.value.copy(plan = me?.plan ?: entitlement?.plan ?: _state.value.plan)
        }
    }

    /**
     * Debug escape hatch — the only remaining backend-entitlement mutation. Asks
     * the backend to accept a dev purchase of [productId] directly.
     */
    fun devPurchase(productId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, info = null, error = null)
            try {
                val updated = billing.verifyDev(productId)
                // The profile is re-fetched but its result is unused; the plan comes from the
                // verifyDev response. If this throws, the catch reports an error.
                profile.fetchMe()
                _state.value = _state.value.copy(
                    plan = updated.plan,
                    loading = false,
                    info = appContext.getString(R.string.msg_plan_updated, updated.plan),
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = (e as? ApiException)?.message
                        ?: e.message
                        ?: appContext.getString(R.string.msg_purchase_failed),
                )
            }
        }
    }

    /**
     * Start a real Play purchase. The launcher needs the foreground [activity]; if
     * none is available the user sees a non-fatal error instead of a broken flow.
     */
    fun purchase(activity: Activity?, productId: String) {
        // In dev-accept mode Play is bypassed entirely, so no activity is needed.
        if (_state.value.devAccept) {
            devPurchase(productId)
            return
        }
        // Reports the error without touching loading, since nothing was started.
        if (activity == null) {
            _state.value = _state.value.copy(error = appContext.getString(R.string.msg_purchase_failed))
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, info = null, error = null)
            when (val result = playBilling.buySubscription(activity, productId)) {
                // Ok only clears loading; the plan changes only after verification.
                PlayBuyResult.Ok -> {
                    // The verifiedPurchases collector applies the new plan once
                    // the purchase has been verified.
                    _state.value = _state.value.copy(loading = false)
                }

                PlayBuyResult.Canceled -> _state.value = _state.value.copy(loading = false)

                PlayBuyResult.Pending -> {
                    _state.value = _state.value.copy(
                        loading = false,
                        info = appContext.getString(R.string.msg_play_purchase_pending),
                    )
                    watchPending()
                }

                is PlayBuyResult.Error -> _state.value = _state.value.copy(
                    loading = false,
                    error = result.message.ifBlank { appContext.getString(R.string.msg_purchase_failed) },
                )
            }
        }
    }

    fun clearMessage() {
        _state.value = _state.value.copy(info = null, error = null)
    }

    private suspend fun applyVerifiedPlan() {
        val me = runCatching { profile.fetchMe() }.getOrNull()
        val entitlement = runCatching { billing.entitlement() }.getOrNull()
        // Plan precedence: profile, then entitlement, then the current state.
        val plan = me?.plan ?: entitlement?.plan ?: _state.value.plan
        _state.value = _state.value.copy(
            plan = plan,
            loading = false,
            info = appContext.getString(R.string.msg_plan_updated, plan),
        )
    }

    /** Poll while a Play purchase sits in `pending`: up to 15 checks, 20 s apart. */
    private fun watchPending() {
        // Only one poll runs at a time; a new pending result restarts the count.
        pendingPollJob?.cancel()
        pendingPollJob = viewModelScope.launch {
            // At most 15 × 20 s = 300 s (five minutes) of polling. Each round only re-syncs with
            // Play; a completed purchase arrives through the verifiedPurchases collector, which
            // cancels this job.
            repeat(15) {
                delay(20_000)
                if (!isActive) return@launch
                runCatching { playBilling.restorePurchases() }
            }
        }
    }
}
