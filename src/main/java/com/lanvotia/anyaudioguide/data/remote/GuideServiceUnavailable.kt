/*
 * Chooses fallback text from Android string arrays and later recognises such text by prefix.
 * pickServiceTrouble pairs a random body with the retry line at the same index, and
 * isServiceTrouble tests whether a message starts with any trimmed body from the same
 * canned_service_trouble array, so the generated and the detected text stay consistent when that
 * array changes. Apology and offline picks are delegated to PresetCopy.pickArray.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R

/**
 * Canned fallback lines read from string-array resources.
 */
object GuideServiceUnavailable {
    data class ServiceTroubleLine(
        val index: Int,
        val body: String,
        val retry: String,
    ) {
        /**
         * Blank parts are dropped before joining, so an empty retry yields the body alone with no
         * trailing space.
         */
        val combined: String
            get() = listOf(body, retry).filter { it.isNotBlank() }.joinToString(" ")
    }

    fun offlineVariants(context: Context): List<String> =
        context.resources.getStringArray(R.array.guide_offline).toList()

    fun apology(context: Context): String = PresetCopy.pickArray(context, R.array.guide_apology)

    fun offline(context: Context): String = PresetCopy.pickArray(context, R.array.guide_offline)

    fun interviewOffline(context: Context): String =
        PresetCopy.pickArray(context, R.array.guide_interview_offline)

    /** Picks a random body and the retry line at the same index (or the last retry line). */
    fun pickServiceTrouble(context: Context): ServiceTroubleLine {
        val bodies = context.resources.getStringArray(R.array.canned_service_trouble)
        val retries = context.resources.getStringArray(R.array.canned_service_trouble_retry)
        // Bodies must have an entry, since random() on empty indices would throw. Retries may be
        // shorter: with 3 bodies and 2 retries, i = 2 takes the last retry, and with no retries
        // the retry is an empty string.
        require(bodies.isNotEmpty()) { "canned_service_trouble must not be empty" }
        val i = bodies.indices.random()
        val retry = retries.getOrNull(i) ?: retries.lastOrNull().orEmpty()
        return ServiceTroubleLine(
            index = i,
            body = bodies[i],
            retry = retry,
        )
    }

    fun serviceTrouble(context: Context): String = pickServiceTrouble(context).combined

    /** Trimmed, non-empty body variants used to detect service-trouble text. */
    fun serviceTroubleBodyVariants(context: Context): Set<String> =
        context.resources.getStringArray(R.array.canned_service_trouble)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    fun isServiceTrouble(context: Context, text: String): Boolean =
        isServiceTrouble(text, serviceTroubleBodyVariants(context))

    /**
     * Empty text never matches, and blank prefixes are skipped because an empty prefix would match
     * every text.
     */
    fun isServiceTrouble(text: String, bodyPrefixes: Set<String>): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return false
        return bodyPrefixes.any { prefix ->
            val p = prefix.trim()
            p.isNotEmpty() && t.startsWith(p)
        }
    }
}
