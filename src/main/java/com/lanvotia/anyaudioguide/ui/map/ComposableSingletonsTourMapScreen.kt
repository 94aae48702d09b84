/*
 * Holds nine fixed composable lambdas, each drawing one icon or one text label for the tour map
 * screen, using brand colours and string or drawable resources. Each is a @JvmField val, so it is
 * built once when the object loads and the same instance is reused on every use. None takes
 * parameters or reads state, so callers only place them in slots, in any order.
 */
package com.lanvotia.anyaudioguide.ui.map

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

internal object ComposableSingletonsTourMapScreen {

	/**
	 * Uses the same tips_open string as lambda1703413100, so this icon's accessibility label
	 * matches that text label.
	 */
	@JvmField
	val lambda935799581: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.MoreVert,
			contentDescription = stringResource(R.string.tips_open),
			tint = BrandColors.gold,
		)
	}

	/**
	 * 14.5 sp is a fixed size that ignores the theme's typography, but it still scales with the
	 * user's font-size setting.
	 */
	@JvmField
	val lambda1703413100: @Composable () -> Unit = {
		Text(
			text = stringResource(R.string.tips_open),
			color = BrandColors.navy,
			fontSize = 14.5.sp,
		)
	}

	@JvmField
	val lambda670575282: @Composable () -> Unit = {
		Icon(
			painter = painterResource(R.drawable.ic_cog),
			contentDescription = stringResource(R.string.map_cd_settings),
			tint = BrandColors.gold,
		)
	}

	/**
	 * A null contentDescription makes this 18 dp icon decorative, so accessibility services skip
	 * it; the same holds for lambda1774485647 and lambda1509358378.
	 */
	@JvmField
	val lambda1079444831: @Composable () -> Unit = {
		Icon(
			painter = painterResource(R.drawable.ic_download),
			contentDescription = null,
			modifier = Modifier.size(18.dp),
			tint = BrandColors.goldDeep,
		)
	}

	@JvmField
	val lambda91432553: @Composable () -> Unit = {
		Icon(
			painter = painterResource(R.drawable.ic_share),
			contentDescription = stringResource(R.string.map_cd_share),
			tint = BrandColors.gold,
		)
	}

	@JvmField
	val lambda1774485647: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Outlined.HelpOutline,
			contentDescription = null,
			modifier = Modifier.size(18.dp),
			tint = BrandColors.navy,
		)
	}

	/**
	 * Takes the theme's bodyMedium style rather than a fixed size, and adds 16 dp of padding on
	 * every side.
	 */
	@JvmField
	val lambda1283865404: @Composable () -> Unit = {
		Text(
			text = stringResource(R.string.map_maps_api_key_missing),
			modifier = Modifier.padding(16.dp),
			color = BrandColors.navy,
			style = MaterialTheme.typography.bodyMedium,
		)
	}

	@JvmField
	val lambda1483820836: @Composable () -> Unit = {
		Icon(
			painter = painterResource(R.drawable.ic_back),
			contentDescription = stringResource(R.string.map_cd_back),
			tint = BrandColors.gold,
		)
	}

	@JvmField
	val lambda1509358378: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Share,
			contentDescription = null,
			modifier = Modifier.size(18.dp),
			tint = BrandColors.goldDeep,
		)
	}
}
