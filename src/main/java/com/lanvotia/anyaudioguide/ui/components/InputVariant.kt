package com.lanvotia.anyaudioguide.ui.components

/** The role an input plays. */
enum class InputVariant {
    Editable,

    Navigating,

    Destructive,
}
