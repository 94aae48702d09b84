/*
 * Turns each emitted list of guides into quick-reply suggestion IDs by decoding the follow-up
 * prompts JSON of the newest guide, ranked by createdAt, and writes the result to the view model.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal class GuideSuggestionsCollector(
    private val viewModel: GuideViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<List<GuideEntity>> {
    override suspend fun emit(value: List<GuideEntity>) {
        // An empty guide list gives null here, so the suggestions become an empty list.
        val latest = value.maxByOrNull { it.createdAt }
        // Blank JSON, or JSON that does not decode as a list of strings, also gives an empty list
        // instead of throwing.
        viewModel._suggestedQuickReplyIds.value =
            latest
                ?.followUpPromptsJson
                ?.takeIf { it.isNotBlank() }
                ?.let { json ->
                    runCatching { Json.decodeFromString(ListSerializer(String.serializer()), json) }
                        .getOrElse { emptyList() }
                }
                ?: emptyList()
    }
}
