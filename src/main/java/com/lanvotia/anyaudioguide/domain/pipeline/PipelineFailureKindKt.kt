/*
 * Sorts an ApiException into a PipelineFailureKind and uses that kind to decide whether the STT
 * fallback may be tried; budget errors are found by flag or message text.
 */
@file:JvmName("PipelineFailureKindKt")

package com.lanvotia.anyaudioguide.domain.pipeline

import com.lanvotia.anyaudioguide.data.remote.ApiException

fun classifyPipelineFailure(error: ApiException): PipelineFailureKind = when {
    // Order matters: the budget check comes first, so an error flagged both retryable and
    // budget-exceeded counts as BudgetExhausted.
    error.budgetExceeded || isBudgetExceededMessage(error.message) -> PipelineFailureKind.BudgetExhausted
    error.invalidRequest -> PipelineFailureKind.InvalidRequest
    error.retryable -> PipelineFailureKind.Recoverable
    else -> PipelineFailureKind.Fatal
}

fun canUseSherpaCloudSttFallback(error: ApiException): Boolean = when (classifyPipelineFailure(error)) {
    PipelineFailureKind.BudgetExhausted,
    PipelineFailureKind.InvalidRequest,
    -> false
    PipelineFailureKind.Recoverable -> true
    PipelineFailureKind.Fatal -> {
        val status = error.statusCode
        // Example: a Fatal error with status 503, or with no status, allows fallback; 404 does
        // not.
        status == null || status !in 400..499
    }
}

fun isBudgetExceededMessage(message: String?): Boolean {
    val lower = message?.lowercase().orEmpty()
    return lower.contains("daily_ai_budget_exceeded") ||
        lower.contains("aether_allowance_exceeded") ||
        lower.contains("daily ai budget exceeded") ||
        (lower.contains("budget") && lower.contains("exceed"))
}
