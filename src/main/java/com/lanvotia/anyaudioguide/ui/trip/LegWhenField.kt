/*
 * Two values, FROM and TO, pick one end of a leg's when-field.
 */
package com.lanvotia.anyaudioguide.ui.trip

enum class LegWhenField {
    FROM,
    TO,
}
