package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/** Place mentioned in a message. */
@Serializable
data class PlaceMentionDto(
    val message_id: Long = 0,
    val name: String = "",
    val maps_place_id: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val show_photo: Boolean = false,
    val photo_name: String? = null,
    val ord: Int = 0,
)
