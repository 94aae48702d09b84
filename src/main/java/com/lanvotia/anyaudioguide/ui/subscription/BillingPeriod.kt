/*
 * Lists the two billing periods, monthly and yearly, as enum values.
 */
package com.lanvotia.anyaudioguide.ui.subscription

internal enum class BillingPeriod { MONTH, YEAR }
