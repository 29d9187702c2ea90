/*
 * Drives the add-place wizard and its background upload through MainActivity under Robolectric,
 * with DeviceGeocoder and DeviceVideoFrames installed as shadows. Before each activity launch, a
 * rule writes a saved draft with one photo and one video into the draft store and the draft media
 * folder. One test walks every wizard page, checks autosave and resumes after a relaunch. Another
 * submits the saved draft and follows the upload to the server. The last queues upload jobs with a
 * missing file, dismisses one and retries the other. Results are read from the draft store, the
 * upload queue store and StubServer's tables and storage.
 */
package besti.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import besti.harness.AuthSteps
import besti.harness.DeviceGeocoder
import besti.harness.DeviceVideoFrames
import besti.harness.EagerProvidersRunner
import besti.harness.WizardSteps
import besti.stubs.StubServer
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.MainActivity
import me.besti.bestiapp.data.wizard.PersistedAddPlaceDraft
import me.besti.bestiapp.data.wizard.PersistedPickedMedia
import me.besti.bestiapp.data.wizard.PlaceUploadJob
import me.besti.bestiapp.data.wizard.PlaceUploadManager
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.wizard.draftMediaDir
import me.besti.bestiapp.ui.wizard.pendingUploadDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J13 add-place wizard and J14 submit with background upload, through MainActivity and the stand-in. */
@RunWith(EagerProvidersRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [DeviceGeocoder::class, DeviceVideoFrames::class])
class WizardJobsTest {
    /**
     * signedIn = null leaves no stored session. signIn stores one before waiting for the main
     * screen.
     */
    @get:Rule(order = 0) val backend = AuthSteps.backend(signedIn = null)
    /**
     * Order 1 runs after the backend rule and before the activity rule. The saved draft is
     * therefore on disk when the app first starts.
     */
    @get:Rule(order = 1) val wizard = object : ExternalResource() {
        override fun before() { WizardSteps.clean(); saveHarborDraft() }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    private val next = hasText("Next") and hasClickAction()
    /**
     * An empty substring matches any node that has text or a description at all. The negations
     * therefore leave clickable nodes with neither: the icon-only buttons.
     */
    private val unlabeled = hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)

