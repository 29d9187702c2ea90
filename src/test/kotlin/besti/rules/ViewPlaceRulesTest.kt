/*
 * Checks the ownership and gallery rules of a place's page, and the two repositories behind that
 * page. ViewPlaceRulesTest calls the top-level rule functions directly with hand-built users,
 * places and media maps, so it needs no backend. ViewPlaceDataRulesTest runs against StubServer
 * through the AuthSteps backend rule, and signs Ana in the first time the container is used. Its
 * tests seed rows and storage files straight into StubServer. They then compare what the
 * repositories leave behind or read back.
 */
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
    /**
     * Every Place field is empty, blank or zero except the author id passed in, so the ownership
     * checks below turn on that id alone.
     */
    private fun place(author: String) = Place("p", "n", "", "", "", "", author, emptyList(), emptyList(), emptyList(), "", emptyList(), 0)

    /**
     * Ownership holds when either of the user's ids equals the author after both are trimmed, with
     * case ignored. A blank id never counts as a match.
     */
    @Test fun ownershipMatchesEitherIdTrimmedIgnoringCase() {
        // " ABC " and "abc" match once trimmed and compared without case.
        assertTrue(isPlaceOwnedByUser(AppUser("fb", supabaseUserId = " ABC "), place("abc")))
        // The Supabase id is blank here, so the Firebase id "fb" is what matches " FB".
        assertTrue(isPlaceOwnedByUser(AppUser("fb", supabaseUserId = " "), place(" FB")))
        assertFalse(isPlaceOwnedByUser(null, place("fb")))
        // Both sides are blank, and blank ids never make an owner.
        assertFalse(isPlaceOwnedByUser(AppUser(""), place(" ")))
        assertFalse(isPlaceOwnedByUser(AppUser("fb", "abc"), place("other")))
        // The owner ids come back trimmed, Supabase id first, then Firebase id.
        assertEquals(listOf("abc", "fb"), ownerUserIdsForDelete(AppUser(" fb ", " abc")).toList())
        // Equal ids collapse to one entry.
        assertEquals(listOf("fb"), ownerUserIdsForDelete(AppUser("fb", "fb")).toList())
        // A blank Supabase id is left out rather than kept as an empty string.
        assertEquals(listOf("fb"), ownerUserIdsForDelete(AppUser("fb", " ")).toList())
    }

    @Test fun galleryMediaKindsPreviewsAndMerge() {
        // The type check ignores case: "Video/mp4" counts as a video.
        assertTrue(isGalleryVideo(mapOf("type" to "Video/mp4")))
        // A .MOV extension counts as video regardless of case.
        assertTrue(isGalleryVideo(mapOf("url" to "https://x/a.MOV")))
        // The query string is ignored when the extension is read, so a .m3u8 stream counts as
        // video.
        assertTrue(isGalleryVideo(mapOf("url" to "https://x/a.m3u8?t=1")))
        // An .mp4 URL with no type is not taken as a video, so mp4 items depend on their type
        // field.
        assertFalse(isGalleryVideo(mapOf("url" to "https://x/a.mp4?t=1")))
        // A video needs its own URL; an image may show from its thumbnail alone.
        assertFalse(isDisplayableGalleryItem(mapOf("type" to "video", "thumbnailUrl" to "t.jpg")))
        // The snake_case thumbnail_url key is also read, and a thumbnail alone is enough for an
        // image.
        assertTrue(isDisplayableGalleryItem(mapOf("thumbnail_url" to "t.jpg")))
        // For "v.mp4" the preview is the thumbnail. For "i.jpg" it is the URL itself, with the
        // same thumbnail present.
        assertEquals("t.jpg", galleryPreviewUrl(mapOf("url" to "v.mp4", "thumbnailUrl" to "t.jpg")))
        assertEquals("i.jpg", galleryPreviewUrl(mapOf("url" to "i.jpg", "thumbnailUrl" to "t.jpg")))
        // There are three post media: a video, an image with a thumbnail argument, and one whose
        // URL is blank.
        val posts = postMediaToGalleryItems(listOf(PostMedia("https://x/v.mp4", "video/mp4"), PostMedia("https://x/i.png", "image/png", "ignored"), PostMedia(" ", "image/png")))
        // The blank URL is dropped, and MIME types are reduced to "video" or "image". The video
        // gets a thumbnail made by swapping .mp4 for .jpg. The image's own thumbnail argument does
        // not appear.
        assertEquals(listOf(mapOf("url" to "https://x/v.mp4", "type" to "video", "thumbnailUrl" to "https://x/v.jpg"), mapOf("url" to "https://x/i.png", "type" to "image")), posts)
        // A place image with only a thumbnail is kept.
        val merged = mergePlaceAndPostGallery(
            listOf(mapOf("url" to "https://x/I.PNG", "type" to "image/png"), mapOf("type" to "video"), mapOf("thumbnailUrl" to "https://x/t.jpg")),
            listOf(PostMedia("https://x/i.png", "image/png"), PostMedia("https://x/v.mp4", "video/mp4")),
        )
        // Place items come first. The post's "i.png" is dropped as a duplicate of "I.PNG" with
        // case ignored. The URL-less video is dropped, the thumbnail-only image stays, and the
        // post video is appended last.
        assertEquals(listOf("https://x/I.PNG", "https://x/t.jpg", "https://x/v.mp4"), merged.map { it["url"] ?: it["thumbnailUrl"] })
    }
}

