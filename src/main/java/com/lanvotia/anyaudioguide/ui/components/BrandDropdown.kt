/*
 * Styles Material 3 exposed dropdown menus with the shared BrandMenuStyle values. The menu gives
 * an ExposedDropdownMenuBox the brand shape, ivory container and border. The item-colors helper
 * returns colors whose text color matches BrandMenuStyle.itemText.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Brand-styled exposed dropdown menu: ivory panel, hairline border, height capped at 280dp. */
@Composable
fun ExposedDropdownMenuBoxScope.BrandExposedDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is kept and the 280dp height cap is appended after it. Depth comes
    // only from the 8dp shadow, because tonal elevation is set to zero.
    ExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.heightIn(max = 280.dp),
        shape = BrandMenuStyle.shape,
        containerColor = BrandMenuStyle.container,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, BrandMenuStyle.border),
        content = content,
    )
}

/**
 * Only the text color is overridden, so icon colors and disabled-state colors keep their
 * MenuDefaults values.
 */
@Composable
fun brandMenuItemColors(): MenuItemColors =
    MenuDefaults.itemColors(
        textColor = BrandMenuStyle.itemText,
    )
