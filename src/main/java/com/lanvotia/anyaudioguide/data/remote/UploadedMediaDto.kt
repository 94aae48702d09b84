/*
 * Serializable model holding only the numeric id of uploaded media.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class UploadedMediaDto(val id: Long)
