/*
 * Wraps Google Play Billing as one app-wide object that connects on demand, loads product details
 * for subscriptions and packs into an in-memory map and publishes their formatted prices. A buy
 * call registers a CompletableDeferred under the product id, launches the Play flow, then suspends
 * until onPurchasesUpdated or a failed launch completes that waiter. Each purchased item is
 * verified with the app's backend through BillingRepository or ProfileRepository, then consumed or
 * acknowledged on Play, and announced on verifiedPurchases. Restoring queries owned purchases,
 * records the owned subscription's token for plan switches, and runs them through the same
 * handling.
 */
package com.lanvotia.anyaudioguide.data.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registered as the client's PurchasesUpdatedListener, so the outcome of every launched flow
 * arrives in onPurchasesUpdated rather than in launchFlow itself.
 */
@Singleton
class PlayBillingClient @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val billingRepo: BillingRepository,
    private val profile: ProfileRepository,
    private val auth: AuthRepository,
) : PurchasesUpdatedListener {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; Main.immediate
     * runs launched work on the main thread without redispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes connection attempts so concurrent callers of ensureReady start at most one
     * startConnection at a time.
     */
    private val connectMutex = Mutex()

    /**
     * Enabling pending one-time purchases means in-app purchases can arrive in a pending state,
     * which handlePurchase reports as PlayBuyResult.Pending.
     */
    private val client: BillingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
        )
        .build()

    /**
     * Filled by queryDetails and keyed by product id; entries are overwritten by later queries but
     * never removed.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()
    /**
     * Maps product id to its display price; products whose price resolves blank are left out.
     */
    private val _prices = MutableStateFlow<Map<String, String>>(emptyMap())
    val prices: StateFlow<Map<String, String>> = _prices.asStateFlow()

    /**
     * With no replay, emissions made while nobody collects are lost; the 16-slot buffer lets
     * tryEmit succeed for slow collectors until it fills, after which tryEmit returns false and
     * the event is dropped.
     */
    private val _verifiedPurchases = MutableSharedFlow<PlayVerifiedPurchase>(extraBufferCapacity = 16)
    val verifiedPurchases: SharedFlow<PlayVerifiedPurchase> = _verifiedPurchases.asSharedFlow()

    /**
     * One pending buy result per product id, always accessed inside synchronized(launchWaiters)
     * because callers and billing callbacks both touch it.
     */
    private val launchWaiters = mutableMapOf<String, CompletableDeferred<PlayBuyResult>>()

    /**
     * Token and product id of the owned subscription, written by processQuery and finishPlay and
     * read by launchFlow to build a replacement; volatile so writes are seen across threads.
     */
    @Volatile
    private var activeSubToken: String? = null

    @Volatile
    private var activeSubProductId: String? = null

    /**
     * Connection or catalog failure is swallowed by runCatching, so the sign-in restore hook below
     * is still installed.
     */
    init {
        scope.launch {
            runCatching {
                ensureReady()
                refreshCatalog()
            }
            // Hands restorePurchases to PlayPurchaseFinish.restoreOnEachSignIn together with
            // auth.signedInCached.
            PlayPurchaseFinish.restoreOnEachSignIn(auth.signedInCached) { restorePurchases() }
        }
    }

    /**
     * The price map is rebuilt from the whole productDetails map, so ids loaded by an earlier
     * refresh keep their prices.
     */
    suspend fun refreshCatalog() {
        ensureReady()
        queryDetails(BillingClient.ProductType.SUBS, PlayCatalog.SUBSCRIPTION_IDS)
        queryDetails(BillingClient.ProductType.INAPP, PlayCatalog.PACK_IDS)
        _prices.value = productDetails.mapValues { (_, pd) ->
            formattedPrice(pd).orEmpty()
        }.filterValues { it.isNotBlank() }
    }

    /**
     * Queries subscriptions first, which refreshes activeSubToken and activeSubProductId, then
     * one-time products.
     */
    suspend fun restorePurchases() {
        ensureReady()
        processQuery(BillingClient.ProductType.SUBS)
        processQuery(BillingClient.ProductType.INAPP)
    }

    suspend fun buySubscription(activity: Activity, productId: String): PlayBuyResult =
        launchFlow(activity, productId, BillingClient.ProductType.SUBS)

    suspend fun buyPack(activity: Activity, productId: String): PlayBuyResult =
        launchFlow(activity, productId, BillingClient.ProductType.INAPP)

    /**
     * Returns only after a waiter for productId is completed, either here on a failed launch or
     * later by onPurchasesUpdated and handlePurchase.
     */
    private suspend fun launchFlow(
        activity: Activity,
        productId: String,
        productType: String,
    ): PlayBuyResult {
        // A failed connection becomes an Error result instead of an exception escaping to the
        // caller.
        runCatching { ensureReady() }.onFailure { return PlayBuyResult.Error(it.message.orEmpty()) }
        // An unknown product triggers one catalog refresh before giving up with an Error.
        if (productDetails[productId] == null) refreshCatalog()
        val pd = productDetails[productId]
            ?: return PlayBuyResult.Error("Play product unavailable")

        // Subscriptions need the token of the base offer; in-app products use an empty string,
        // which the builder below skips.
        val offerToken = if (productType == BillingClient.ProductType.SUBS) {
            pickSubOfferToken(pd) ?: return PlayBuyResult.Error("Play offer unavailable")
        } else {
            ""
        }
        // Only positive ids are sent: an id of 42 becomes "42", while null or 0 becomes "" and no
        // account id is set.
        val userId = auth.currentUserId()?.takeIf { it > 0 }?.toString().orEmpty()

        val deferred = CompletableDeferred<PlayBuyResult>()
        // Registered before the flow launches so an early purchase callback finds the waiter.
        synchronized(launchWaiters) { launchWaiters[productId] = deferred }

        val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(pd)
            .apply {
                if (offerToken.isNotBlank()) setOfferToken(offerToken)
            }
            .build()

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(paramsBuilder))
            .apply {
                if (userId.isNotBlank()) setObfuscatedAccountId(userId)
            }

        // Read once into locals so both volatile fields are checked and used with the same values.
        val subToken = activeSubToken
        val subProductId = activeSubProductId
        // Switching to a different subscription replaces the currently owned one.
        if (productType == BillingClient.ProductType.SUBS &&
            !subToken.isNullOrBlank() &&
            !subProductId.isNullOrBlank() &&
            subProductId != productId
        ) {
            // For example, owning sub A and buying sub B passes A's token as the old purchase;
            // buying A again while owning A launches a plain flow.
            val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(subToken)
                .setSubscriptionReplacementMode(
                    BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION,
                )
                .build()
            flowParams.setSubscriptionUpdateParams(updateParams)
        }

        val builtFlowParams = flowParams.build()
        // Play Billing expects launchBillingFlow on the main thread, hence the explicit Main
        // context.
        val launch = withContext(Dispatchers.Main) {
            client.launchBillingFlow(activity, builtFlowParams)
        }
        // A failed launch completes the waiter right away, so the await below returns that Error
        // instead of hanging.
        if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
            val err = launch.debugMessage.ifBlank { "billing flow" }
            completeWaiter(productId, PlayBuyResult.Error(err))
        }
        // No timeout: this suspends until some path completes the waiter registered for productId.
        return deferred.await()
    }

    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // The billing result carries no product id, so cancel and error codes complete every
        // outstanding waiter at once.
        scope.launch {
            val code = result.responseCode
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                failWaiters(PlayBuyResult.Canceled)
                return@launch
            }
            if (code != BillingClient.BillingResponseCode.OK) {
                val msg = result.debugMessage.ifBlank { "billing error $code" }
                failWaiters(PlayBuyResult.Error(msg))
                return@launch
            }
            // Each purchase is handled separately; a thrown failure is logged and turned into an
            // Error for every product on that purchase.
            purchases.orEmpty().forEach { purchase ->
                runCatching { handlePurchase(purchase) }.onFailure { e ->
                    Log.e(TAG, "play_billing handle failed: ${e.message}", e)
                    purchase.products.forEach { id ->
                        completeWaiter(id, PlayBuyResult.Error(e.message ?: "handle failed"))
                    }
                }
            }
        }
    }

    /**
     * Shared by new purchases and restore; the purchase state decides between reporting pending,
     * failing, or verifying then finishing.
     */
    internal suspend fun handlePurchase(purchase: Purchase) {
        val products = purchase.products
        when (PlayPurchaseFinish.waiterAction(1, purchase.purchaseState)) {
            PlayPurchaseFinish.WaiterAction.Pending -> {
                Log.i(TAG, "play_billing pending products=$products")
                products.forEach { completeWaiter(it, PlayBuyResult.Pending) }
                return
            }
            PlayPurchaseFinish.WaiterAction.NoPurchase,
            PlayPurchaseFinish.WaiterAction.Error,
            -> {
                products.forEach { completeWaiter(it, PlayBuyResult.Error("purchase not complete")) }
                return
            }
            PlayPurchaseFinish.WaiterAction.VerifyThenFinish -> Unit
        }

        // Only the first product id is used for verification, the waiter and the emitted event; an
        // empty list gives "".
        val productId = products.firstOrNull().orEmpty()
        try {
            // Any exception thrown by the verify or finish step lands in the catch below and
            // becomes an Error result.
            PlayPurchaseFinish.verifyThenFinish(
                true,
                { verifyWithApi(purchase, productId) },
                { finishPlay(purchase, productId) },
            )
            // During restore there is usually no waiter for the id, so this completion does
            // nothing.
            completeWaiter(productId, PlayBuyResult.Ok)
            if (productId.isNotBlank()) {
                _verifiedPurchases.tryEmit(PlayVerifiedPurchase(productId))
            }
        } catch (e: Exception) {
            Log.w(TAG, "play_billing verify failed product=$productId: ${e.message}")
            completeWaiter(productId, PlayBuyResult.Error(e.message ?: "verify failed"))
        }
    }

    /**
     * Packs are recorded through the profile repository, other products through the billing
     * repository; a null order id is sent as "".
     */
    private suspend fun verifyWithApi(purchase: Purchase, productId: String) {
        val token = purchase.purchaseToken
        val orderId = purchase.orderId.orEmpty()
        if (PlayCatalog.isPack(productId)) {
            profile.purchaseAetherPack(productId, token, orderId)
        } else {
            billingRepo.verify(productId, token, orderId)
        }
    }

    /**
     * Products that finishIsConsume selects are consumed; others are acknowledged only if not yet
     * acknowledged, and otherwise nothing is sent to Play.
     */
    private suspend fun finishPlay(purchase: Purchase, productId: String) {
        if (PlayPurchaseFinish.finishIsConsume(productId)) {
            val consume = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Bridges the callback into a suspend call; the isActive check avoids resuming a
            // continuation that was already cancelled.
            suspendCancellableCoroutine { cont ->
                client.consumeAsync(consume) { result, _ ->
                    if (!cont.isActive) return@consumeAsync
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        cont.resume(Unit)
                    } else {
                        cont.resumeWithException(
                            IllegalStateException(result.debugMessage.ifBlank { "consume failed" }),
                        )
                    }
                }
            }
        } else if (!purchase.isAcknowledged) {
            val ack = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            suspendCancellableCoroutine { cont ->
                client.acknowledgePurchase(ack) { result ->
                    if (!cont.isActive) return@acknowledgePurchase
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        cont.resume(Unit)
                    } else {
                        cont.resumeWithException(
                            IllegalStateException(result.debugMessage.ifBlank { "ack failed" }),
                        )
                    }
                }
            }
            // Reached only after a successful acknowledge, since a failure throws before this
            // point; it records the purchase as the active subscription.
            activeSubToken = purchase.purchaseToken
            activeSubProductId = productId
        }
    }

    private suspend fun processQuery(productType: String) {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        val (br, purchases) = suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(params) { r, list ->
                if (cont.isActive) cont.resume(r to list)
            }
        }
        // A failed query is ignored and leaves the active subscription fields as they were.
        if (br.responseCode != BillingClient.BillingResponseCode.OK) return
        if (productType == BillingClient.ProductType.SUBS) {
            // The first purchased subscription is taken; if none is purchased both fields are
            // cleared to null.
            val active = purchases.firstOrNull {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            activeSubToken = active?.purchaseToken
            activeSubProductId = active?.products?.firstOrNull()
        }
        for (purchase in purchases) {
            val productId = purchase.products.firstOrNull().orEmpty()
            val isPack = PlayCatalog.isPack(productId)
            val isActiveSub = purchase.purchaseState == Purchase.PurchaseState.PURCHASED
            // Packs are always re-processed; other products only until acknowledged.
            val shouldRestore = isActiveSub && (isPack || !purchase.isAcknowledged)
            // A purchased pack is handled again even when acknowledged, a purchased and
            // acknowledged subscription is skipped, and non-purchased states are never handled;
            // runCatching keeps one failure from stopping the loop.
            if (shouldRestore) {
                runCatching { handlePurchase(purchase) }
            }
        }
    }

    private suspend fun queryDetails(productType: String, ids: List<String>) {
        // An empty id list skips the query; the billing result code is ignored, and a null result
        // leaves the map unchanged.
        if (ids.isEmpty()) return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                ids.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(productType)
                        .build()
                },
            )
            .build()
        val result: QueryProductDetailsResult? = suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(params) { _, qpd ->
                if (cont.isActive) cont.resume(qpd)
            }
        }
        result?.productDetailsList.orEmpty().forEach { pd ->
            productDetails[pd.productId] = pd
        }
    }

    /**
     * A one-time price wins; otherwise PlayCatalog picks the base subscription offer and formats
     * its recurring price from the phase prices.
     */
    private fun formattedPrice(pd: ProductDetails): String? {
        pd.oneTimePurchaseOfferDetails?.formattedPrice?.let { return it }
        val offer = PlayCatalog.pickBaseOffer(offerPicks(pd)) ?: return null
        return PlayCatalog.recurringFormattedPrice(offer.phasePrices)
    }

    private fun pickSubOfferToken(pd: ProductDetails): String? {
        return PlayCatalog.pickBaseOffer(offerPicks(pd))?.offerToken
    }

    /**
     * A null offer id becomes ""; each pricing phase contributes its formatted price, with null as
     * "".
     */
    private fun offerPicks(pd: ProductDetails): List<PlayOfferPick> {
        return pd.subscriptionOfferDetails.orEmpty().map { offer ->
            PlayOfferPick(
                offerId = offer.offerId.orEmpty(),
                offerToken = offer.offerToken,
                phasePrices = offer.pricingPhases.pricingPhaseList.map { it.formattedPrice.orEmpty() },
            )
        }
    }

    /**
     * Checks readiness without the lock for speed, then again inside it because another caller may
     * have connected meanwhile.
     */
    private suspend fun ensureReady() {
        if (client.isReady) return
        connectMutex.withLock {
            if (client.isReady) return
            suspendCancellableCoroutine { cont ->
                client.startConnection(
                    object : BillingClientStateListener {
                        override fun onBillingSetupFinished(result: BillingResult) {
                            if (!cont.isActive) return
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                cont.resume(Unit)
                            } else {
                                cont.resumeWithException(
                                    IllegalStateException(
                                        result.debugMessage.ifBlank { "Billing setup failed" },
                                    ),
                                )
                            }
                        }

                        // A disconnect before setup finishes fails the waiting caller; since
                        // isReady stays false, the next call tries to connect again.
                        override fun onBillingServiceDisconnected() {
                            if (cont.isActive) {
                                cont.resumeWithException(IllegalStateException("Billing disconnected"))
                            }
                        }
                    },
                )
            }
        }
    }

    /**
     * Removes under the lock and completes outside it; an unknown id does nothing, and completing
     * an already completed deferred has no effect.
     */
    private fun completeWaiter(productId: String, result: PlayBuyResult) {
        val waiter = synchronized(launchWaiters) { launchWaiters.remove(productId) }
        waiter?.complete(result)
    }

    /**
     * Takes a snapshot and clears the map under the lock, then completes each waiter outside it.
     */
    internal fun failWaiters(result: PlayBuyResult) {
        val waiters = synchronized(launchWaiters) {
            launchWaiters.values.toList().also { launchWaiters.clear() }
        }
        waiters.forEach { it.complete(result) }
    }

    companion object {
        /**
         * Log tag shared by every log line in this class.
         */
        private const val TAG = "AnyAudioGuide"
    }
}
