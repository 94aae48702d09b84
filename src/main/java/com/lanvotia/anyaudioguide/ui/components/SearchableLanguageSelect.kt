/*
 * A Compose dropdown that lets the user pick a guide language by typing in a text field. While the
 * menu is closed, the field shows the selected language's name. While it is open, the field shows
 * a search query that `filterGuideLanguages` uses to narrow `GuideLanguages.all`. The caller owns
 * the selection: it passes `selectedCode` in and receives picks through `onSelect`. Only the open
 * flag and the query are local state. `LanguageSelectAppearance` picks one of two colour and shape
 * sets for both the field and the menu.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * Shapes and colours shared by the menu, its rows and the dark field variant.
 */
private val MenuShape = RoundedCornerShape(6.dp)
private val ItemShape = RoundedCornerShape(4.dp)
private val DarkFieldShape = RoundedCornerShape(10.dp)
private val DarkMuted = Color(0xFF9AA8BC)
private val DarkFieldFill = Color(0x22FFFFFF)

/**
 * Maps each appearance to the palette used inside the open menu. Selected rows use the
 * full-strength colours, and unselected rows use alpha-reduced versions of them.
 */
@Composable
private fun languageMenuStyle(appearance: LanguageSelectAppearance) = when (appearance) {
    // A dark navy menu with gold accents. The selected row's text and code are full gold, while
    // other rows use faded cream text and dimmer gold codes.
    LanguageSelectAppearance.DarkLogin -> LanguageMenuStyle(
        container = BrandColors.navyDeep,
        border = BrandColors.gold.copy(alpha = 0.35f),
        itemText = BrandColors.cream.copy(alpha = 0.86f),
        itemTextSelected = BrandColors.gold,
        code = BrandColors.gold.copy(alpha = 0.72f),
        codeSelected = BrandColors.gold,
        emptyText = DarkMuted,
        selectedFill = BrandColors.cream.copy(alpha = 0.09f),
    )

    // A light ivory menu with navy text and deep gold codes. The selected row is highlighted with
    // a translucent gold fill.
    LanguageSelectAppearance.Brand -> LanguageMenuStyle(
        container = BrandColors.ivory,
        border = BrandColors.navy.copy(alpha = 0.18f),
        itemText = BrandColors.navy.copy(alpha = 0.88f),
        itemTextSelected = BrandColors.navy,
        code = BrandColors.goldDeep.copy(alpha = 0.85f),
        codeSelected = BrandColors.goldDeep,
        emptyText = BrandColors.navy.copy(alpha = 0.45f),
        selectedFill = BrandColors.gold.copy(alpha = 0.22f),
    )
}

