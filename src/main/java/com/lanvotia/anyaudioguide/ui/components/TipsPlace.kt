package com.lanvotia.anyaudioguide.ui.components

/** Screen the tips are shown for. */
enum class TipsPlace {
    /**
     * Declaration order fixes each entry's ordinal, so reordering changes ordinals.
     */
    Interview,
    EditTour,
    Guide,
    Map,
    Settings,
}
