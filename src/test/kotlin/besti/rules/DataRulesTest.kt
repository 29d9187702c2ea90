/*
 * Covers the pure data conversions behind places, uploads and drafts. These are ordering a
 * coordinate pair, ExploreLocationParser reading GeoJSON, named keys, WKT and hex EWKB, and
 * mapping search documents and explore rows into places. Upload job phases and progress, draft
 * persistence rules and video thumbnail URLs are covered too. Nothing touches Android or a server,
 * so plain JUnit runs them. Parser failures come back as 0.0 to 0.0, while latLngFromTwoNumbers
 * returns null.
 */
package besti.rules

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import me.besti.bestiapp.core.model.derivePostVideoThumbnailUrl
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.data.places.ExploreLocationParser
import me.besti.bestiapp.data.places.ImageGalleryItem
import me.besti.bestiapp.data.places.MerchantExploreRow
import me.besti.bestiapp.data.places.MerchantImageExplore
import me.besti.bestiapp.data.places.MerchantSearchDocument
import me.besti.bestiapp.data.places.MerchantTagExplore
import me.besti.bestiapp.data.places.latLngFromTwoNumbers
import me.besti.bestiapp.data.places.toPlace
import me.besti.bestiapp.data.wizard.PersistedAddPlaceDraft
import me.besti.bestiapp.data.wizard.PersistedPickedMedia
import me.besti.bestiapp.data.wizard.PlaceUploadJob
import me.besti.bestiapp.data.wizard.PlaceUploadPhase
import me.besti.bestiapp.data.wizard.UploadMediaFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    private val nyc = 40.0 to -74.0
    /**
     * parse feeds structured JSON and parseText feeds a JSON string primitive, so the same parser
     * is checked against both value shapes.
     */
    private fun parse(json: String) = ExploreLocationParser.latLng(Json.parseToJsonElement(json))
    private fun parseText(s: String) = ExploreLocationParser.latLng(JsonPrimitive(s))

    @Test fun latLngFromTwoNumbersOrdersAndRejects() {
        assertEquals(10.0 to 100.0, latLngFromTwoNumbers(10.0, 100.0))   // only one order fits
        assertEquals(10.0 to 100.0, latLngFromTwoNumbers(100.0, 10.0))
        assertEquals(nyc, latLngFromTwoNumbers(40.0, -74.0))              // signs decide
        assertEquals(nyc, latLngFromTwoNumbers(-74.0, 40.0))
        assertEquals(20.0 to 30.0, latLngFromTwoNumbers(30.0, 20.0))      // smaller magnitude is lat
        // The origin counts as unusable. 200 and 300 fit as latitude in neither order, and any NaN
        // is rejected.
        assertNull(latLngFromTwoNumbers(0.0, 0.0))
        assertNull(latLngFromTwoNumbers(200.0, 300.0))
        assertNull(latLngFromTwoNumbers(Double.NaN, 10.0))
    }

    @Test fun locationParserReadsGeoJsonKeysAndStrings() {
        // GeoJSON coordinates are longitude first, so [-74,40] gives latitude 40 and longitude
        // -74. A Feature is read through its geometry.
        assertEquals(nyc, parse("""{"type":"Point","coordinates":[-74,40]}"""))
        assertEquals(nyc, parse("""{"type":"Feature","geometry":{"type":"Point","coordinates":[-74,40]}}"""))
        assertEquals(nyc, parse("""["-74","40"]"""))
        // When both "latitude" and "lat" are present, "latitude" wins; "lon" supplies the
        // longitude.
        assertEquals(1.5 to 2.5, parse("""{"latitude":1.5,"lat":9,"lon":2.5}"""))
        assertEquals(nyc, parseText("""{"type":"Point","coordinates":[-74,40]}"""))
        assertEquals(0.0 to 0.0, parse("null"))
        // A coordinates array with one number, a JSON null and free text all fall back to the
        // origin.
        assertEquals(0.0 to 0.0, parse("""{"type":"Point","coordinates":[1]}"""))
        assertEquals(0.0 to 0.0, parseText("somewhere"))
    }

    @Test fun locationParserReadsWktAndHexEwkb() {
        assertEquals(nyc, parseText("SRID=4326;POINT(-74 40)"))
        assertEquals(nyc, parseText("point ( -74   40 )"))
        assertEquals(0.0 to 0.0, parseText("POINT(-74)"))
        // The same coordinate payload is reused under each header, so only the header decides
        // whether parsing succeeds.
        val xy = "00000000008052c00000000000004440"
        assertEquals(nyc, parseText("0101000020E6100000$xy"))             // with SRID
        assertEquals(nyc, parseText("0101000000$xy"))                     // without SRID
        assertEquals(0.0 to 0.0, parseText("0001000000$xy"))              // big-endian unsupported
        assertEquals(0.0 to 0.0, parseText("0101000000000000000080"))     // too short
    }

    @Test fun searchDocumentToPlaceSanitisesGalleryAndPicksFields() {
        // Both snake and camel variants of several fields are filled, to show which side wins for
        // each field.
        val p = MerchantSearchDocument(
            id = "m1", authorIdSnake = "snake", authorId = "camel",
            readable_address = "Snake St", readableAddress = "Camel St",
            location = listOf(-74.0, 40.0), tags = listOf("a", "b"),
            image_gallery = listOf(
                ImageGalleryItem(url = "  "),
                ImageGalleryItem(url = " https://x/v.mp4 ", type = "video/mp4", thumbnail_url = "t2", thumbnailUrl = "t1"),
                ImageGalleryItem(url = "https://x/i.jpg", ref = "r", thumbnail_url = " "),
            ),
            imageGallery = listOf(ImageGalleryItem(url = "https://x/other.jpg")),
        ).toPlace()
        // The camel authorId wins, but the snake readable_address and image_gallery win. The
        // location [-74, 40] is flipped into latitude-first order.
        assertEquals("camel", p.authorId)
        assertEquals("Snake St", p.readableAddress)
        assertEquals(listOf(40.0, -74.0), p.location)
        // The blank-url item is dropped and the url trimmed. The camel thumbnail wins over the
        // snake one, and a blank thumbnail leaves the key out. ref and type default to empty
        // strings.
        assertEquals(listOf(
            mapOf("url" to "https://x/v.mp4", "ref" to "", "type" to "video/mp4", "thumbnailUrl" to "t1"),
            mapOf("url" to "https://x/i.jpg", "ref" to "r", "type" to ""),
        ), p.imageGallery)
        // With only one side of each pair present, each field falls back to the other name. The
        // out-of-range location becomes [0, 0], and the snake thumbnail inside the camel gallery
        // is kept.
        val fallback = MerchantSearchDocument(
            id = "m2", authorIdSnake = "snake", readableAddress = "Camel St", location = listOf(200.0, 300.0),
            imageGallery = listOf(ImageGalleryItem(url = "u", thumbnail_url = "t")),
        ).toPlace()
        assertEquals("snake", fallback.authorId)
        assertEquals("Camel St", fallback.readableAddress)
        assertEquals(listOf(0.0, 0.0), fallback.location)
        assertEquals(listOf(mapOf("url" to "u", "ref" to "", "type" to "", "thumbnailUrl" to "t")), fallback.imageGallery)
    }

    @Test fun exploreRowToPlaceOrdersGalleryDedupesTagsComposesAddress() {
        val p = MerchantExploreRow(
            id = "m1", street = " 1 Main St ", city = "Springfield", state = " ", zip = null, country = "US",
            location = Json.parseToJsonElement("""{"type":"Point","coordinates":[-74,40]}"""),
            merchantImages = listOf(
                MerchantImageExplore(url = "https://x/last.jpg"),
                MerchantImageExplore(url = "//cdn/clip.MOV", storageRef = " ref ", sortOrder = 2),
                MerchantImageExplore(url = " ", sortOrder = 0),
                MerchantImageExplore(url = "https://x/first.mp4", mimeType = "image/png", sortOrder = 1),
            ),
            merchantTags = listOf(
                MerchantTagExplore(tag = "cafe", sortOrder = 1),
                MerchantTagExplore(tag = "Cafe", sortOrder = 1),
                MerchantTagExplore(label = "  ", tags = MerchantTagExplore.TagNestedExplore(title = "Vegan"), sortOrder = 0),
                MerchantTagExplore(sortOrder = 0),
                MerchantTagExplore(tag = "CAFE"),
            ),
        ).toPlace()
        // Parts are trimmed, the blank state and null zip are skipped, and the rest are joined
        // with ", ".
        assertEquals("1 Main St, Springfield, US", p.readableAddress)
        assertEquals(listOf(40.0, -74.0), p.location)
        // Images are ordered by sortOrder with an unset order last, and the blank url is dropped.
        // "//" gains an https scheme. A given mimeType beats the extension, .MOV infers video/mp4
        // and .jpg infers image/jpeg. The storage ref is trimmed, and the "ref" key is absent when
        // there is none.
        assertEquals(listOf(
            mapOf("url" to "https://x/first.mp4", "type" to "image/png"),
            mapOf("url" to "https://cdn/clip.MOV", "ref" to "ref", "type" to "video/mp4"),
            mapOf("url" to "https://x/last.jpg", "type" to "image/jpeg"),
        ), p.imageGallery)
        // Tags are ordered by sortOrder, and a blank label falls through to the nested title. An
        // entry with no text is dropped, and the three case variants of cafe collapse to the
        // single entry "Cafe".
        assertEquals(listOf("Vegan", "Cafe"), p.tags)
        // A non-blank readableAddress is used trimmed instead of composing from parts, and
        // all-blank parts give an empty string.
        assertEquals("Given", MerchantExploreRow(id = "m", readableAddress = " Given ", city = "X").toPlace().readableAddress)
        assertEquals("", MerchantExploreRow(id = "m", street = " ").toPlace().readableAddress)
    }

    @Test fun uploadJobPhaseAndProgress() {
        // Builds a job with a raw phase string and the given number of media files.
        fun job(phase: String, files: Int, uploaded: Int = 0) = PlaceUploadJob(
            "j", "p", "n", "d", emptyList(), "s", "z", "c", "US", 1.0, 2.0, "a",
            List(files) { UploadMediaFile("f$it", false, it) }, phase = phase, uploadedMediaCount = uploaded,
        )
        // An unknown phase string reads as PENDING and so counts as active. Of the phases shown,
        // only COMPLETED and FAILED are inactive.
        assertEquals(PlaceUploadPhase.PENDING, job("nonsense", 1).phaseEnum())
        assertTrue(job("nonsense", 1).isActive)
        assertTrue(job("UPLOADING_MEDIA", 1).isActive)
        assertFalse(job("COMPLETED", 1).isActive)
        assertFalse(job("FAILED", 1).isActive)
        // Progress is 0 before media upload, and 0.5 for one of three files, whether uploading or
        // failed. An upload with no files reads 0.5, completion reads 1, and nine reported uploads
        // of three still cap at 1.
        assertEquals(0f, job("PENDING", 3).progressFraction(), 0f)
        assertEquals(0f, job("CREATING_MERCHANT", 3).progressFraction(), 0f)
        assertEquals(0.5f, job("UPLOADING_MEDIA", 3, 1).progressFraction(), 0f)
        assertEquals(0.5f, job("FAILED", 3, 1).progressFraction(), 0f)
        assertEquals(0.5f, job("UPLOADING_MEDIA", 0).progressFraction(), 0f)
        assertEquals(1f, job("COMPLETED", 0).progressFraction(), 0f)
        assertEquals(1f, job("UPLOADING_MEDIA", 3, 9).progressFraction(), 0f)
    }

    @Test fun draftContentAndPageRules() {
        val empty = PersistedAddPlaceDraft()
        assertFalse(empty.hasMeaningfulContent())
        // A whitespace name, zip, country, coordinates and hashtag input alone do not count as
        // meaningful content. Each field in the list below does.
        assertFalse(empty.copy(name = "  ", zip = "1", countryCode = "US", latitude = 1.0, longitude = 2.0, hashtagInput = "#x").hasMeaningfulContent())
        listOf(
            empty.copy(name = "N"), empty.copy(description = "D"), empty.copy(hashtags = listOf("x")),
            empty.copy(street = "S"), empty.copy(city = "C"), empty.copy(wizardPage = "AddPlaceName"),
            empty.copy(media = listOf(PersistedPickedMedia("m", "f.jpg", false))),
        ).forEach { assertTrue(it.toString(), it.hasMeaningfulContent()) }
        // A known page name maps to its AppPage, and an unknown name falls back to
        // AddPlaceInstructions.
        assertEquals(AppPage.AddPlaceLocation, empty.copy(wizardPage = "AddPlaceLocation").wizardPageOrDefault())
        assertEquals(AppPage.AddPlaceInstructions, empty.copy(wizardPage = "RemovedPage").wizardPageOrDefault())
    }

    @Test fun videoThumbnailUrlSwapsOnlyTrailingVideoExtension() {
        // The input is trimmed and the extension match ignores case. A query string is kept, and
        // only an extension at the end of the path is swapped. Non-video, mid-path and blank
        // inputs give null.
        assertEquals("https://x/a.jpg", derivePostVideoThumbnailUrl(" https://x/a.mp4 "))
        assertEquals("https://x/a.jpg?x=1", derivePostVideoThumbnailUrl("https://x/a.MOV?x=1"))
        assertEquals("b.jpg", derivePostVideoThumbnailUrl("b.webm"))
        assertEquals("c.jpg", derivePostVideoThumbnailUrl("c.m4v"))
        assertNull(derivePostVideoThumbnailUrl("https://x/a.jpg"))
        assertNull(derivePostVideoThumbnailUrl("https://x/a.mp4/b"))
        assertNull(derivePostVideoThumbnailUrl("  "))
    }
}