/**
 * Searchable language picker — OutlinedTextField + Material3 [ExposedDropdownMenuBox].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchableLanguageSelect(
    selectedCode: String,
    enabled: Boolean,
    onSelect: (GuideLanguage) -> Unit,
    appearance: LanguageSelectAppearance,
    modifier: Modifier = Modifier,
    label: String? = null,
    testTag: String? = null,
) {
    // These survive recomposition but are not saved across configuration changes. The query is
    // cleared whenever the menu opens or an item is picked.
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // The lookup runs again only when the caller changes `selectedCode`.
    val selected = remember(selectedCode) { GuideLanguages.fromCode(selectedCode) }
    // Refiltered only when the query text changes, not on every recomposition.
    val options = remember(query) { filterGuideLanguages(query) }
    // Opening the menu swaps the field from the selected name to the query, so typing edits the
    // search text rather than the name. For example, with French selected, opening shows an empty
    // field and the hint placeholder, and typing "ger" shows "ger".
    val fieldValue = if (expanded) query else selected.displayName
    val searchHint = stringResource(R.string.auth_language_search_hint)
    // Both the box and the menu read this combined flag. If `enabled` turns false while `expanded`
    // is still true, the menu hides and the chevron points down.
    val menuOpen = expanded && enabled

    val menuStyle = languageMenuStyle(appearance)
    // The dark login variant uses its own colours and a 10 dp shape. The brand variant uses the
    // shared brand field colours on a cream container and `BrandCorner`.
    val fieldColors = if (appearance == LanguageSelectAppearance.DarkLogin) {
        darkLoginLanguageFieldColors()
    } else {
        brandTextFieldColors(lightContainer = BrandColors.cream)
    }
    val fieldShape = if (appearance == LanguageSelectAppearance.DarkLogin) {
        DarkFieldShape
    } else {
        BrandCorner
    }
    val placeholderColor = if (appearance == LanguageSelectAppearance.DarkLogin) {
        DarkMuted
    } else {
        BrandColors.navy.copy(alpha = 0.45f)
    }
    val chevronTint = if (appearance == LanguageSelectAppearance.DarkLogin) {
        BrandColors.gold
    } else {
        BrandColors.goldDeep
    }

    // Toggle requests are ignored while disabled. Each opening clears the query, so the full list
    // and the placeholder hint appear.
    ExposedDropdownMenuBox(
        expanded = menuOpen,
        onExpandedChange = { next ->
            if (enabled) {
                expanded = next
                if (next) query = ""
            }
        },
        modifier = modifier.fillMaxWidth(),
    ) {
        // This field is both the menu anchor and the search input.
        OutlinedTextField(
            value = fieldValue,
            onValueChange = { value ->
                if (enabled) {
                    // If the user edits while the menu is closed, the edit applies to the
                    // displayed name. Deleting the last letter of "French" therefore opens the
                    // menu with the query "Frenc", which still matches French.
                    if (!expanded) expanded = true
                    query = value
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            enabled = enabled,
            label = label?.let { { Text(it) } },
            placeholder = {
                Text(
                    text = searchHint,
                    color = placeholderColor,
                    fontSize = 15.sp,
                    fontFamily = jost,
                )
            },
            leadingIcon = {
                if (selected.flagCountry.isBlank()) {
                    // A language with a blank `flagCountry` gets a globe icon instead of a flag.
                    Icon(
                        painter = painterResource(R.drawable.ic_globe),
                        contentDescription = null,
                        tint = chevronTint,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .size(20.dp),
                    )
                } else {
                    // Otherwise the flag emoji is drawn as text at icon size.
                    Text(
                        text = selected.flagEmoji,
                        modifier = Modifier.padding(start = 4.dp),
                        fontSize = 20.sp,
                    )
                }
            },
            trailingIcon = {
                Icon(
                    imageVector = if (menuOpen) {
                        // The chevron follows `menuOpen`, so it never points up while the field is
                        // disabled.
                        Icons.Outlined.KeyboardArrowUp
                    } else {
                        Icons.Outlined.KeyboardArrowDown
                    },
                    contentDescription = null,
                    tint = chevronTint,
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            shape = fieldShape,
            colors = fieldColors,
        )

        // The menu is capped at 280 dp tall. Only the brand variant casts a shadow, and the dark
        // variant relies on its gold border.
        ExposedDropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 280.dp),
            containerColor = menuStyle.container,
            tonalElevation = 0.dp,
            shadowElevation = if (appearance == LanguageSelectAppearance.Brand) 8.dp else 0.dp,
            shape = MenuShape,
            border = BorderStroke(1.dp, menuStyle.border),
        ) {
            // Top spacer. It is matched by the one after the list, so the first and last rows do
            // not touch the menu's rounded edges.
            Box(Modifier.height(6.dp))
            // When the query matches nothing, a single message replaces the list.
            if (options.isEmpty()) {
                Text(
                    text = stringResource(R.string.auth_language_no_match),
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                    color = menuStyle.emptyText,
                    fontSize = 14.sp,
                    fontFamily = jost,
                )
            } else {
                // A row counts as selected when its code matches `selectedCode` ignoring case, so
                // "EN" and "en" both highlight English. Rows appear in the same order as
                // `GuideLanguages.all`.
                options.forEach { language ->
                    val isSelected = language.code.equals(selectedCode, ignoreCase = true)
                    // On click, the pick goes to `onSelect` first, then the menu closes and the
                    // query clears. The field then shows whatever language the caller passes back
                    // as `selectedCode`.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = language.displayName,
                                color = if (isSelected) menuStyle.itemTextSelected else menuStyle.itemText,
                                fontSize = 14.5.sp,
                                fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Light,
                                fontFamily = jost,
                            )
                        },
                        leadingIcon = {
                            if (language.flagCountry.isBlank()) {
                                // Blank-flag languages get a globe tinted like the code text.
                                Icon(
                                    painter = painterResource(R.drawable.ic_globe),
                                    contentDescription = null,
                                    tint = if (isSelected) menuStyle.codeSelected else menuStyle.code,
                                    modifier = Modifier.size(18.dp),
                                )
                            } else {
                                // The row flag is 18 sp, slightly smaller than the 20 sp flag in
                                // the field.
                                Text(text = language.flagEmoji, fontSize = 18.sp)
                            }
                        },
                        trailingIcon = {
                            Text(
                                text = language.code.uppercase(),
                                color = if (isSelected) menuStyle.codeSelected else menuStyle.code,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = jost,
                                letterSpacing = 0.1.sp,
                            )
                        },
                        onClick = {
                            onSelect(language)
                            expanded = false
                            query = ""
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp)
                            .clip(ItemShape)
                            .background(
                                if (isSelected) menuStyle.selectedFill else Color.Transparent,
                            ),
                        colors = MenuDefaults.itemColors(
                            textColor = menuStyle.itemText,
                            leadingIconColor = Color.Unspecified,
                            trailingIconColor = menuStyle.code,
                        ),
                    )
                }
            }
            // Bottom spacer matching the top one.
            Box(Modifier.height(6.dp))
        }
    }
}

/**
 * Surrounding whitespace is trimmed first, so a blank query returns the whole list. Otherwise the
 * function keeps languages whose display name or code contains the text, ignoring case. For
 * example, " DE " becomes "de" and keeps every language coded "de" or with "de" anywhere in its
 * name.
 */
