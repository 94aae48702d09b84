/*
 * Links assistant chat turns to stored guides and decides what text each turn shows. resolveGuide
 * tries several lookups in a fixed order, and the first match wins. bindAssistant then takes a
 * short display text and an optional longer expandable text from the guide. When there is no guide
 * response, it falls back to deriveSummary for long turn text.
 */
package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity

object ChatGuideBinding {

    data class BoundAssistant(
        val displayText: String,
        val fullGuideText: String?,
    )

    fun resolveGuide(
        turn: ConversationTurnEntity,
        guidesByAudio: Map<String, GuideEntity>,
        guidesBySummary: Map<String, GuideEntity>,
        guidesByResponseText: Map<String, GuideEntity>,
        guidesByUserTurnId: Map<Long, GuideEntity>,
        previousUserTurnId: Long?,
        guidesByServerMessageId: Map<Long, GuideEntity> = emptyMap(),
    ): GuideEntity? {
        /**
         * Only assistant turns get a guide; lookups run by server message id, audio path, summary
         * text, response text, then the preceding user turn.
         */
        if (turn.role != "assistant") return null
        turn.serverMessageId
            ?.let { guidesByServerMessageId[it] }
            ?.let { return it }
        turn.audioPath?.let { guidesByAudio[it] }?.let { return it }
        guidesBySummary[turn.text]?.let { return it }
        guidesByResponseText[turn.text]?.let { return it }
        guidesByUserTurnId[previousUserTurnId]?.let { return it }
        return null
    }

    fun bindAssistant(turn: ConversationTurnEntity, guide: GuideEntity?): BoundAssistant {
        val response = guide?.responseText?.trim()?.takeIf { it.isNotEmpty() }
        val summary = guide?.requestSummary?.trim().orEmpty()
        val rawText = turn.text
        if (response != null) {
            // An abbreviated turn keeps its own text; otherwise a summary that differs from the
            // response is shown, and failing that the raw turn text.
            val display = when {
                turn.isAbbreviated && rawText.isNotBlank() -> rawText
                summary.isNotBlank() && response != summary -> summary
                else -> rawText
            }
            val full =
                response
            // The expandable text is dropped when it would only repeat the displayed text.
            val expandable = full.takeIf { it != display.trim() }
            return BoundAssistant(display, expandable)
        }
        deriveSummary(rawText)?.let { derived ->
            return BoundAssistant(derived, rawText.trim())
        }
        return BoundAssistant(rawText, null)
    }

    internal fun deriveSummary(text: String): String? {
        val trimmed = text.trim()
        // Example: a 300-character text whose first sentence has 60 characters yields that
        // sentence. Text under 160 characters, or a summary within 20 characters of the full
        // length, yields null.
        if (trimmed.length < 160) return null
        val firstLine = trimmed.lineSequence().firstOrNull { it.isNotBlank() } ?: return null
        val firstSentence = firstLine.split(Regex("(?<=[.!?])\\s+")).firstOrNull()?.trim().orEmpty()
        val base = firstSentence.ifBlank { firstLine.trim() }
        var summary = base.take(200).trim()
        if (summary.length < base.length) {
            // Cutting at 200 characters strips dangling punctuation and spaces before the ellipsis
            // is added.
            summary = summary.trimEnd(',', ';', ':', '-', ' ') + "…"
        }
        if (summary.length >= trimmed.length - 20) return null
        return summary
    }
}
