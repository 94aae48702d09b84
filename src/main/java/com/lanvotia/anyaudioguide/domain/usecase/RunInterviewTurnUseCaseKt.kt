/*
 * True when the trimmed text, minus two marker characters, equals one fixed literal.
 */
@file:JvmName("RunInterviewTurnUseCaseKt")

package com.lanvotia.anyaudioguide.domain.usecase

fun isThumbsUpOnly(s: String): Boolean {
    val stripped = s.trim().replace("\uFE0F", "").replace("\uFE0E", "")
    return stripped == "\uD83D\uDC4D"
}
