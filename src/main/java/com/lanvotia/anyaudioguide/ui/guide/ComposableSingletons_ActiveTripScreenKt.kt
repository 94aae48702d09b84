/*
 * Holds fixed composable lambdas for icons and labels as properties of one object, so each lambda
 * is built once and every read returns the same instance. Because that instance never changes, a
 * composable that takes one as a parameter sees an equal argument on each recomposition. Strings
 * are looked up with stringResource inside each lambda body, so the text follows the current
 * configuration whenever the lambda runs. Gold tint marks the two icons that carry their own
 * content description, and the navy entries share one icon size and one font size.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

// Shared composable lambdas used by the active trip screen's app bar, menus and buttons.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
object ComposableSingletonsActiveTripScreen {
    /**
     * Gold tint and a resource-backed description, but no size modifier, so unlike the 18 dp navy
     * icons below it takes the Icon default size.
     */
    internal val `lambda$-1903309956`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.guide_cd_dashboard),
            tint = BrandColors.gold,
        )
    }

    /**
     * Arguments are positional here: the second one is the content description, so screen readers
     * announce the settings string for this overflow icon.
     */
    internal val `lambda$999984117`: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            stringResource(R.string.guide_cd_settings),
            tint = BrandColors.gold,
        )
    }

    /**
     * Every navy label uses 14.5 sp, so changing one alone would make matching entries render at
     * different sizes.
     */
    internal val `lambda$-1777094932`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.tips_open),
            color = BrandColors.navy,
            fontSize = 14.5.sp,
        )
    }

    /**
     * A null description leaves this 18 dp icon unlabelled for accessibility, so any spoken text
     * has to come from a separate label such as the tips text above.
     */
    internal val `lambda$-2073154999`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.HelpOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BrandColors.navy,
        )
    }

    internal val `lambda$421994609`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.guide_broadcast_off),
            color = BrandColors.navy,
            fontSize = 14.5.sp,
        )
    }

    internal val `lambda$1475922830`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Sensors,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BrandColors.navy,
        )
    }

    internal val `lambda$-1887307174`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.guide_cd_edit_tour),
            color = BrandColors.navy,
            fontSize = 14.5.sp,
        )
    }

    internal val `lambda$1620398647`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BrandColors.navy,
        )
    }

    internal val `lambda$-2088446443`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.guide_cd_guide_style),
            color = BrandColors.navy,
            fontSize = 14.5.sp,
        )
    }

    internal val `lambda$1160638002`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BrandColors.navy,
        )
    }

    internal val `lambda$252616820`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_tour_title),
            color = BrandColors.navy,
            fontSize = 14.5.sp,
        )
    }

    internal val `lambda$-793266031`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Flag,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BrandColors.navy,
        )
    }

    /**
     * This audio speed label is the only text entry with no icon lambda next to it in this object.
     */
    internal val `lambda$-1701287213`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_audio_speed),
            color = BrandColors.navy,
            fontSize = 14.5.sp,
        )
    }

    internal val `lambda$639776050`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.guide_cd_settings),
            color = BrandColors.navy,
            fontSize = 14.5.sp,
        )
    }

    internal val `lambda$-406106801`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BrandColors.navy,
        )
    }

    /**
     * At 16 dp and white at 72 percent alpha, it is smaller and lighter than the menu icons, and
     * it keeps its own description because no text lambda here names it.
     */
    internal val `lambda$589912779`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.guide_cd_hide_stops),
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.72f),
        )
    }

    /**
     * Emits no UI when invoked, so passing it fills a composable slot while leaving it visually
     * empty.
     */
    internal val `lambda$439823133`: @Composable () -> Unit = {}

    /**
     * The RowScope receiver lets this run as content for a Row-based slot, and with no explicit
     * font size the text takes the surrounding text style.
     */
    internal val `lambda$1303457887`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.guide_clear),
            color = BrandColors.navy,
        )
    }
}
