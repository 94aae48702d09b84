package com.lanvotia.anyaudioguide.ui.components

/**
 * A row shown in the address picker dropdown; [coords] is optional and may be `null`.
 */
internal data class AddressPickerItem(
    val key: String,
    val label: String,
    val coords: String?,
)
