/*
 * Holds the fixed catalogue of storytelling modes and turns free-form suggestions into at most
 * seven quick-reply chips. Each suggestion is matched against the catalogue by normalized id, then
 * by exact label, then by label substring. A suggestion that matches nothing becomes a new mode
 * built from its text. The list is then filled up from a default set, skipping modes it already
 * holds.
 */
package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.R

object StorytellingModes {
    /**
     * Upper bound on the chips resolveQuickReplies returns, applied both while matching
     * suggestions and while padding with defaults.
     */
    const val MAX_QUICK_REPLIES = 7

    /**
     * Padding order when suggestions give fewer than MAX_QUICK_REPLIES modes; every id here exists
     * in ALL, and there are exactly seven, so padding alone can fill the list.
     */
    val DEFAULT_QUICK_REPLY_IDS: List<String> = listOf(
        "suggest_stops",
        "historic_person",
        "legend",
        "tour_start",
        "architecture",
        "everyday_life",
        "sensory",
    )

    /**
     * Each entry sets promptRes, so localizedPrompt never falls back to the label-based template
     * for these modes.
     */
    val ALL: List<StorytellingMode> = listOf(
        StorytellingMode(
            id = "suggest_stops",
            label = "Suggest additional stops",
            prompt = "Suggest a few additional stops or side trips that would fit this tour well. " +
                "For each, briefly say why it fits our interests and itinerary, then ask which ones I should add to the plan. " +
                "If the plan still feels thin, help me pad it out and suggest a sensible visit order.",
            labelRes = R.string.story_suggest_stops,
            promptRes = R.string.story_prompt_suggest_stops,
        ),
        StorytellingMode(
            id = "historic_person",
            label = "Historic figure",
            prompt = "Tell me about a historic person connected to this place and what their life was like here.",
            labelRes = R.string.story_historic_person,
            promptRes = R.string.story_prompt_historic_person,
        ),
        StorytellingMode(
            id = "legend",
            label = "Legend / fun facts",
            prompt = "Share fun facts or a legend connected to this place. Keep it vivid but mark what is folklore vs evidence.",
            labelRes = R.string.story_legend,
            promptRes = R.string.story_prompt_legend,
        ),
        StorytellingMode(
            id = "tour_start",
            label = "Tour background",
            prompt = "Give me historic background and context to set up this tour stop before we go deeper.",
            labelRes = R.string.story_tour_start,
            promptRes = R.string.story_prompt_tour_start,
        ),
        StorytellingMode(
            id = "tour_end",
            label = "Wrap-up",
            prompt = "Summarize the highlights of what we have seen on this tour so far and what still matters most.",
            labelRes = R.string.story_tour_end,
            promptRes = R.string.story_prompt_tour_end,
        ),
        StorytellingMode(
            id = "architecture",
            label = "Architecture",
            prompt = "Explain how this was built: materials, techniques, and craftsmanship I can still see.",
            labelRes = R.string.story_architecture,
            promptRes = R.string.story_prompt_architecture,
        ),
        StorytellingMode(
            id = "everyday_life",
            label = "Everyday life",
            prompt = "Describe everyday life here then versus now: food, work, streets, and social class.",
            labelRes = R.string.story_everyday_life,
            promptRes = R.string.story_prompt_everyday_life,
        ),
        StorytellingMode(
            id = "power_politics",
            label = "Power & politics",
            prompt = "Tell me about the rulers, wars, or politics behind who commissioned or controlled this place.",
            labelRes = R.string.story_power_politics,
            promptRes = R.string.story_prompt_power_politics,
        ),
        StorytellingMode(
            id = "art_symbolism",
            label = "Art & symbols",
            prompt = "Explain the art and symbolism here: what the motifs mean and what to look for.",
            labelRes = R.string.story_art_symbolism,
            promptRes = R.string.story_prompt_art_symbolism,
        ),
        StorytellingMode(
            id = "myth_vs_evidence",
            label = "Myth vs evidence",
            prompt = "Compare what locals say or legends claim about this place with what historians can actually evidence.",
            labelRes = R.string.story_myth_vs_evidence,
            promptRes = R.string.story_prompt_myth_vs_evidence,
        ),
        StorytellingMode(
            id = "family",
            label = "Family-friendly",
            prompt = "Give a shorter, vivid, family-friendly version of the story of this place: less dense, still accurate.",
            labelRes = R.string.story_family,
            promptRes = R.string.story_prompt_family,
        ),
        StorytellingMode(
            id = "sensory",
            label = "Sensory walk",
            prompt = "Guide me with a sensory walk right now: what to look, listen, and notice in this moment.",
            labelRes = R.string.story_sensory,
            promptRes = R.string.story_prompt_sensory,
        ),
        StorytellingMode(
            id = "compare",
            label = "Compare stops",
            prompt = "Compare this place with another stop we already visited on this trip and connect the stories.",
            labelRes = R.string.story_compare,
            promptRes = R.string.story_prompt_compare,
        ),
        StorytellingMode(
            id = "object_deep_dive",
            label = "One object",
            prompt = "Pick one object, facade detail, or artifact in front of me and do a deep dive on it.",
            labelRes = R.string.story_object_deep_dive,
            promptRes = R.string.story_prompt_object_deep_dive,
        ),
        StorytellingMode(
            id = "controversy",
            label = "Change & debate",
            prompt = "Talk about restorations, losses, controversies, or debates around this place.",
            labelRes = R.string.story_controversy,
            promptRes = R.string.story_prompt_controversy,
        ),
    )

