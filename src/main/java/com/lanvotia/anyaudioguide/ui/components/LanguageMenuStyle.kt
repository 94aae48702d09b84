/*
 * Groups the colours a language menu draws with, giving item and code text separate normal and
 * selected colours.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.ui.graphics.Color

internal data class LanguageMenuStyle(
    val container: Color,
    val border: Color,
    val itemText: Color,
    val itemTextSelected: Color,
    val code: Color,
    val codeSelected: Color,
    val emptyText: Color,
    val selectedFill: Color,
)
