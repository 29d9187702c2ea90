/*
 * Finds where known place names appear in chat reply text and returns their character spans, so
 * those names can be linked. Each place name is expanded into shorter search needles, and both
 * needles and text have curly apostrophes straightened first. findLinksInSegment takes the
 * earliest match, preferring the longer one on a tie, then recurses on the text to its left and
 * right, so spans come back in order and never overlap. Helpers build on this to find which places
 * a reply mentions and to split a reply into paragraphs.
 */
package me.besti.bestiapp.ui.places.chat

import me.besti.bestiapp.data.remote.PlacesChatPlaceDto

/**
 * Stripped only as a whole trailing word after whitespace, ignoring case, so "Luna Bar" yields
 * "Luna" but "Lunabar" stays whole.
 */
private val TRAILING_SUFFIXES = listOf(
    "restaurant",
    "bar",
    "cafe",
    "grill",
    "kitchen",
    "bistro",
    "tavern",
    "inc",
    "llc",
)

/**
 * Only the text before the first occurrence of each separator is kept, e.g. "Joe's - Downtown"
 * gives "Joe's".
 */
private val NAME_SEPARATORS = listOf(" - ", " – ", " — ", "|", ":")

/**
 * Each replacement swaps one character for one, so offsets found in the normalized text also fit
 * the original text.
 */
internal fun normalizeChatApostrophes(text: String): String =
    text
        .replace('\u2018', '\'')
        .replace('\u2019', '\'')
        .replace('\u201B', '\'')

/** Search needles for a full place name (full name first). Covers “Skin Lab” in “The Skin Lab …”. */
internal fun placeNameVariants(name: String): List<String> {
    val full = name.trim()
    if (full.isEmpty()) return emptyList()
    val variants = LinkedHashSet<String>()

    fun add(variant: String) {
        // Needles shorter than four characters are dropped; the set keeps insertion order and
        // ignores duplicates.
        if (variant.length >= 4) variants.add(variant)
    }

    add(full)

    for (suffix in TRAILING_SUFFIXES) {
        val stripped = full
            .replace(Regex("\\s+$suffix\\s*$", RegexOption.IGNORE_CASE), "")
            .trim()
        if (stripped != full) add(stripped)
    }

    for (sep in NAME_SEPARATORS) {
        val idx = full.indexOf(sep)
        // A separator at index 0 is skipped because it would leave an empty prefix.
        if (idx > 0) add(full.substring(0, idx).trim())
    }

    if (full.startsWith("the ", ignoreCase = true)) {
        add(full.substring(4).trim())
    }

    val words = full.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // "Blue Door Coffee House" adds "Blue Door" and "Blue Door Coffee".
    if (words.size >= 2) add(words.take(2).joinToString(" "))
    if (words.size >= 3) add(words.take(3).joinToString(" "))

    return variants.toList()
}

internal fun findPlaceNameLinks(
    text: String,
    places: List<PlacesChatPlaceDto>,
): List<PlaceNameLinkSpan> {
    val normalizedText = normalizeChatApostrophes(text)
    return findLinksInSegment(normalizedText, places, segmentStart = 0)
}

private fun findLinksInSegment(
    segment: String,
    places: List<PlacesChatPlaceDto>,
    segmentStart: Int,
): List<PlaceNameLinkSpan> {
    if (segment.isEmpty() || places.isEmpty()) return emptyList()

    var bestStart = -1
    var bestEnd = -1
    var bestSpanText = ""
    var bestPlace: PlacesChatPlaceDto? = null

    for (place in places) {
        for (variant in placeNameVariants(place.name)) {
            val normalizedVariant = normalizeChatApostrophes(variant)
            if (normalizedVariant.length < 4) continue
            // Only the first occurrence is found here; later ones are found by the recursion on
            // the right-hand text.
            val start = segment.indexOf(normalizedVariant, ignoreCase = true)
            if (start < 0) continue
            val absoluteStart = start + segmentStart
            val end = absoluteStart + normalizedVariant.length

            // Earliest match wins; on a tie the longer match wins.
            val better =
                bestStart < 0 ||
                    start < bestStart - segmentStart ||
                    (start == bestStart - segmentStart && normalizedVariant.length > bestSpanText.length)

            if (better) {
                bestStart = absoluteStart
                bestEnd = end
                bestSpanText = normalizedVariant
                bestPlace = place
            }
        }
    }

    val place = bestPlace ?: return emptyList()
    // The left part keeps the parent's offset and the right part starts at bestEnd, so child spans
    // stay absolute; a match at 10..20 in 40 characters recurses on 0..10 and on 20..40 with
    // offset 20.
    val left = findLinksInSegment(segment.substring(0, bestStart - segmentStart), places, segmentStart)
    val right = findLinksInSegment(
        segment.substring(bestStart - segmentStart + bestSpanText.length),
        places,
        bestEnd,
    )
    return left + PlaceNameLinkSpan(bestStart, bestEnd, place) + right
}

/**
 * Bold markers are removed so "**Luna**" still matches; only ids are kept, since offsets no longer
 * fit the reply.
 */
internal fun placeIdsLinkedInReply(reply: String, places: List<PlacesChatPlaceDto>): Set<String> =
    findPlaceNameLinks(reply.replace("**", ""), places).map { it.place.id }.toSet()

internal fun placesNotLinkedInReply(
    reply: String,
    places: List<PlacesChatPlaceDto>,
): List<PlacesChatPlaceDto> {
    val linkedIds = placeIdsLinkedInReply(reply, places)
    return places.filter { it.id !in linkedIds }
}

/**
 * Two or more newlines split paragraphs; single newlines become spaces.
 */
internal fun splitChatReplyParagraphs(reply: String): List<String> {
    val trimmed = reply.trim()
    if (trimmed.isEmpty()) return emptyList()
    return trimmed
        .split(Regex("\\n{2,}"))
        .map { it.replace('\n', ' ').trim() }
        .filter { it.isNotEmpty() }
}
