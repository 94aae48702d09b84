/*
 * Builds the text shown when the usage budget runs out, from an optional ApiException. The message
 * function picks the upgrade or top-tier string and fills it with formatResetIn. That function
 * prefers the server's preformatted reset text, then formats the reset seconds, and otherwise uses
 * a generic soon string.
 */
package com.lanvotia.anyaudioguide.domain.pipeline

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import java.util.concurrent.TimeUnit

object BudgetExhaustedCopy {

    fun message(context: Context, error: ApiException?): String {
        val resetIn = formatResetIn(context, error)
        // A null error or a null budgetCanUpgrade counts as upgradable, so only an explicit false
        // picks the top-tier text.
        val canUpgrade = error?.budgetCanUpgrade != false
        return if (canUpgrade) {
            context.getString(R.string.msg_budget_exhausted_upgrade, resetIn)
        } else {
            context.getString(R.string.msg_budget_exhausted_top, resetIn)
        }
    }

    fun formatResetIn(context: Context, error: ApiException?): String {
        val preformatted = error?.budgetResetIn?.takeIf { it.isNotBlank() }
        if (preformatted != null) return preformatted

        // Missing seconds and negative seconds both fall back to the generic soon text.
        val seconds = error?.budgetResetInSeconds ?: return context.getString(R.string.budget_reset_soon)
        if (seconds < 0) return context.getString(R.string.budget_reset_soon)
        return formatSeconds(context, seconds)
    }

    fun formatSeconds(context: Context, seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return when {
            s < 90 -> context.getString(R.string.budget_reset_about_a_minute)
            s < 3_600 -> {
                // Adding 30 seconds rounds to the nearest minute: 150 s becomes 180 s, which gives
                // 3 minutes.
                val minutes = TimeUnit.SECONDS.toMinutes(s + 30).coerceAtLeast(1)
                context.resources.getQuantityString(
                    R.plurals.budget_reset_minutes,
                    minutes.toInt(),
                    minutes.toInt(),
                )
            }
            // Below 48 hours the text is in hours, and adding half an hour rounds to the nearest:
            // 5,400 s gives 2.
            s < 172_800 -> {
                val hours = TimeUnit.SECONDS.toHours(s + 1_800).coerceAtLeast(1)
                context.resources.getQuantityString(
                    R.plurals.budget_reset_hours,
                    hours.toInt(),
                    hours.toInt(),
                )
            }
            else -> {
                val days = TimeUnit.SECONDS.toDays(s + 43_200).coerceAtLeast(1)
                context.resources.getQuantityString(
                    R.plurals.budget_reset_days,
                    days.toInt(),
                    days.toInt(),
                )
            }
        }
    }
}
