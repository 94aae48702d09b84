/*
 * Holds ready-made icon and label lambdas for a coordinate-picking dialog: back and clear actions,
 * map zoom and my-location controls, a use-location button label, and two icon-and-label pairs.
 * Each is stored once in a val inside an object, so every caller reuses the same lambda instance
 * instead of creating a new one on each recomposition. Labels and content descriptions are read
 * from string resources inside the lambdas, so they follow the current configuration each time
 * they compose.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Composable lambdas shared by StopCoordinatePickerDialog.kt.
 */
object `ComposableSingletons$StopCoordinatePickerDialogKt` {
    /**
     * The back and clear icons both use the gold brand tint, which sets them apart from the navy
     * map controls below.
     */
    internal val `lambda$-1641292318`: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = androidx.compose.ui.res.stringResource(R.string.pin_cd_back), tint = BrandColors.gold)
    }

    internal val `lambda$-1235278032`: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Delete, contentDescription = androidx.compose.ui.res.stringResource(R.string.pin_cd_clear), tint = BrandColors.gold)
    }

    /**
     * The zoom-in, zoom-out and my-location icons all use the navy tint, and their content
     * descriptions come from map_ strings rather than pin_ ones.
     */
    internal val `lambda$-15531631`: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Add, contentDescription = androidx.compose.ui.res.stringResource(R.string.map_cd_zoom_in), tint = BrandColors.navy)
    }

    internal val `lambda$-1564566328`: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Remove, contentDescription = androidx.compose.ui.res.stringResource(R.string.map_cd_zoom_out), tint = BrandColors.navy)
    }

    internal val `lambda$768641782`: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.MyLocation, contentDescription = androidx.compose.ui.res.stringResource(R.string.map_cd_my_location), tint = BrandColors.navy)
    }

    /**
     * Because of the RowScope receiver, this label fits only a slot typed RowScope.() -> Unit,
     * such as a Material3 Button's content.
     */
    internal val `lambda$1920856679`: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = @Composable {
        Text(text = androidx.compose.ui.res.stringResource(R.string.pin_use_location))
    }

    /**
     * With no tint given, the icon takes the surrounding content color, and its 18.dp size is
     * meant to sit beside the labelSmall text in the next lambda.
     */
    internal val `lambda$669297388`: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Explore, contentDescription = androidx.compose.ui.res.stringResource(R.string.pin_cd_tours), modifier = Modifier.size(18.dp))
    }

    internal val `lambda$549389449`: @Composable (() -> Unit) = @Composable {
        Text(text = androidx.compose.ui.res.stringResource(R.string.pin_nav_tours), style = MaterialTheme.typography.labelSmall)
    }

    /**
     * This follows the tours pair: an untinted 18.dp icon, then a labelSmall label.
     */
    internal val `lambda$1586997795`: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Filled.Person, contentDescription = androidx.compose.ui.res.stringResource(R.string.pin_cd_profile), modifier = Modifier.size(18.dp))
    }

    internal val `lambda$-1975381888`: @Composable (() -> Unit) = @Composable {
        Text(text = androidx.compose.ui.res.stringResource(R.string.pin_nav_profile), style = MaterialTheme.typography.labelSmall)
    }
}
