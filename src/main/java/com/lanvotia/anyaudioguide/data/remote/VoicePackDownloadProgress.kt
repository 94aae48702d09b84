/*
 * Plain value pairing a voice ID and language code with completed-of-total progress counts.
 */
package com.lanvotia.anyaudioguide.data.remote

data class VoicePackDownloadProgress(val voiceId: String, val languageCode: String, val completed: Int, val total: Int)
