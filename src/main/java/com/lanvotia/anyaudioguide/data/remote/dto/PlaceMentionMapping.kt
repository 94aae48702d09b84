/*
 * Converts place mentions from the network DTO and the local entity into one UI model, trimming
 * text and turning blank place IDs or photo names into null.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.ui.common.PlaceMentionUi

fun PlaceMentionDto.toUi(): PlaceMentionUi = PlaceMentionUi(
    name.trim(),
    maps_place_id?.trim()?.takeIf(String::isNotEmpty),
    lat,
    lng,
    show_photo,
    photo_name?.trim()?.takeIf(String::isNotEmpty),
)

/**
 * A null list gives an empty result; mentions whose trimmed name is empty, such as "  ", are
 * dropped after mapping.
 */
fun List<PlaceMentionDto>?.toPlaceMentionUi(): List<PlaceMentionUi> =
    orEmpty().map(PlaceMentionDto::toUi).filter { it.name.isNotEmpty() }

/**
 * A blank name is kept here.
 */
fun ConversationPlaceMentionEntity.toUi(): PlaceMentionUi = PlaceMentionUi(
    name.trim(),
    mapsPlaceId?.trim()?.takeIf(String::isNotEmpty),
    lat,
    lng,
    showPhoto,
    photoName?.trim()?.takeIf(String::isNotEmpty),
)
