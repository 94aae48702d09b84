/*
 * Drives the allowance screen by keeping one state flow that merges Play Billing prices, the
 * server allowance and purchase progress. On creation it starts two collectors, one copying prices
 * into state and one turning verified pack purchases into an allowance refetch and a confirmation,
 * and then runs refresh. A purchase goes either through a dev path that posts a random token
 * straight to the profile repository, or through Play Billing, whose success arrives later through
 * the verifiedPurchases collector rather than from the buy call. A pending Play purchase starts a
 * polling job that re-restores purchases until a verified pack cancels it.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.billing.PlayBillingClient
import com.lanvotia.anyaudioguide.data.billing.PlayBuyResult
import com.lanvotia.anyaudioguide.data.billing.PlayCatalog
import com.lanvotia.anyaudioguide.data.profile.AetherPackSkuDto
import com.lanvotia.anyaudioguide.data.profile.AllowanceDto
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class AllowanceViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val profile: ProfileRepository,
    private val playBilling: PlayBillingClient,
) : ViewModel() {

    private val _state = MutableStateFlow(AllowanceUiState())
    val state: StateFlow<AllowanceUiState> = _state.asStateFlow()
    /**
     * Holds at most one polling job, because watchPending and the verified-pack collector both
     * cancel it before anything else happens.
     */
    private var pendingPollJob: Job? = null

    init {
        viewModelScope.launch {
            playBilling.prices.collect { prices ->
                _state.value = _state.value.copy(prices = prices)
            }
        }
        viewModelScope.launch {
            // Verified pack purchase: refresh the allowance and show a confirmation.
            playBilling.verifiedPurchases.collect { v ->
                if (!PlayCatalog.isPack(v.productId)) return@collect
                // Any verified pack stops the pending-purchase polling, not only the pack that was
                // left pending.
                pendingPollJob?.cancel()
                afterPackBought(PlayCatalog.packUnits(v.productId))
            }
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                // Catalog and restore failures are swallowed so the allowance fetch still runs;
                // only fetchAllowance or the gate call can set error.
                runCatching { playBilling.refreshCatalog() }
                runCatching { playBilling.restorePurchases() }
                val a = profile.fetchAllowance()
                // A null gate yields a null message, which also clears any message already in
                // state.
                val gate = profile.consumeAetherInAppGate(a)
                _state.value = _state.value.copy(
                    isLoading = false, allowance = a, prices = playBilling.prices.value,
                    message = gate?.let { gateMessage(it, a) },
                )
            } catch (e: ApiException) {
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            } catch (e: Exception) {
                // Any other failure is handled the same way, so isLoading does not stay true after
                // an exception.
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /** On return to foreground: re-restore + refresh. */
    fun onForeground() {
        viewModelScope.launch {
            runCatching { playBilling.restorePurchases() }
            // Failures here are ignored entirely, leaving error, message and the old allowance
            // untouched.
            runCatching { val a = profile.fetchAllowance(); _state.value = _state.value.copy(allowance = a) }
        }
    }

    /**
     * Clamps to 1..10, so 0 becomes 1 and 12 becomes 10.
     */
    fun selectUnits(units: Int) { _state.value = _state.value.copy(selectedUnits = units.coerceIn(1, 10)) }

    fun buySelected(activity: Activity?) {
        val a = _state.value.allowance ?: return
        val units = _state.value.selectedUnits
        // With no SKU for the chosen count, for example 3 units when SKUs exist only for 1, 5 and
        // 10, the call does nothing and shows no error.
        val sku = a.pack_skus.find { it.units == units } ?: return
        // dev_accept skips Play Billing entirely, so no activity is needed on that path.
        if (a.dev_accept) { viewModelScope.launch { devBuy(sku, units) }; return }
        if (activity == null) {
            _state.value = _state.value.copy(error = context.getString(R.string.msg_purchase_failed)); return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isPurchasing = true, error = null)
            when (val r = playBilling.buyPack(activity, sku.product_id)) {
                // Only the spinner is cleared here, because the allowance and confirmation are set
                // by the verifiedPurchases collector in init.
                PlayBuyResult.Ok -> _state.value = _state.value.copy(isPurchasing = false) // result flows via verifiedPurchases
                PlayBuyResult.Pending -> {
                    _state.value = _state.value.copy(isPurchasing = false, message = context.getString(R.string.msg_play_purchase_pending))
                    // Polling re-runs restore so a purchase that completes later can reach
                    // verifiedPurchases.
                    watchPending()
                }
                PlayBuyResult.Canceled -> _state.value = _state.value.copy(isPurchasing = false)
                is PlayBuyResult.Error -> _state.value = _state.value.copy(isPurchasing = false, error = r.message.ifBlank { context.getString(R.string.msg_purchase_failed) })
            }
        }
    }

    private suspend fun devBuy(sku: AetherPackSkuDto, units: Int) {
        _state.value = _state.value.copy(isPurchasing = true, error = null)
        try {
            // A fresh random token on each call keeps every dev purchase distinct.
            val token = "dev-${UUID.randomUUID()}"
            profile.purchaseAetherPack(sku.product_id, token, "dev-aether")
            afterPackBought(units)
        } catch (e: ApiException) { _state.value = _state.value.copy(isPurchasing = false, error = e.message) }
        catch (e: Exception) { _state.value = _state.value.copy(isPurchasing = false, error = e.message) }
    }

    /**
     * Shared by the dev path and the verified-purchase collector, and clears isPurchasing for
     * both.
     */
    private suspend fun afterPackBought(units: Int) {
        val fresh = profile.fetchAllowance()
        _state.value = _state.value.copy(isPurchasing = false, allowance = fresh,
            message = context.getString(R.string.allowance_pack_added, units, context.getString(R.string.allowance_coin)))
    }

    private fun watchPending() {
        pendingPollJob?.cancel()
        pendingPollJob = viewModelScope.launch {
            // Polls 15 times at 20 seconds, about five minutes in total, ignoring restore failures
            // between attempts.
            repeat(15) { delay(20_000); if (!isActive) return@launch; runCatching { playBilling.restorePurchases() } }
        }
    }

    /**
     * Clears error and message together, so the screen cannot dismiss only one of them.
     */
    fun consumeMessage() { _state.value = _state.value.copy(error = null, message = null) }

    private fun gateMessage(gate: String, a: AllowanceDto): String {
        val days = a.resets_in_days
        // Any gate code not listed here falls through to the lock message, which is formatted with
        // resets_in_days.
        return when (gate) {
            "99" -> context.getString(R.string.allowance_gate_99)
            "90" -> context.getString(R.string.allowance_gate_90)
            "75" -> context.getString(R.string.allowance_gate_75)
            "50" -> context.getString(R.string.allowance_gate_50)
            "purchased_start" -> context.getString(R.string.allowance_gate_purchased_start)
            else -> context.getString(R.string.allowance_gate_lock, days)
        }
    }
}