/** DeletePlaceRepository and MerchantPostsRepository against the stand-in, signed in as Ana. */
@RunWith(EagerProvidersRunner::class)
class ViewPlaceDataRulesTest {
    /**
     * The StubServer backend rule that this test class runs against.
     */
    @get:Rule val backend = AuthSteps.backend()
    /**
     * The container is lazy, so ana (declared below) is set by the time the sign-in runs. JUnit
     * builds a new instance per test, so each test signs in once, after the backend rule has
     * started.
     */
    private val c by lazy { AuthSteps.container.also { runBlocking { it.authRepository.signInWithEmailPassword(ana.email, ana.password) } } }
    private val ana = StubServer.seedAccount
    private val bucket = StubServer.MEDIA_BUCKET
    private val taqueria = "a0000000-0000-4000-8000-000000000007"

    /**
     * A delete needs an owner id that matches the place. When it goes through, it must clear every
     * stored file under the place's folder and every row tied to the place.
     */
    @Test fun deleteRefusesNonOwnersAndRemovesEveryStoredFile() = runBlocking {
        val swift = "a0000000-0000-4000-8000-000000000001"
        // Ana's id is refused for a place she did not create, and the failure comes back as a
        // Result carrying this message.
        assertEquals("You can only delete places you created", c.deletePlaceRepository.deletePlaceComprehensive(swift, setOf(ana.userId!!)).exceptionOrNull()?.message)
        // An empty owner set fails as well.
        assertTrue(c.deletePlaceRepository.deletePlaceComprehensive(swift, emptySet()).isFailure)
        // The refused deletes left the row in place.
        assertEquals(1, StubServer.rowsWhere("merchants", "id", swift).size)

        // Files reach the delete through the row's storage ref, its public URL, and the media folder's listing.
        synchronized(StubServer.lock) {
            // This file lies outside the media folder. The delete can only reach it through the
            // merchant_images URL inserted below.
            StubStorage.put(bucket, "places/$taqueria/other/by-url.png", byteArrayOf(1))
            // No row points at this file, so only a listing of the media folder finds it.
            StubStorage.put(bucket, "places/$taqueria/media/unlisted.png", byteArrayOf(1))
        }
        StubServer.insertRow("merchant_images", mapOf("merchant_id" to taqueria, "url" to StubStorage.publicUrl(bucket, "places/$taqueria/other/by-url.png")))
        // The place id is padded and the owner set holds a blank entry and an uppercased id. The
        // delete must trim the id, skip the blank owner and match the id with case ignored.
        val result = c.deletePlaceRepository.deletePlaceComprehensive(" $taqueria ", setOf(" ", ana.userId!!.uppercase()))
        assertTrue(result.isSuccess)
        assertTrue(StubServer.storagePaths(bucket).none { it.startsWith("places/$taqueria/") })
        // Another place's files must survive, so the delete stays inside its own place's prefix.
        assertTrue(StubServer.storagePaths(bucket).any { it.startsWith("places/$swift/") })
        // Each pair is (table, column holding the place id); none may keep a row for the deleted
        // place.
        for (t in listOf("merchants" to "id", "merchant_images" to "merchant_id", "merchant_tags" to "merchant_id")) {
            assertTrue(StubServer.rowsWhere(t.first, t.second, taqueria).isEmpty())
        }
    }

