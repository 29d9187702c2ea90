package besti.rules

import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.WizardSteps
import besti.stubs.StubJson
import besti.stubs.StubServer
import besti.stubs.StubStorage
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.core.model.PostMedia
import me.besti.bestiapp.data.viewplace.MerchantPostsRepository.PostMediaUploadSlot
import me.besti.bestiapp.ui.gallery.galleryPreviewUrl
import me.besti.bestiapp.ui.gallery.isDisplayableGalleryItem
import me.besti.bestiapp.ui.gallery.isGalleryVideo
import me.besti.bestiapp.ui.gallery.mergePlaceAndPostGallery
import me.besti.bestiapp.ui.gallery.postMediaToGalleryItems
import me.besti.bestiapp.ui.viewplace.isPlaceOwnedByUser
import me.besti.bestiapp.ui.viewplace.ownerUserIdsForDelete
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Ownership and gallery media rules of a place's page. */
class ViewPlaceRulesTest {
    private fun place(author: String) = Place("p", "n", "", "", "", "", author, emptyList(), emptyList(), emptyList(), "", emptyList(), 0)

    @Test fun ownershipMatchesEitherIdTrimmedIgnoringCase() {
        assertTrue(isPlaceOwnedByUser(AppUser("fb", supabaseUserId = " ABC "), place("abc")))
        assertTrue(isPlaceOwnedByUser(AppUser("fb", supabaseUserId = " "), place(" FB")))
        assertFalse(isPlaceOwnedByUser(null, place("fb")))
        assertFalse(isPlaceOwnedByUser(AppUser(""), place(" ")))
        assertFalse(isPlaceOwnedByUser(AppUser("fb", "abc"), place("other")))
        assertEquals(listOf("abc", "fb"), ownerUserIdsForDelete(AppUser(" fb ", " abc")).toList())
        assertEquals(listOf("fb"), ownerUserIdsForDelete(AppUser("fb", "fb")).toList())
        assertEquals(listOf("fb"), ownerUserIdsForDelete(AppUser("fb", " ")).toList())
    }

    @Test fun galleryMediaKindsPreviewsAndMerge() {
        assertTrue(isGalleryVideo(mapOf("type" to "Video/mp4")))
        assertTrue(isGalleryVideo(mapOf("url" to "https://x/a.MOV")))
        assertTrue(isGalleryVideo(mapOf("url" to "https://x/a.m3u8?t=1")))
        assertFalse(isGalleryVideo(mapOf("url" to "https://x/a.mp4?t=1")))
        // A video needs its own URL; an image may show from its thumbnail alone.
        assertFalse(isDisplayableGalleryItem(mapOf("type" to "video", "thumbnailUrl" to "t.jpg")))
        assertTrue(isDisplayableGalleryItem(mapOf("thumbnail_url" to "t.jpg")))
        assertEquals("t.jpg", galleryPreviewUrl(mapOf("url" to "v.mp4", "thumbnailUrl" to "t.jpg")))
        assertEquals("i.jpg", galleryPreviewUrl(mapOf("url" to "i.jpg", "thumbnailUrl" to "t.jpg")))
        val posts = postMediaToGalleryItems(listOf(PostMedia("https://x/v.mp4", "video/mp4"), PostMedia("https://x/i.png", "image/png", "ignored"), PostMedia(" ", "image/png")))
        assertEquals(listOf(mapOf("url" to "https://x/v.mp4", "type" to "video", "thumbnailUrl" to "https://x/v.jpg"), mapOf("url" to "https://x/i.png", "type" to "image")), posts)
        val merged = mergePlaceAndPostGallery(
            listOf(mapOf("url" to "https://x/I.PNG", "type" to "image/png"), mapOf("type" to "video")),
            listOf(PostMedia("https://x/i.png", "image/png"), PostMedia("https://x/v.mp4", "video/mp4")),
        )
        assertEquals(listOf("https://x/I.PNG", "https://x/v.mp4"), merged.map { it["url"] })
    }
}
