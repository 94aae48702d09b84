/*
 * Interview response with an optional audio file and a server-audio wait flag, off by default.
 */
package com.lanvotia.anyaudioguide.domain.usecase

import com.lanvotia.anyaudioguide.data.remote.dto.InterviewResponseDto
import java.io.File

data class InterviewTurnResult(
    val response: InterviewResponseDto,
    val audioFile: File? = null,
    val awaitServerAudio: Boolean = false,
)
