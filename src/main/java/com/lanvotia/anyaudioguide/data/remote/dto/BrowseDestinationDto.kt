package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One curated destination from `GET v1/destinations/browse`; [reason] is "nearby", "city",
 * "region" or "suggestion", and [stops] are the stop names a browse tour starts with.
 */
@Serializable
data class BrowseDestinationDto(
    val id: String = "",
    val name: String = "",
    val reason: String = "",
    val seedReasonLabel: String = "",
    val graphicUrl: String? = null,
    val stops: List<String> = emptyList(),
)
