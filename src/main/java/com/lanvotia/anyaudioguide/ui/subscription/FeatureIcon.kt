package com.lanvotia.anyaudioguide.ui.subscription

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon of a plan feature: either a drawable resource id or an [ImageVector].
 */
internal sealed interface FeatureIcon {
    /**
     * Used through the FeatureIcon type, these inline wrappers are boxed, so no allocation is
     * saved there.
     */
    @JvmInline
    value class Res(@DrawableRes val id: Int) : FeatureIcon

    @JvmInline
    value class Vector(val image: ImageVector) : FeatureIcon
}
