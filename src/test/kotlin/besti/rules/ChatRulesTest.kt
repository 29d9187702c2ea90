/*
 * Checks the pure text helpers behind chat reply place links: building name variants, finding
 * linked spans in reply text, listing places a reply never names, and splitting replies into
 * paragraphs. Three fixed places are shared by every test. The diner name never appears in any
 * text, so it only shows up where unmatched places are expected.
 */
package besti.rules

import me.besti.bestiapp.data.remote.PlacesChatPlaceDto
import me.besti.bestiapp.ui.places.chat.findPlaceNameLinks
import me.besti.bestiapp.ui.places.chat.placeNameVariants
import me.besti.bestiapp.ui.places.chat.placesNotLinkedInReply
import me.besti.bestiapp.ui.places.chat.splitChatReplyParagraphs
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the chat reply's place links rest on (LinkChatPlaceNames.kt). */
class ChatRulesTest {
    /**
     * Each place needs only an id and a name here; the links are compared by id.
     */
    private val joes = PlacesChatPlaceDto(id = "j", name = "Joe's Grill")
    private val bistro = PlacesChatPlaceDto(id = "b", name = "The Corner Bistro")
    private val diner = PlacesChatPlaceDto(id = "d", name = "Nowhere Diner")

    @Test fun nameVariants() {
        // Full name first, then without a trailing kind, without "The", first words; none shorter than 4.
        assertEquals(listOf("The Corner Bistro", "The Corner", "Corner Bistro"), placeNameVariants("The Corner Bistro"))
        assertEquals(listOf("Joe's Grill - Soho", "Joe's Grill", "Joe's Grill -"), placeNameVariants("Joe's Grill - Soho"))
        assertEquals(listOf("Bo Bar"), placeNameVariants("Bo Bar"))
    }

    @Test fun linksAreEarliestLongestAndApostropheBlind() {
        // The curly apostrophe in "Joe’s" still matches at 4..9. Corner Bistro is found through
        // its variant without "The" (13 characters). The later "Joe's Grill" link covers the full
        // 11-character name rather than a shorter variant.
        val text = "Try Joe’s, then Corner Bistro. Joe's Grill again."
        val links = findPlaceNameLinks(text, listOf(joes, bistro, diner)).map { Triple(it.start, it.end, it.place.id) }
        val second = text.indexOf("Corner")
        val third = text.indexOf("Joe's Grill")
        assertEquals(listOf(Triple(4, 9, "j"), Triple(second, second + 13, "b"), Triple(third, third + 11, "j")), links)
    }

    @Test fun placesTheReplyDoesNotNameGoOnTheAlsoLine() {
        val reply = "Go to **The Corner Bistro** today."
        // The bold-marked bistro counts as named even inside markdown, so only the other two
        // places are returned, in their input order.
        assertEquals(listOf(joes, diner), placesNotLinkedInReply(reply, listOf(joes, bistro, diner)))
    }

    @Test fun paragraphsSplitOnBlankLines() {
        // Single newlines join with a space, runs of blank lines separate paragraphs, and
        // surrounding whitespace is trimmed, leaving no empty trailing paragraph.
        assertEquals(listOf("First line same para", "Second"), splitChatReplyParagraphs("  First line\nsame para\n\n\nSecond  \n\n  "))
    }
}
