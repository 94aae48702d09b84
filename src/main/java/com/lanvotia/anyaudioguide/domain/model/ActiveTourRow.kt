/*
 * Tour row that ActiveTourSelection.read matches against the stored choice by serverTripId, else
 * by createdAt.
 */
package com.lanvotia.anyaudioguide.domain.model

data class ActiveTourRow(
    val id: Long,
    val serverTripId: Long?,
    val createdAt: Long,
    val isUnansweredDraft: Boolean = false,
    val interviewIncomplete: Boolean = false,
)
