/*
 * Lists three named cue profiles; no behaviour is attached to them here.
 */
package com.lanvotia.anyaudioguide.audio

enum class VoiceCueProfile {
    Interview,

    Guide,

    Minimal
}
