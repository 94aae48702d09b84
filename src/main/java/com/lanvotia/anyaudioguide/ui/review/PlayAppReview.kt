/*
 * Sends the user to rate or share the app through three stateless calls on the caller's Activity.
 * launch runs Play's two-step review flow, openStore tries the Play Store app before the web
 * listing, and share passes the web URL to the system chooser.
 */
package com.lanvotia.anyaudioguide.ui.review

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Asks for an in-app review with Google Play's API and silently does nothing when the review
 * flow can't be obtained.
 */
object PlayAppReview {

    /**
     * Both URLs embed this id, so changing it retargets the listing, the market link and the
     * shared text.
     */
    private const val PACKAGE = "com.lanvotia.anyaudioguide"

    /** Web URL of this app's Play Store listing; also the fallback when the market link fails. */
    const val STORE_URL = "https://play.google.com/store/apps/details?id=$PACKAGE"

    private const val MarketUrl = "market://details?id=$PACKAGE"

    /**
     * Requests a review flow and, only if Play hands back a ticket, launches it.
     * [onFlowLaunched] fires only when the review flow is about to be launched.
     */
    fun launch(
        activity: Activity,
        onFlowLaunched: () -> Unit = {},
    ) {
        val reviewManager = ReviewManagerFactory.create(activity)
        // The listener runs later, once Play answers, and request.result can be read only on
        // success.
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (!request.isSuccessful) return@addOnCompleteListener
            onFlowLaunched()
            // onFlowLaunched has already run by this point, and the outcome of this launch is
            // never observed.
            reviewManager.launchReviewFlow(activity, request.result)
        }
    }

    /**
     * Opens this app's Play Store listing. Returns false only when no surface can render it.
     */
    fun openStore(activity: Activity): Boolean {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse(MarketUrl)).setPackage("com.android.vending")
        // If the Play Store app is missing, startActivity throws, runCatching records the failure,
        // and the code falls through to the web URL.
        if (runCatching { activity.startActivity(market) }.isSuccess) return true

        val web = Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL))
        return runCatching { activity.startActivity(web) }.isSuccess
    }

    /** Shares the store link through the system chooser; a failure to start it is ignored. */
    fun share(activity: Activity, chooserTitle: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, STORE_URL)
        }
        runCatching { activity.startActivity(Intent.createChooser(send, chooserTitle)) }
    }
}
