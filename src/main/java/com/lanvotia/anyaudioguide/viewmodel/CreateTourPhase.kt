package com.lanvotia.anyaudioguide.viewmodel

/** Phases of the create tour flow. */
enum class CreateTourPhase {
    /**
     * Declaration order fixes ordinals: Interview is 0, Review is 1.
     */
    Interview,
    Review,
}