    /**
     * Lookup for normalized suggestion keys and default ids; ids in ALL are unique, so no entry is
     * overwritten.
     */
    private val byId = ALL.associateBy { it.id }

    /**
     * Suggestions keep their order ahead of padding. For example, ["Everyday Life", "Art",
     * "Legend"] gives everyday_life, a new mode "ai_1_art" (since "Art" is under four characters
     * and matches no id or full label), and legend. Padding then adds suggest_stops,
     * historic_person, tour_start and architecture, and stops at seven.
     */
    fun resolveQuickReplies(suggestedIds: List<String>): List<StorytellingMode> {
        // The linked set keeps insertion order and drops a mode that several suggestions resolve
        // to, so duplicates don't use up slots.
        val resolved = linkedSetOf<StorytellingMode>()
        for ((index, raw) in suggestedIds.withIndex()) {
            val label = raw.trim()
            // Blank or whitespace-only suggestions are skipped, but their index still counts
            // toward generated ids.
            if (label.isEmpty()) continue
            // Maps label-like text onto id form, e.g. "Myth-vs Evidence" becomes
            // "myth_vs_evidence".
            val key = label.lowercase().replace(' ', '_').replace('-', '_')
            // The substring step needs at least four characters so that very short text doesn't
            // grab an unrelated label. The first matching entry in ALL wins. The fallback mode has
            // no resources, so its localizedPrompt is built from the label, and the index in its
            // id keeps it distinct from other fallbacks.
            val mode = byId[key]
                ?: ALL.firstOrNull { it.label.equals(label, ignoreCase = true) }
                ?: ALL.firstOrNull { label.length >= 4 && it.label.contains(label, ignoreCase = true) }
                ?: StorytellingMode(
                    id = "ai_${index}_${key.take(24)}",
                    label = label,
                    prompt = "Tell me about: $label",
                )
            resolved.add(mode)
            // Size only grows when a new mode is added, so repeated matches can't end the loop
            // early.
            if (resolved.size >= MAX_QUICK_REPLIES) break
        }
        for (id in DEFAULT_QUICK_REPLY_IDS) {
            if (resolved.size >= MAX_QUICK_REPLIES) break
            // Adding a mode already chosen from suggestions leaves the set unchanged, and the loop
            // moves on to the next default.
            byId[id]?.let(resolved::add)
        }
        // Copies the set into a list in insertion order; the size checks above already keep it
        // within the limit.
        return resolved.take(MAX_QUICK_REPLIES)
    }
}
