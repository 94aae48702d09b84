/*
 * Situations a canned phrase can cover; CannedIntroScripts maps each to a string-array resource.
 */
package com.lanvotia.anyaudioguide.audio

enum class CannedIntroKind {
    TourSetup,
    TourStart,
    BudgetExhausted,
    Offline,
    ClipWait,
    NaturalPause,
    ClipWaitFailed,
    ClipWaitOffline,
    ClipWaitServerDown,
    ServiceTrouble,
    ServiceTroubleRetry,
    SpotifyApprove,
}
