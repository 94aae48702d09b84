/*
 * Two emblem looks a plan entry can carry: gold tint or navy coin.
 */
package com.lanvotia.anyaudioguide.ui.subscription

internal enum class EmblemStyle { GOLD_TINT, NAVY_COIN }
