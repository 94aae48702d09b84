/*
 * Guide response with nullable ids for the user and assistant turns.
 */
package com.lanvotia.anyaudioguide.domain.usecase

import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto

data class PostedGuideTurn(
    val response: GuideResponseDto,
    val userTurnId: Long?,
    val assistantTurnId: Long?,
)
