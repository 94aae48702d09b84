/*
 * Shows a stateless city search sheet. The caller owns the query text, the suggestion list and the
 * searching flag, and gets each edit through onQueryChange, a chosen suggestion through onSelect,
 * and cancellation through onDismiss. Nothing here searches or filters, so the caller must refresh
 * results as the query changes.
 */
package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AaInputRow
import com.lanvotia.anyaudioguide.ui.components.AaSheet
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

@Composable
fun CityPickerDialog(
    query: String,
    results: List<CitySuggestion>,
    searching: Boolean,
    onQueryChange: (String) -> Unit,
    onSelect: (CitySuggestion) -> Unit,
    onDismiss: () -> Unit,
) {
    AaSheet(
        title = stringResource(R.string.profile_city_picker_title),
        onDismiss = onDismiss,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The field shows only the caller's query, so typing appears only once
                // onQueryChange feeds the new text back in.
                AaInputRow(
                    value = query,
                    onValueChange = onQueryChange,
                    placeholder = stringResource(R.string.profile_city_search_hint),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The spinner appears above the current results rather than replacing them, so
                // earlier suggestions stay visible while searching.
                if (searching) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(8.dp),
                        strokeWidth = 2.dp,
                        color = BrandColors.goldDeep,
                    )
                }
                // Capped at 280 dp so a long list scrolls inside the sheet instead of stretching
                // it.
                LazyColumn(modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp)) {
                    // Keys come from placeId, so two suggestions sharing a placeId make LazyColumn
                    // throw; a tap calls only onSelect and does not close the sheet itself.
                    items(results, key = { it.placeId }) { suggestion ->
                        AaListItem(
                            title = suggestion.label,
                            onClick = { onSelect(suggestion) },
                        )
                    }
                }
            }
        },
        actions = {
            AaDialogSecondary(stringResource(R.string.profile_cancel), onDismiss)
        },
    )
}
