/*
 * States of language-pack work: idle, two pack stages, ready, failed.
 */
package com.lanvotia.anyaudioguide.i18n

enum class LanguagePackPhase {
    Idle,
    Pack1,
    Pack2,
    Ready,
    Failed,
}
