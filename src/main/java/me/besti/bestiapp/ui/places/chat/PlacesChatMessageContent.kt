/*
 * Renders a chat reply as tappable Compose text. The reply is split into paragraphs, and each
 * becomes an AnnotatedString: `**bold**` runs turn SemiBold, and matched place names become pink
 * spans tagged with the place id. Places that the reply does not link are listed in a final "also
 * linked" line. A tap maps the character offset to the place_link annotation at that spot, looks
 * its id up in the places list and hands that place to onPlaceClick.
 */
package me.besti.bestiapp.ui.places.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.besti.bestiapp.R
import me.besti.bestiapp.data.remote.PlacesChatPlaceDto
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Builders and click handlers must share this tag, or taps find no annotation.
 */
private const val PLACE_LINK_TAG = "place_link"

private val ChatProseColor = Color(0xFF1F2937)

private val ChatProseStyle = TextStyle(
    color = ChatProseColor,
    fontSize = 15.sp,
    lineHeight = 25.5.sp,
)

@Composable
fun PlacesChatMessageContent(
    reply: String,
    places: List<PlacesChatPlaceDto>,
    onPlaceClick: (PlacesChatPlaceDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    val paragraphs = splitChatReplyParagraphs(reply)
    val unreferenced = placesNotLinkedInReply(reply, places)

    // With nothing to show, no empty Column is emitted.
    if (paragraphs.isEmpty() && unreferenced.isEmpty()) return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        paragraphs.forEach { paragraph ->
            LinkedParagraphText(
                paragraph = paragraph,
                places = places,
                onPlaceClick = onPlaceClick,
            )
        }
        if (unreferenced.isNotEmpty()) {
            AlsoLinkedLine(
                places = unreferenced,
                onPlaceClick = onPlaceClick,
            )
        }
    }
}

@Composable
private fun LinkedParagraphText(
    paragraph: String,
    places: List<PlacesChatPlaceDto>,
    onPlaceClick: (PlacesChatPlaceDto) -> Unit,
) {
    val annotated = rememberLinkedParagraph(paragraph, places)

    // A query with start equal to end returns the annotations that cover the tapped character.
    // Taps on plain text, or on an id missing from places, do nothing.
    ClickableText(
        text = annotated,
        style = ChatProseStyle,
        onClick = { offset ->
            annotated.getStringAnnotations(PLACE_LINK_TAG, offset, offset)
                .firstOrNull()
                ?.let { annotation ->
                    places.find { it.id == annotation.item }?.let(onPlaceClick)
                }
        },
    )
}

@Composable
private fun AlsoLinkedLine(
    places: List<PlacesChatPlaceDto>,
    onPlaceClick: (PlacesChatPlaceDto) -> Unit,
) {
    val prefix = stringResource(R.string.places_chat_also_linked)
    // Not remembered, so it is rebuilt on every recomposition.
    val annotated = buildAnnotatedString {
        withStyle(
            style = SpanStyle(
                color = ChatProseColor,
                fontWeight = FontWeight.SemiBold,
            ),
        ) {
            append(prefix)
            append(" ")
        }
        places.forEachIndexed { index, place ->
            if (index > 0) {
                // Separators follow the index: for A, B, C this gives "A, B and C", and for two
                // places "A and B".
                append(
                    if (index == places.lastIndex && places.size > 1) {
                        " and "
                    } else {
                        ", "
                    },
                )
            }
            appendPlaceLink(place.name, place)
        }
    }

    ClickableText(
        text = annotated,
        style = ChatProseStyle,
        onClick = { offset ->
            annotated.getStringAnnotations(PLACE_LINK_TAG, offset, offset)
                .firstOrNull()
                ?.let { annotation ->
                    places.find { it.id == annotation.item }?.let(onPlaceClick)
                }
        },
    )
}

