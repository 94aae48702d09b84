package com.lanvotia.anyaudioguide.data.billing

/**
 * Catálogo Play (Android).
 *
 * Mapeia o par (plano, periodicidade) para o **product id** Play; `aether_pack_1..10` são os
 * product ids dos packs.
 */
object PlayCatalog {
    /** Assinaturas (product ids Play). */
    val SUBSCRIPTION_IDS = listOf("premium_monthly", "premium_yearly", "elite_monthly", "elite_yearly")

    /** 10 packs por product id. */
    val PACK_IDS = (1..10).map { "aether_pack_$it" }

    /** Product id Play para (plano, anual?), ou null se o plano for desconhecido. */
    fun subscriptionProductId(plan: String, yearly: Boolean): String? =
        when (plan.uppercase()) {
            "PREMIUM" -> if (yearly) "premium_yearly" else "premium_monthly"
            "ELITE" -> if (yearly) "elite_yearly" else "elite_monthly"
            else -> null
        }

    /**
     * Prefix test only: "aether_pack_x" counts as a pack while packUnits returns 0.
     */
    fun isPack(productId: String): Boolean = productId.startsWith("aether_pack_")
    /**
     * Exact, case-sensitive match, unlike the uppercase plan lookup above.
     */
    fun isSubscription(productId: String): Boolean = productId in SUBSCRIPTION_IDS

    /** Quantidade de packs no id (aether_pack_7 → 7); 0 se não for um pack. */
    fun packUnits(productId: String): Int =
        productId.removePrefix("aether_pack_").toIntOrNull() ?: 0

    /** Preço exibido: o preço da Play; cai para o `fallback` se a Play não trouxe. */
    fun displayPrice(playPrices: Map<String, String>, productId: String?, fallback: String): String {
        // Null or blank id, a missing entry and a blank price all yield fallback.
        if (productId.isNullOrBlank()) return fallback
        return playPrices[productId]?.takeIf { it.isNotBlank() } ?: fallback
    }

    /** Oferta base de assinatura: a sem `offerId`; senão a primeira. */
    fun pickBaseOffer(offers: List<PlayOfferPick>): PlayOfferPick? =
        offers.firstOrNull { it.offerId.isBlank() } ?: offers.firstOrNull()

    /** Preço recorrente a exibir (última fase com preço). */
    fun recurringFormattedPrice(phasePrices: List<String>): String? =
        phasePrices.lastOrNull { it.isNotBlank() }

    /** Pending: polling. Janela ~5min. */
    const val PENDING_POLL_MS = 20_000L
    /**
     * 15 polls × 20 000 ms = 300 000 ms, the ~5 min window.
     */
    const val PENDING_POLL_TIMES = 15
}