private fun filterGuideLanguages(query: String): List<GuideLanguage> {
    val q = query.trim()
    if (q.isEmpty()) return GuideLanguages.all
    return GuideLanguages.all.filter { language ->
        language.displayName.contains(q, ignoreCase = true) ||
            language.code.contains(q, ignoreCase = true)
    }
}

/**
 * Field colours for the dark login screen: white text, gold border and cursor, and a translucent
 * white fill. The error state keeps the same fill and gold icons but switches the border to
 * `errorSoft`. The disabled state fades both text and fill to 40% alpha.
 */
@Composable
private fun darkLoginLanguageFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = Color.White.copy(alpha = 0.4f),
    errorTextColor = Color.White,
    errorCursorColor = BrandColors.gold,
    errorLeadingIconColor = BrandColors.gold,
    errorTrailingIconColor = BrandColors.gold,
    errorPlaceholderColor = DarkMuted,
    errorContainerColor = DarkFieldFill,
    focusedBorderColor = BrandColors.gold,
    unfocusedBorderColor = BrandColors.gold.copy(alpha = 0.75f),
    disabledBorderColor = BrandColors.gold.copy(alpha = 0.35f),
    errorBorderColor = BrandColors.errorSoft,
    cursorColor = BrandColors.gold,
    focusedContainerColor = DarkFieldFill,
    unfocusedContainerColor = DarkFieldFill,
    disabledContainerColor = DarkFieldFill.copy(alpha = 0.4f),
    focusedLabelColor = BrandColors.gold,
    unfocusedLabelColor = DarkMuted,
)
