package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/** One tappable line of a picker list, with an optional muted second line. */
@Composable
internal fun AaListItem(title: String, onClick: () -> Unit, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 10.dp)) {
        Text(title, color = BrandColors.ink, fontFamily = jost, fontSize = 15.sp)
        subtitle?.let { Text(it, color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp) }
    }
}
