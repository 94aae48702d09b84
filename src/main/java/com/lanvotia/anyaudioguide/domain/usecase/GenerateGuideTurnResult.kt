/*
 * The outcome of generating a guide turn is either a rejected request carrying a message or a
 * success carrying the guide response.
 */
package com.lanvotia.anyaudioguide.domain.usecase

import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto

sealed class GenerateGuideTurnResult {
    data class InvalidRequest(val message: String) : GenerateGuideTurnResult()

    /**
     * Both turn ids are nullable, so callers must handle a success without them.
     */
    data class Success(
        val guideId: Long,
        val response: GuideResponseDto,
        val userTurnId: Long?,
        val assistantTurnId: Long?,
    ) : GenerateGuideTurnResult()
}
