package com.lanvotia.anyaudioguide.domain.validation

object TranscriptionValidator {

    // Transcripts that consist only of one of these phrases (optionally followed
    // by a period) are treated as hallucinations. Compared against lowercased text.
    private val HALLUCINATION_PHRASES = listOf(
        "thank you",
        "thanks for watching",
        "subscribe",
        "like and subscribe",
        "please subscribe",
        "copyright",
        "all rights reserved",
        "music",
        "applause",
        "silence",
        "typing",
        "thud",
        "you",
        "bye",
        "goodbye",
        "tour planning travel itinerary destination interests stops",
        "tour planning travel itinerary destination interest stops",
        "travel guide question",
    )

    // Matches text made up only of bracketed/parenthetical non-speech annotations
    // (e.g. "(background noise)", "[unintelligible]"), optionally ending in an
    // unclosed one. Such text is treated the same as blank audio.
    private val SHERPA_NOISE_ONLY = Regex(
        "^(?:[\\(\\[][a-z ]+[\\)\\]]\\s*)+(?:[\\(\\[][a-z ]*)?\$",
        RegexOption.IGNORE_CASE,
    )

    /** Returns the trimmed text, or "" if it is empty or consists only of non-speech annotations. */
    fun stripNonSpeechAnnotations(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ""
        // At least one closed annotation is required, so a lone unclosed "(noise" is returned
        // unchanged rather than blanked.
        if (SHERPA_NOISE_ONLY.matches(trimmed)) return ""
        return trimmed
    }

    /** Same as [isShortUtterance]. */
    fun isShortAnswer(text: String): Boolean = isShortUtterance(text)

    // Short replies that are accepted as valid speech even though they are only
    // one or two words long.
    private val SHORT_UTTERANCES = setOf(
        // English
        "yes", "yeah", "yep", "yup", "ya", "yea",
        "no", "nope", "nah",
        "ok", "okay", "k",
        "sure", "right", "correct",
        "really", "really?", "why", "why?", "how old", "how old?",
        "what", "what?", "where", "where?", "when", "when?", "who", "who?", "how", "how?",
        "huh", "hmm", "hm", "um", "uh", "uhm", "uhh", "umm", "erm", "er", "ah", "eh", "mm", "mhm", "mm-hmm", "mmhmm",
        // Dutch
        "ja", "nee", "jawel", "waarom", "waarom?", "echt", "echt?",
        // Spanish
        "si", "sí", "no", "porque", "por qué", "por que", "de verdad", "en serio",
        // French
        "oui", "non", "pourquoi", "pourquoi?", "vrai", "vraiment", "vraiment?",
        // German
        "nein", "warum", "warum?", "echt", "echt?", "wirklich", "wirklich?",
        // Italian
        "sì", "perché", "perche", "davvero", "davvero?", "vero", "vero?",
    )

    fun isShortUtterance(text: String): Boolean {
        val normalized = text.trim().lowercase()
            .replace(Regex("[¿¡]"), "")        // strip Spanish inverted punctuation
            .trimEnd('.', '!', '?', '…')
            .replace(Regex("\\s+"), " ")
            .trim()
        // For example "¿Por qué?" normalizes to "por qué", and "Mm-hmm!!" to "mm-hmm".
        if (normalized in SHORT_UTTERANCES) return true
        
        return false
    }

    fun isGarbled(text: String, fromSpeech: Boolean = true): Boolean {
        val trimmed = if (fromSpeech) {
            stripNonSpeechAnnotations(text)
        } else {
            // Typed text keeps bracketed annotations, so "(noise)" falls through to the character
            // checks below.
            text.trim().replace(Regex("\\s+"), " ")
        }
        if (trimmed.isBlank()) return true

        // Whitelisted replies and numbers are accepted before the length check, which would
        // otherwise reject "ja" or "23".
        if (isShortUtterance(trimmed)) return false
        
        // Short numeric answers like "23", "50km" are valid even though they carry few letters.
        if (isNumericUtterance(trimmed)) return false
        
        // Anything shorter than 3 characters is noise.
        if (trimmed.length < 3) return true

        val normalized = trimmed.lowercase()
        // Only an exact phrase or phrase plus one period matches; "thank you!" does not.
        if (HALLUCINATION_PHRASES.any { normalized == it || normalized == "$it." }) return true

        // Reject if less than half of the characters are letters or digits.
        val usefulChars = trimmed.count { it.isLetter() } + trimmed.count { it.isDigit() }
        // For example "?!..ok" has 2 useful characters out of 6, a ratio of 0.33, so it is
        // rejected.
        if (usefulChars.toDouble() / trimmed.length < 0.5) return true

        val words = trimmed.split(Regex("\\s+")).filter { it.isNotBlank() }
        // A single word of at most two characters is rejected unless it contains a digit.
        if (words.size == 1 && words[0].length <= 2) {
            if (words[0].none { it.isDigit() }) return true
        }
        
        // Repeated-word hallucination ("the the the").
        if (words.distinct().size == 1 && words.size >= 3) return true
        
        // Character-repetition hallucination: one character occurs at least three times and makes
        // up at least 60% of the text.
        val repeatedChar = trimmed.groupingBy { it }.eachCount().maxByOrNull { it.value }
        // Spaces count as characters, so "aaa ab" gives 'a' 4 of 6 (0.67) and is rejected.
        return repeatedChar != null && repeatedChar.value >= 3 && repeatedChar.value >= trimmed.length * 0.6
    }

    /**
     * Detects short numeric answers ("23", "1.5 km", "2h ago"): text that contains
     * a digit, consists only of letters, digits, whitespace and common numeric
     * punctuation or currency symbols, and has at most 24 letters/digits.
     */
    fun isNumericUtterance(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return false
        if (t.none { it.isDigit() }) return false
        if (!t.all { ch ->
                ch.isLetterOrDigit() ||
                    ch.isWhitespace() ||
                    ch in "-–—./:~,+%'°" ||
                    ch in "€$£¥"
            }
        ) return false
        val compact = t.filter { it.isLetterOrDigit() }
        if (compact.isEmpty()) return false
        // For example "1.5 km" compacts to "15km", 4 characters; long sentences containing a digit
        // exceed 24.
        return compact.length <= 24
    }

    /**
     * Post-silence guard: after the user stops speaking, reject obvious ASR noise
     * but do not block short utterances like "oui" or "ja".
     */
    fun isTooWeakAfterSilenceStop(text: String): Boolean {
        // Whitelist and numeric checks run first so these answers bypass the two-word rule below.
        if (isShortUtterance(text)) return false
        if (isNumericUtterance(text)) return false
        if (isGarbled(text)) return true
        val words = text.trim().split(Regex("\\s+"))
            .filter { it.any { ch -> ch.isLetter() } && it.length > 1 }
        // Requires at least two words that contain a letter and are longer than one character, so
        // a single word like "hello" is rejected.
        return words.size < 2
    }
}
