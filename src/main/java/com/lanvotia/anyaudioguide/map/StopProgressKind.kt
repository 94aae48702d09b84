/*
 * Four stop states whose ordinals run from Past to Later.
 */
package com.lanvotia.anyaudioguide.map

enum class StopProgressKind {
    Past,
    Current,
    Next,
    Later,
}
