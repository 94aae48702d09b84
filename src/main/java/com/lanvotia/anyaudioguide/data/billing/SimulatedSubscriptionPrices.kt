package com.lanvotia.anyaudioguide.data.billing

/**
 * Simulated subscription prices (EUR).
 * `price` = checkout total / charge; `wasPrice` = monthly-equivalent total when yearly saves;
 * `caption` = billing line.
 */
object SimulatedSubscriptionPrices {
    data class Offer(
        val price: String,
        val caption: String,
        /** Undiscounted amount when caption includes a saving (yearly); null for monthly / free. */
        val wasPrice: String? = null,
    )

    /**
     * Plan match ignores case, and unknown plans give null. Yearly wasPrice is 12 × monthly, e.g.
     * 12 × €6.99 = €83.88, against €66.99 charged.
     */
    fun offer(plan: String, yearly: Boolean): Offer? = when (plan.uppercase()) {
        "FREE" -> Offer("€0", "Free forever")
        "PREMIUM" -> if (yearly) Offer(
            price = "€66.99",
            wasPrice = "€83.88",
            caption = "€83.88 · Save 20%",
        ) else Offer("€6.99", "Billed monthly")
        "ELITE" -> if (yearly) Offer(
            price = "€114.99",
            wasPrice = "€143.88",
            caption = "€143.88 · Save 20%",
        ) else Offer("€11.99", "Billed monthly")
        else -> null
    }

    /**
     * Unknown plans show an en dash instead of a price.
     */
    fun ctaPrice(plan: String, yearly: Boolean): String = offer(plan, yearly)?.price ?: "–"
}