    /** Signed in (the stored session loads once the process has an activity started). */
    private fun signIn() { AuthSteps.storeSession(); AuthSteps.awaitMain(rule) }

    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher, ms: Long = 20_000) = rule.waitUntil(ms) { shown(m) }
    private fun waitFor(text: String, ms: Long = 20_000) = waitFor(hasText(text), ms)
    private fun click(m: SemanticsMatcher) { waitFor(m); rule.onAllNodes(m)[0].performClick() }
    private fun click(text: String) = click(hasText(text) and hasClickAction())
    private fun field(label: String, value: String? = null) =
        hasSetTextAction() and hasText(label).let { if (value == null) it else it and hasText(value) }
    /**
     * The add button is the one unlabeled clickable among the siblings of the "Favorites" node.
     * filterToOne fails unless there is exactly one.
     */
    private fun addButton() = rule.onNode(hasText("Favorites")).onParent().onChildren().filterToOne(unlabeled)

    /** The unlabeled button right of [text] on its row (a pill's or tile's remove), or the top-most one (back arrow). */
    private fun unlabeledButton(beside: String? = null): SemanticsNodeInteraction {
        val nodes = rule.onAllNodes(unlabeled).fetchSemanticsNodes().map { it.boundsInRoot }
        val t = beside?.let { rule.onNode(hasText(it)).fetchSemanticsNode().boundsInRoot }
        val i = if (t == null) nodes.indices.minBy { nodes[it].top } else
            nodes.indices.filter { nodes[it].left >= t.right && nodes[it].top < t.bottom && nodes[it].bottom > t.top }.minBy { nodes[it].left }
        return rule.onAllNodes(unlabeled)[i]
    }

    /** Answers the activity the app started for a result as the device would; [write] fills its output. */
    private fun answer(activity: Activity, write: (Intent) -> Intent?) {
        rule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = write(started.intent)
        rule.runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data) }
    }

    /**
     * The app passes EXTRA_OUTPUT, so the picture is written to that URI. No result data is
     * returned, just as a camera does when given an output.
     */
    private fun cameraWrites(bytes: ByteArray): (Intent) -> Intent? = { intent ->
        val out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(out)!!.use { it.write(bytes) }
        null
    }

    /**
     * The media names in PersistedPickedMedia must match the files written into draftMediaDir
     * here. The draft reopens on the images page with the photo first and the video, with its
     * thumbnail, second.
     */
    private fun saveHarborDraft() {
        val dir = draftMediaDir(app)
        File(dir, "p1.jpg").writeBytes(WizardSteps.jpeg())
        File(dir, "v1.mp4").writeBytes(WizardSteps.video)
        File(dir, "v1_thumb.jpg").writeBytes(WizardSteps.jpeg())
        val draft = PersistedAddPlaceDraft(
            name = "Harbor Light Cafe", description = "Lamp-lit espresso by the water", hashtags = listOf("harbor", "coffee"),
            street = "12 Harbor Way", zip = "10004", city = "New York", countryCode = "US", latitude = 40.7135, longitude = -74.0055,
            wizardPage = "AddPlaceImages",
            media = listOf(PersistedPickedMedia("p1", "p1.jpg", false), PersistedPickedMedia("v1", "v1.mp4", true, "v1_thumb.jpg")),
        )
        runBlocking { AuthSteps.container.addPlaceDraftStore.write(draft) }
    }

    /**
     * The saved draft is discarded first, so the walk starts from an empty name page.
     */
    @Test fun wizardStepsAutosaveAndResumeAfterRelaunch() {
        signIn()
        addButton().performClick()
        waitFor("Saved draft: Harbor Light Cafe")
        click("Discard draft")
        rule.waitUntil(10_000) { !shown(hasText("Resume draft")) }
        click("Start fresh")
        // Name: Next held back until a name is typed; similar places are hinted.
        waitFor(next)
        // Next stays disabled while the name is empty.
        rule.onNode(next).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("Swift Bean")
        // Typing part of a name shows a similar existing place as a hint.
        waitFor("Swift Bean Coffee")
        click(next)
        rule.onNode(hasSetTextAction()).performTextInput("Tiny espresso bar")
        // With no text given, the top-most unlabeled button is the back arrow. Going back must
        // keep the typed name, and going forward must keep the description.
        unlabeledButton().performClick()
        waitFor(hasSetTextAction() and hasText("Swift Bean"))
        click(next)
        waitFor(hasText("Tiny espresso bar"))
        click(next)
        // Hashtags: pills, duplicates ignoring case dropped, a pill removed.
        waitFor(field("Add a hashtag"))
        rule.onNode(next).assertIsNotEnabled()
        // Each tag is entered by replacing the field's text and pressing the field's Next action.
        // "Coffee" repeats "coffee" ignoring case, so only the first spelling stays as a pill.
        for (t in listOf("coffee", "Coffee", "wifi")) {
            rule.onNode(field("Add a hashtag")).performTextReplacement(t)
            rule.onNode(hasContentDescription("Next")).performClick()
        }
        waitFor("#wifi")
        assertTrue(shown(hasText("#coffee")) && !shown(hasText("#Coffee")))
        unlabeledButton(beside = "#wifi").performClick()
        rule.waitUntil(10_000) { !shown(hasText("#wifi")) }
        click(next)
        // Location: an address the geocoder cannot find shows the error; then Places, zip lookup, current location.
        rule.onNode(field("Street")).performTextInput("9 Nowhere Lane")
        rule.onNode(field("City")).performTextInput("Gotham")
        click(next)
        waitFor("Could not find that address. Try adjusting street or city.")
        rule.onNode(field("Street")).performTextReplacement("350 5th")
        // Choosing the suggestion fills coordinates, city and ZIP from its details.
        click("350 5th Ave")
        waitFor("Location: 40.74882, -73.98543")
        waitFor(field("City", "New York"))
        waitFor(field("ZIP code", "10118"))
        // From here the geocoder answers only ZIP queries starting with 10001, and returns an
        // empty list for anything else.
        DeviceGeocoder.byName = { if (it.startsWith("10001")) listOf(DeviceGeocoder.address(city = "Chelsea")) else emptyList() }
        rule.onNode(field("ZIP code")).performTextReplacement("10001")
        // The ZIP lookup button sits inside the ZIP field.
        click(hasClickAction() and hasAnyAncestor(field("ZIP code")))
        waitFor(field("City", "Chelsea"))
        // Current location uses the nearby address list. Its number and street combine as "1
        // Centre St", and the coordinates show with five decimals.
        DeviceGeocoder.near = listOf(DeviceGeocoder.address("Centre St", "1", "New York", "10007"))
        click("Use current location")
        waitFor("Location: 40.71280, -74.00600")
        waitFor(field("Street", "1 Centre St"))
        click(next)
        // Images: picker, camera photo and camera video imported with thumbnails; remove; reorder; cover first.
        waitFor(hasText("Submit") and hasClickAction())
        // Submit stays disabled until at least one media item is added.
        rule.onNode(hasText("Submit") and hasClickAction()).assertIsNotEnabled()
        val activity = rule.activity
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(WizardSteps.jpeg()) }
        click("Add media"); click("Gallery")
        // The gallery answer is a FileProvider URI under the app's authority, which the app reads
        // through its content resolver.
        answer(activity) { Intent().setData(FileProvider.getUriForFile(app, "me.besti.bestiapp.fileprovider", picked)) }
        // The first media item is labelled Cover.
        waitFor("Cover")
        click("Add media"); click("Take photo")
        // The activity is recreated while the camera is open; the photo still arrives.
        rule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        rule.activityRule.scenario.recreate()
        answer(rule.activity, cameraWrites(WizardSteps.jpeg(64, 48)))
        waitFor("2")
        click("Add media"); click("Record video")
        answer(rule.activity, cameraWrites(WizardSteps.video))
        waitFor("3")
        // Importing the recorded video writes a thumbnail file ending in _thumb.jpg into the draft
        // folder.
        assertTrue(draftMediaDir(app).listFiles()!!.any { it.name.endsWith("_thumb.jpg") })
        // Removing item 2, the photo, moves the video to 2, so "3" disappears.
        unlabeledButton(beside = "2").performClick()
        rule.waitUntil(10_000) { !shown(hasText("3")) }
        val from = rule.onNode(hasText("2")).fetchSemanticsNode().boundsInRoot.center
        val to = rule.onNode(hasText("Cover")).fetchSemanticsNode().boundsInRoot.center
        // Long press, then drag the video onto the cover.
        rule.onNode(hasText("2")).performTouchInput {
            down(center); advanceEventTime(1_000); moveBy(Offset(0f, 1f)); advanceEventTime(100)
            repeat(10) { moveBy(Offset((to.x - from.x) / 10, (to.y - from.y) / 10)) }
            advanceEventTime(500); up()
        }
        val store = AuthSteps.container.addPlaceDraftStore
        // Each poll advances 500 ms so the autosave's debounce can fire. The test waits until the
        // stored draft lists the video first and the photo second on the images page.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the autosave's debounce
            WizardSteps.offMain { store.read() }?.let { it.wizardPage == "AddPlaceImages" && it.media.map { m -> m.isVideo } == listOf(true, false) } == true
        }
        // Closing and relaunching the app offers Resume, which restores the page, fields and media.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var shell: ShellViewModel? = null
            scenario.onActivity { shell = ViewModelProvider(it)[ShellViewModel::class.java] }
            // A loaded user and the Favorites entry mean the relaunched activity reached the
            // signed-in main screen.
            rule.waitUntil(20_000) { shell!!.user.value != null && shown(hasText("Favorites")) }
            addButton().performClick()
            // The draft was saved under the typed "Swift Bean", since the similar-place hint was
            // never chosen.
            waitFor("Saved draft: Swift Bean")
            click("Resume draft")
            waitFor("Cover")
            waitFor("2")
            // Going back from the images page must show the location fields as they were saved.
            unlabeledButton().performClick()
            waitFor(field("Street", "1 Centre St"))
            waitFor(field("City", "New York"))
        }
    }

    @Test fun submitUploadsInBackgroundAndTheNewPlaceIsFound() {
        signIn()
        addButton().performClick()
        // Resumes the draft written by the rule, with its photo and video.
        click("Resume draft")
        // Staging fails (a file stands where its folder goes): the error shows and Submit works again after.
        val blocker = File(app.filesDir, "pending_uploads").apply { writeText("") }
        click(hasText("Submit") and hasClickAction() and isEnabled())
        waitFor(hasText("Not a directory", substring = true))
        blocker.delete()
        // isEnabled waits until Submit accepts a second press after the failure.
        click(hasText("Submit") and hasClickAction() and isEnabled())
        waitFor(hasText("Harbor Light Cafe: ", substring = true))
        waitFor("Harbor Light Cafe: uploaded", 40_000)
        // A JsonElement's toString keeps the quotes of a string, so trim strips them to get the
        // id.
        val id = StubServer.rowsWhere("merchants", "name", "Harbor Light Cafe").single()["id"].toString().trim('"')
        assertEquals(2, StubServer.rowsWhere("merchant_tags", "merchant_id", id).size)
        val images = StubServer.rowsWhere("merchant_images", "merchant_id", id).sortedBy { it["sort_order"].toString() }
        // Sorted by sort_order, the photo comes before the video. toString keeps the JSON quotes
        // around each mime type.
        assertEquals(listOf("\"image/jpeg\"", "\"video/mp4\""), images.map { it["mime_type"].toString() })
        // Two media rows but three stored objects under the place's folder.
        assertEquals(3, StubServer.storagePaths(StubServer.MEDIA_BUCKET).count { it.startsWith("places/$id/") })
        // The upload banner goes away after success. Searching then finds the new place, and the
        // wizard no longer offers a draft to resume.
        rule.waitUntil(20_000) { !shown(hasText("Harbor Light Cafe: ", substring = true)) }
        rule.onNode(hasSetTextAction()).performTextInput("Harbor Light")
        waitFor("Harbor Light Cafe")
        addButton().performClick()
        waitFor("Start fresh")
        assertFalse(shown(hasText("Resume draft")))
    }

    @Test fun failedUploadRetriesFromWhereItStoppedAndIsDismissed() {
        signIn()
        val c = AuthSteps.container
        // Stages two JPEGs for a new job id and queues the job. It then deletes the second staged
        // file, so the upload stops at that file, and returns the job with the deleted file.
        fun failingJob(name: String): Pair<PlaceUploadJob, File> {
            val id = UUID.randomUUID().toString()
            val sources = (0..1).map { File(app.cacheDir, "$name$it.jpg").apply { writeBytes(WizardSteps.jpeg()) } to false }
            val staged = runBlocking { PlaceUploadManager.stageMediaFiles(app, id, sources) }
            val job = PlaceUploadJob(id, name, name, "", listOf("pier"), "1 Pier", "10004", "New York", "US", 40.70, -74.01,
                StubServer.seedAccount.userId!!, staged)
            WizardSteps.offMain { c.placeUploadQueueStore.upsertJob(job) }
            return job to File(pendingUploadDir(app, id), staged[1].fileName).also { it.delete() }
        }
        val (pier, removed) = failingJob("Pier Cafe")
        failingJob("Dock Deli")
        // After this call, both queued jobs are expected to run and fail on their missing second
        // file.
        c.placeUploadManager.reconcilePendingWork()
        val pierFailed = "Pier Cafe: upload failed (Missing media file for upload)"
        val dockFailed = "Dock Deli: upload failed (Missing media file for upload)"
        waitFor(pierFailed, 40_000)
        waitFor(dockFailed, 40_000)
        // Dismiss removes the job from the queue store, not just its banner, so one job remains.
        click(hasText("Dismiss") and hasAnySibling(hasText(dockFailed)))
        rule.waitUntil(10_000) { !shown(hasText(dockFailed)) && WizardSteps.offMain { c.placeUploadQueueStore.readJobs() }.size == 1 }
        // Restoring the deleted file lets Retry complete the Pier job.
        removed.writeBytes(WizardSteps.jpeg())
        click(hasText("Retry") and hasAnySibling(hasText(pierFailed)))
        waitFor("Pier Cafe: uploaded", 40_000)
        // The finished job records the merchant id it created.
        val id = WizardSteps.offMain { c.placeUploadQueueStore.readJobs() }.single { it.id == pier.id }.merchantId!!
        // The retry reused the merchant created before the failure instead of inserting a second
        // one.
        assertEquals(1, StubServer.rowsWhere("merchants", "name", "Pier Cafe").size)
        assertEquals(listOf("0", "1"), StubServer.rowsWhere("merchant_images", "merchant_id", id).map { it["sort_order"].toString() }.sorted())
        // The first photo went up once, before the failure: the retry resumed at the second.
        assertEquals(2, StubServer.storagePaths(StubServer.MEDIA_BUCKET).count { it.startsWith("places/$id/") })
    }
}