    /**
     * Posts with no content and no media are refused up front. Saved media keep their upload order
     * through the sort_order column.
     */
    @Test fun postsKeepMediaOrderAndRefuseEmptyPosts() = runBlocking {
        val repo = c.merchantPostsRepository
        val user = c.appUserRepository.fetchByFirebaseUid(ana.firebaseUid)!!
        // A blank post with no media throws IllegalArgumentException rather than returning a
        // failure.
        val empty = runCatching { repo.createPost(taqueria, "  ", emptyList(), user, "Taqueria Canal", null) }.exceptionOrNull()
        assertTrue(empty is IllegalArgumentException)
        // The refused post wrote nothing.
        assertTrue(StubServer.rowsWhere("merchant_posts", "merchant_id", taqueria).isEmpty())

        val jpeg = WizardSteps.jpeg()
        // There are three slots: a photo, a video with a JPEG thumbnail, and another photo. The
        // content " Tacos " is saved trimmed.
        val created = repo.createPost(taqueria, " Tacos ", listOf(PostMediaUploadSlot.Photo(jpeg), PostMediaUploadSlot.Video(WizardSteps.video, jpeg), PostMediaUploadSlot.Photo(jpeg)), user, "Taqueria Canal", null)
        assertEquals("Tacos", created.content)
        assertEquals(listOf("image/jpeg", "video/mp4", "image/jpeg"), created.media.map { it.mimeType })
        // The video's uploaded thumbnail is stored as a .jpg.
        assertTrue(created.media[1].thumbnailUrl!!.endsWith(".jpg"))
        val rows = StubServer.rowsWhere("merchant_post_media", "post_id", created.id)
        // Row URLs match the created media, with sort_order 0, 1 and 2 in slot order.
        assertEquals(created.media.map { it.url } to listOf("0", "1", "2"), rows.map { StubJson.text(it["url"]) } to rows.map { StubJson.text(it["sort_order"]) })

        // Read back by sort_order (missing = 0, ties keep row order), blank URLs dropped, a missing type read as JPEG.
        for ((order, url, mime) in listOf(Triple(9, "https://x/last.MP4", "video/mp4"), Triple(null, "https://x/tie.png", null), Triple(5, " ", "image/png"))) {
            // Three extra rows: sort_order 9, a missing sort_order with no MIME type, and
            // sort_order 5 with a blank URL.
            StubServer.insertRow("merchant_post_media", mapOf("post_id" to created.id, "url" to url, "sort_order" to order, "mime_type" to mime))
        }
        val read = repo.fetchPosts(taqueria, limit = 10, offset = 0).single().media
        val urls = created.media.map { it.url }
        // Expected order: urls[0] (0), then the tie (missing, so 0, and inserted later), then
        // urls[1] (1), urls[2] (2) and last.MP4 (9). The blank-URL row is gone.
        assertEquals(listOf(urls[0], "https://x/tie.png", urls[1], urls[2], "https://x/last.MP4"), read.map { it.url })
        // The missing MIME type reads as image/jpeg. The video thumbnail swaps ".MP4" for ".jpg"
        // regardless of case.
        assertEquals("image/jpeg" to "https://x/last.jpg", read[1].mimeType to read.last().thumbnailUrl)
        // Fetching every post medium for the place yields the same list as the single post's
        // media.
        assertEquals(read, repo.fetchAllPostMediaForPlace(taqueria))
    }
}
