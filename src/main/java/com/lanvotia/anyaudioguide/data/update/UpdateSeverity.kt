package com.lanvotia.anyaudioguide.data.update

/** How strongly the app asks for a published update, from nothing to a blocking screen. */
enum class UpdateSeverity {
    None,
    OptionalPatch,
    NagMinor,
    Blocking,
}