@Composable
private fun rememberLinkedParagraph(
    paragraph: String,
    places: List<PlacesChatPlaceDto>,
): AnnotatedString =
    remember(paragraph, places) {
        // Keyed on both inputs, so new paragraph text or a new list instance rebuilds the string.
        buildLinkedParagraph(paragraph, places)
    }

private fun AnnotatedString.Builder.appendPlaceLink(
    displayText: String,
    place: PlacesChatPlaceDto,
) {
    // Pushing before the styled text and popping after makes the annotation cover exactly
    // displayText.
    pushStringAnnotation(tag = PLACE_LINK_TAG, annotation = place.id)
    withStyle(
        style = SpanStyle(
            color = BestiSwiftPink,
            fontWeight = FontWeight.SemiBold,
        ),
    ) {
        append(displayText)
    }
    pop()
}

private fun buildLinkedParagraph(
    paragraph: String,
    places: List<PlacesChatPlaceDto>,
): AnnotatedString =
    buildAnnotatedString {
        // Text wrapped in **double asterisks** is rendered bold.
        val boldRegex = Regex("\\*\\*(.+?)\\*\\*")
        // Index of the first paragraph character not yet appended.
        var cursor = 0
        // The lazy `.+?` keeps "**a** or **b**" as two matches rather than one long one. "****" is
        // not matched, and since `.` skips line breaks, bold cannot span lines.
        val boldMatches = boldRegex.findAll(paragraph).toList()

        if (boldMatches.isEmpty()) {
            appendLinkedSegment(paragraph, places, bold = false)
            return@buildAnnotatedString
        }

        for (match in boldMatches) {
            if (match.range.first > cursor) {
                appendLinkedSegment(
                    segment = paragraph.substring(cursor, match.range.first),
                    places = places,
                    bold = false,
                )
            }
            appendLinkedSegment(
                segment = match.groupValues[1],
                places = places,
                bold = true,
            )
            // range.last is inclusive, so +1 skips the closing asterisks. For "Try **Cafe** now"
            // the match spans 4..11, cursor becomes 12, and " now" is appended afterwards.
            cursor = match.range.last + 1
        }
        if (cursor < paragraph.length) {
            appendLinkedSegment(
                segment = paragraph.substring(cursor),
                places = places,
                bold = false,
            )
        }
    }

private fun AnnotatedString.Builder.appendLinkedSegment(
    segment: String,
    places: List<PlacesChatPlaceDto>,
    bold: Boolean,
) {
    // Empty pieces, such as text between adjacent bold runs, add nothing.
    if (segment.isEmpty()) return

    // Link start and end are offsets into this segment, with end exclusive. The cursor loop below
    // expects links in ascending, non-overlapping order.
    val links = findPlaceNameLinks(segment, places)
    // An explicit Normal weight is pushed, so non-bold text carries its own weight span.
    val effectiveStyle =
        if (bold) {
            SpanStyle(fontWeight = FontWeight.SemiBold)
        } else {
            SpanStyle(fontWeight = FontWeight.Normal)
        }

    if (links.isEmpty()) {
        withStyle(effectiveStyle) { append(segment) }
        return
    }

    var cursor = 0
    for (link in links) {
        if (link.start > cursor) {
            withStyle(effectiveStyle) {
                append(segment.substring(cursor, link.start))
            }
        }
        // The same id that the click handler matches against places.
        pushStringAnnotation(tag = PLACE_LINK_TAG, annotation = link.place.id)
        withStyle(
            style = SpanStyle(
                color = BestiSwiftPink,
                fontWeight = FontWeight.SemiBold,
            ),
        ) {
            // Links keep SemiBold pink styling whether or not the surrounding segment is bold.
            append(segment.substring(link.start, link.end))
        }
        pop()
        // Resume after the link, so the next plain slice starts right at its end.
        cursor = link.end
    }
    // Appends any text after the last link.
    if (cursor < segment.length) {
        withStyle(effectiveStyle) { append(segment.substring(cursor)) }
    }
}
