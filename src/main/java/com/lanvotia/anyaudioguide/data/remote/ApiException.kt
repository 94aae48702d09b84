/*
 * Exception for remote failures that carries an optional status code, flags classifying the
 * failure, and optional budget and billing details.
 */
package com.lanvotia.anyaudioguide.data.remote

/**
 * Every flag defaults to false and every budget field to null; message and cause go straight to
 * Exception.
 */
class ApiException(
    val statusCode: Int?,
    message: String,
    val retryable: Boolean = false,
    val invalidRequest: Boolean = false,
    val budgetExceeded: Boolean = false,
    val serverUnreachable: Boolean = false,
    // Budget fields
    val budgetCanUpgrade: Boolean? = null,
    val budgetResetInSeconds: Long? = null,
    val budgetResetIn: String? = null,
    val billingPeriod: String? = null,
    val billingPeriodLabel: String? = null,
    val yearlyResetIn: String? = null,
    // Underlying cause, kept so callers can walk it.
    cause: Throwable? = null,
) : Exception(message, cause)
