/*
 * Four outcome kinds that classifyPipelineFailure assigns to failed API calls.
 */
package com.lanvotia.anyaudioguide.domain.pipeline

enum class PipelineFailureKind {
    BudgetExhausted,
    InvalidRequest,
    Recoverable,
    Fatal,
}
