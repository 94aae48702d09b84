/*
 * Serializable request body with one field, media_id, encoded under that exact key name.
 */
package com.lanvotia.anyaudioguide.data.realtime

import kotlinx.serialization.Serializable

@Serializable
internal data class AttachMediaRequest(val media_id: Long)
