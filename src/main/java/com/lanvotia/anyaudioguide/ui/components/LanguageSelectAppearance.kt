/*
 * Names the two visual variants a language selector can take.
 */
package com.lanvotia.anyaudioguide.ui.components

enum class LanguageSelectAppearance {
    DarkLogin,

    Brand,
}
