/*
 * Holds fixed composable content for the authentication screens as shared values, so the same icon
 * or label block is reused rather than rebuilt at each call site. The plain () -> Unit entries
 * each draw one gold, 20 dp outlined icon. The RowScope entries must be invoked with a row
 * receiver and render gold text from string resources.
 */
package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

object ComposableSingletonsAuthScreen {
    /**
     * The content description is null, so accessibility services treat the icon as decorative and
     * rely on the neighbouring field label.
     */
    internal val `lambda$636153040`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Person, null, modifier = Modifier.size(20.dp), tint = BrandColors.gold, )
    }
    /**
     * The content matches the other email icon entry, but each one is a separate value.
     */
    internal val `lambda$-1160974197`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Email, null, modifier = Modifier.size(20.dp), tint = BrandColors.gold, )
    }
    internal val `lambda$-1452620428`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(20.dp), tint = BrandColors.gold, )
    }
    /**
     * The layout is an icon, then an 8 dp gap, then the label. The spacer sets the horizontal
     * distance because the row places its children side by side.
     */
    internal val `lambda$-951764353`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Fingerprint, null, modifier = Modifier.size(20.dp), tint = BrandColors.gold, )
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.login_biometric_unlock_cd), fontWeight = FontWeight.Medium, fontSize = 16.sp, fontFamily = jost, )
    }
    /**
     * At 13 sp, this is smaller than the 16 sp biometric label, which keeps the forgot-password
     * link visually secondary.
     */
    internal val `lambda$-22675085`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.login_forgot_password), fontWeight = FontWeight.Medium, fontSize = 13.sp, fontFamily = jost, color = BrandColors.gold, )
    }
    internal val `lambda$1232460176`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Email, null, modifier = Modifier.size(20.dp), tint = BrandColors.gold, )
    }
    internal val `lambda$-2011907144`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.auth_forgot_back), fontFamily = jost, color = BrandColors.gold, )
    }
    /**
     * This shares its string with the entry below, but sets the jost font family explicitly.
     */
    internal val `lambda$5003458`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.auth_verify_back), fontFamily = jost, color = BrandColors.gold, )
    }
    /**
     * No fontFamily is given here, so the text falls back to the font from the ambient text style
     * instead of jost.
     */
    internal val `lambda$-1005343000`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.auth_verify_back), color = BrandColors.gold, )
    }
}
