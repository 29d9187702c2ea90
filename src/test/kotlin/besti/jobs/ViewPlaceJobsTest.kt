/*
 * Exercises a place's page and the screens reached from it, signed in as the seed account from the
 * start. The tests cover favourites and paged posts, writing a post with media, reporting and
 * deleting, the media gallery with a failing video, and the author's limited profile. Each step
 * drives MainActivity's Compose UI, then checks the navigation state in ShellViewModel, the screen
 * ViewModels taken from the activity's store by key, or StubServer's tables and storage. Every
 * wait idles Robolectric's main looper on each poll, so work the app posts to the main thread runs
 * before the condition is read.
 */
package besti.jobs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.WizardSteps
import besti.stubs.StubJson
import besti.stubs.StubRest
import besti.stubs.StubServer
import besti.stubs.StubStorage
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import me.besti.bestiapp.MainActivity
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.ui.profile.LimitedProfileViewModel
import me.besti.bestiapp.ui.viewplace.ViewPlaceViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J15–J19: a place's page, new post, delete/report, gallery and the author's limited profile, signed in as Ana. */
@RunWith(EagerProvidersRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ViewPlaceJobsTest {
    /**
     * Order 0 runs first, so the backend and stored session exist before the activity rule (order
     * 1) launches MainActivity.
     */
    @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = StubServer.seedAccount)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val ana = StubServer.seedAccount
    private val ben = StubServer.otherAccount
    /**
     * Getters rather than stored values, so each read sees the shell and navigation state at that
     * moment.
     */
    private val shell get() = AuthSteps.shell(rule)
    private val nav get() = shell.navigation.value
    /**
     * Robolectric's main looper does not run posted work by itself, so each poll idles it before
     * testing cond.
     */
    private fun await(ms: Long = 20_000, cond: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) = rule.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = await(20_000) { shown(text) }
    /**
     * Matches only vertically scrolling lazy lists, leaving out horizontal rows such as the
     * gallery strip.
     */
    private val list = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /**
     * performScrollToNode throws while the list or the item is not there yet. runCatching turns
     * that into false, so the scroll is retried until it succeeds or 20 seconds pass.
     */
    private fun scrollTo(text: String) = await(20_000) { runCatching { rule.onNode(list).performScrollToNode(hasText(text)) }.isSuccess }
    /**
     * ViewModelProvider.get returns the instance already stored under key, or creates a new one.
     * The key must match the one the screen uses, or the test reads a fresh, unrelated ViewModel.
     */
    private inline fun <reified T : ViewModel> vm(key: String): T = ViewModelProvider(rule.activity)[key, T::class.java]
    private fun rowsOf(table: String, column: String, value: String) = StubServer.rowsWhere(table, column, value)

    /** From Explore (optionally searching [query]) opens [name] and waits for its page. */
    private fun open(name: String, query: String? = null) {
        AuthSteps.awaitMain(rule)
        query?.let {
            rule.onNode(hasSetTextAction()).performTextInput(it)
            await { !shown("Swift Bean Coffee") }
        }
        waitShown(name)
        rule.onNodeWithText(name).performClick()
        await(10_000) { nav.page == AppPage.ViewPlace && nav.place?.name == name }
    }

    @Test fun viewPlace() {
        AuthSteps.awaitMain(rule)
        waitShown("Swift Bean Coffee")
        // The description is changed on the server under StubServer.lock before the page opens, so
        // the page has to fetch fresh data to show it.
        synchronized(StubServer.lock) {
            StubRest.table("merchants")!!.first { StubJson.text(it["id"]) == SWIFT }["description"] = JsonPrimitive("Now roasting in house.")
        }
        open("Swift Bean Coffee")
        waitShown("Now roasting in house.")
        waitShown("Ben Okafor")
        assertTrue(shown("12 Murray St, New York, NY 10007, US") && shown("#espresso"))
        // Ana's favourite: Unlike removes it.
        await(10_000) { described("Unlike") }
        rule.onNodeWithContentDescription("Unlike").performClick()
        await(10_000) { rowsOf("user_favorite_merchants", "merchant_id", SWIFT).isEmpty() && described("Like") }
        // Keyed as "view_place_" plus the place id, the same instance the open page is using.
        val place: ViewPlaceViewModel = vm("view_place_$SWIFT")
        // The first page holds 10 posts. Scrolling towards index 11 loads the next page, bringing
        // the total to 12.
        await(20_000) { place.posts.value.size == 10 }
        assertEquals(listOf("First visit, will be back.", "Busy at lunch but worth it."), place.posts.value.take(2).map { it.content })
        // Near the end, the next page comes.
        rule.onNode(list).performScrollToIndex(11)
        scrollTo("Best flat white downtown.")
        assertEquals(12, place.posts.value.size)
        rule.onNode(list).performScrollToIndex(0)
        rule.onNodeWithContentDescription("Close").performClick()
        // Closing the place returns to the Places list, not to a blank screen.
        await(10_000) { nav.page == AppPage.Places }
        waitShown("Bagel Corner")
    }

    @Test fun newPost() {
        // RAMEN starts with no posts, so the empty-state text is shown.
        open("Hudson Ramen House", query = "ramen")
        waitShown("No posts yet. Be the first to share your experience!")
        rule.onNodeWithContentDescription("Share").performClick()
        waitShown("Share your experience")
        // An empty post is refused with a message, and no row is written.
        rule.onNodeWithText("Post").performClick()
        waitShown("Add some text or at least one photo or video.")
        assertTrue(rowsOf("merchant_posts", "merchant_id", RAMEN).isEmpty())

        rule.onNode(hasSetTextAction()).performTextInput("Tonkotsu was perfect")
        rule.onNodeWithText("Add photos or videos").performClick()
        // Five small JPEG files, pick1 to pick5, are written to the cache to answer the media
        // picker.
        val picked = (1..5).map { i -> Uri.fromFile(File(rule.activity.cacheDir, "pick$i.jpg").apply { writeBytes(WizardSteps.jpeg(40 + i, 30)) }) }
        // A multi-select result carries its URIs in ClipData: the first builds the clip, and the
        // other four are added as items.
        val result = Intent().apply {
            clipData = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // The result is delivered on the UI thread, the way the picker's answer reaches the
        // activity.
        rule.runOnUiThread {
            val activity = shadowOf(rule.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        }
        // At most four are kept.
        await(20_000) { rule.onAllNodes(hasContentDescription("Remove")).fetchSemanticsNodes().size == 4 }
        rule.onNodeWithText("Post").performClick()
        // The sheet closing is the sign that the post and its uploads finished.
        await(30_000) { !shown("Share your experience") }
        waitShown("Tonkotsu was perfect")
        val post = rowsOf("merchant_posts", "merchant_id", RAMEN).single()
        assertEquals(ana.userId, StubJson.text(post["author_user_id"]))
        val media = rowsOf("merchant_post_media", "post_id", StubJson.text(post["id"])!!)
        // The kept media are numbered 0 to 3 in the order they were picked.
        assertEquals(listOf("0", "1", "2", "3"), media.map { StubJson.text(it["sort_order"]) })
        // storage_ref starts with the bucket name and a slash. substringAfter drops that first
        // segment to get the path inside MEDIA_BUCKET.
        media.forEach { assertTrue(StubServer.storageObject(StubServer.MEDIA_BUCKET, StubJson.text(it["storage_ref"])!!.substringAfter('/')) != null) }
        assertTrue(!shown("No posts yet. Be the first to share your experience!"))
    }

    @Test fun deleteAndReport() {
        open("Swift Bean Coffee")
        waitShown("Report")
        // Delete is offered only where the signed-in account may delete. For SWIFT only Report is
        // expected, while RAMEN shows Delete place.
        assertTrue(!shown("Delete place"))
        rule.onNodeWithText("Report").performClick()
        waitShown("Thanks for letting us know. We will review this place.")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithContentDescription("Close").performClick()

        open("Hudson Ramen House", query = "ramen")
        waitShown("Delete place")
        rule.onNodeWithText("Delete place").performClick()
        waitShown("This place will be permanently deleted.")
        rule.onNodeWithText("OK").performClick()
        await(20_000) { nav.page == AppPage.Places }
        // Deleting the place must also remove its image and tag rows, the merchant row, and every
        // stored object under places/RAMEN/.
        for (table in listOf("merchant_images", "merchant_tags")) assertTrue(rowsOf(table, "merchant_id", RAMEN).isEmpty())
        assertTrue(rowsOf("merchants", "id", RAMEN).isEmpty())
        assertTrue(StubServer.storagePaths(StubServer.MEDIA_BUCKET).none { it.startsWith("places/$RAMEN/") })
    }

    @Test fun gallery() {
        // Adds a third media item to the post, a video with sort_order 2. The 512 stored bytes are
        // not a playable video.
        val videoPath = "posts/$MARGHERITA_POST/media/clip.mp4"
        val videoUrl = StubStorage.publicUrl(StubServer.MEDIA_BUCKET, videoPath)
        synchronized(StubServer.lock) { StubStorage.put(StubServer.MEDIA_BUCKET, videoPath, ByteArray(512) { 7 }) }
        StubServer.insertRow("merchant_post_media", mapOf("post_id" to MARGHERITA_POST, "url" to videoUrl, "mime_type" to "video/mp4", "sort_order" to 2))
        open("Nonna Rosa Pizza", query = "pizza")
        waitShown("Margherita straight from the oven.")
        val place: ViewPlaceViewModel = vm("view_place_$NONNA")
        // The post's media strip is a horizontally scrolling lazy row.
        val horizontal = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
        // Clickable tiles inside that row, leaving out a node described with the place's name.
        // Three are expected: the post's two existing media and the added video.
        val tiles = rule.onAllNodes(hasClickAction() and hasAnyAncestor(horizontal) and !hasContentDescription("Nonna Rosa Pizza"))
        await(10_000) { tiles.fetchSemanticsNodes().size == 3 }
        tiles[2].performClick()
        await(10_000) { nav.page == AppPage.ImageGallery }
        // Tapping tile index 2 must open the gallery at that same index.
        assertEquals(2, nav.imageGalleryStartIndex)
        waitShown("3 / 3")
        // The video page plays through ExoPlayer in gallery_player_view; the stored bytes are no video, so it fails.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown("Open in another app")
        }
        // Walks the view tree for PlayerView instances, since the player is an Android view rather
        // than a Compose node.
        assertTrue(playerViews(rule.activity.window.decorView).any { it.player is ExoPlayer })
        // A tap on the error overlay's button reaches it, not the reel's tap zones.
        rule.onNodeWithText("Open in another app").performClick()
        val external = shadowOf(rule.activity).nextStartedActivity
        // The overlay button hands the video's public URL to another app through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to videoUrl, external.action to external.dataString)
        // A tap on the left half goes back one; the image segment then runs out and moves on.
        rule.mainClock.autoAdvance = false
        rule.onRoot().performTouchInput { click(Offset(width * 0.25f, height * 0.5f)) }
        rule.mainClock.advanceTimeBy(200)
        assertTrue(shown("2 / 3"))
        // Once the clock runs again, the image page times out and the gallery moves on to 3 / 3.
        rule.mainClock.autoAdvance = true
        waitShown("3 / 3")
        rule.onNodeWithContentDescription("Close gallery").performClick()
        await(10_000) { nav.page == AppPage.ViewPlace && nav.place?.name == "Nonna Rosa Pizza" }
        waitShown("Margherita straight from the oven.")
        // Returning from the gallery must reuse the place's ViewModel, not build a new one under
        // the same key.
        assertSame(place, vm<ViewPlaceViewModel>("view_place_$NONNA"))
    }

    @Test fun limitedProfile() {
        open("Swift Bean Coffee")
        waitShown("Ben Okafor")
        rule.onNodeWithText("Ben Okafor").performClick()
        waitShown("Block user")
        val profile: LimitedProfileViewModel = vm("limited_profile_${ben.firebaseUid}")
        // Keyed by the other account's uid. It should load 11 authored places in the order checked
        // next, with 11 and 9 shown as counts.
        await(20_000) { profile.ui.value.places.size == 11 }
        assertEquals(listOf("Stone Street Tavern", "Tribeca Sourdough Bakery", "Battery Park Gardens"), profile.ui.value.places.take(3).map { it.name })
        assertTrue(shown("11") && shown("9"))
        rule.onNodeWithText("Block user").performClick()
        waitShown("Blocked")
        // Blocking again adds nothing.
        var again = false
        // Calls block a second time directly on the ViewModel. The callback sets again once the
        // call completes.
        rule.runOnUiThread { profile.block(ana.firebaseUid, ben.firebaseUid) { again = true } }
        await { again }
        // The blocked_users array must still hold the other account's uid exactly once.
        val blocked = rowsOf("app_users", "firebase_uid", ana.firebaseUid).single()["blocked_users"] as JsonArray
        assertEquals(listOf(ben.firebaseUid), blocked.map { StubJson.text(it) })

        rule.onNodeWithContentDescription("Back").performClick()
        await(10_000) { nav.page == AppPage.ViewPlace && nav.place?.id == SWIFT }
        rule.onNodeWithText("Ben Okafor").performClick()
        // scrollTo retries until the limited profile's list can scroll to the place.
        scrollTo("Tribeca Sourdough Bakery")
        rule.onNodeWithText("Tribeca Sourdough Bakery").performClick()
        // Opening a place from the limited profile navigates to that place's page by its id.
        await(10_000) { nav.page == AppPage.ViewPlace && nav.place?.id == "a0000000-0000-4000-8000-000000000006" }
        waitShown("Naturally leavened loaves, croissants and cardamom buns.")
    }

    /**
     * Collects every PlayerView in the tree, depth first. A view that is neither a PlayerView nor
     * a ViewGroup adds nothing.
     */
    private fun playerViews(v: View): List<PlayerView> =
        if (v is PlayerView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { playerViews(g.getChildAt(it)) } }.orEmpty()

    /**
     * Ids of seeded merchant and post rows, used both for server row lookups and for the
     * "view_place_" ViewModel keys.
     */
    private companion object {
        const val SWIFT = "a0000000-0000-4000-8000-000000000001"
        const val NONNA = "a0000000-0000-4000-8000-000000000002"
        const val RAMEN = "a0000000-0000-4000-8000-000000000003"
        const val MARGHERITA_POST = "b0000000-0000-4000-8000-000000000013"
    }
}
