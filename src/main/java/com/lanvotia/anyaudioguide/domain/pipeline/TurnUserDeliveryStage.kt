package com.lanvotia.anyaudioguide.domain.pipeline

/** Delivery stage shown on the user's own turn bubble while the answer is on its way. */
enum class TurnUserDeliveryStage {
    /** Another turn is ahead of this one. */
    QUEUED,
    /** A photo upload is in flight. */
    UPLOADING,
    /** An audio turn is being transcribed. */
    SPEECH_TO_TEXT,
    /** The answer is being prepared. */
    PREPARING,
    /** The turn was posted and is waiting for the assistant's answer. */
    WAITING_FOR_ANSWER,
}
