/*
 * Exercises the add-place wizard through AddPlaceViewModel and the stores it is built from, all
 * taken from the AuthSteps container. PlacesAutocompleteClient is tested against StubServer's
 * canned address data. Each test starts from a reset server and cleaned wizard files. The view
 * model does its draft work on the main looper, so until() idles Robolectric's main looper while
 * polling for a result. tearDown then waits off the main thread for pending store work.
 */
package besti.rules

import android.os.Looper
import besti.harness.AuthSteps
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import besti.harness.WizardSteps
import besti.stubs.StubJson
import besti.stubs.StubSeed
import besti.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.data.places.PlacesAutocompleteClient
import me.besti.bestiapp.data.wizard.PersistedAddPlaceDraft
import me.besti.bestiapp.data.wizard.PersistedPickedMedia
import me.besti.bestiapp.data.wizard.PlaceUploadJob
import me.besti.bestiapp.ui.wizard.AddPlaceViewModel
import me.besti.bestiapp.ui.wizard.draftMediaDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rules under J13/J14: wizard step validity and hashtags, the draft and queue stores, Google Places parsing. */
@RunWith(EagerProvidersRunner::class)
class WizardRulesTest {
    /**
     * These are getters, so each use reads the current application and container rather than a
     * value captured when the test instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val c get() = AuthSteps.container

    @Before fun setUp() {
        Harness.resetServer()
        WizardSteps.clean()
    }
    /** View models read and write the draft with transforms on the main thread: let them finish before the looper resets. */
    @org.junit.After fun tearDown() {
        WizardSteps.offMain { c.addPlaceDraftStore.read(); c.placeUploadQueueStore.readJobs() }
    }

    /**
     * A fresh view model, wired only to the container's repositories, stores and upload manager.
     */
    private fun vm() = AddPlaceViewModel(app, c.placeSearchRepository, c.placesAutocompleteClient, c.addPlaceDraftStore, c.placeUploadManager)

    /**
     * Polls cond for up to 10 seconds. Between checks it idles the main looper so posted
     * view-model work can run, then sleeps 20 ms. Past the deadline, check throws "condition not
     * met".
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun stepValidityHashtagsAndSubmitChecks() {
        val vm = vm()
        val d = { vm.draft.value }
        vm.setName("   ")
        vm.setDescription(" ")
        // A blank name or description, no hashtags and no media each leave their step invalid.
        assertFalse(vm.nameStepValid() || vm.descriptionStepValid() || vm.hashtagsStepValid() || vm.imagesStepValid())
        vm.setName(" Cafe ")
        vm.setDescription("Cosy")
        assertTrue(vm.nameStepValid() && vm.descriptionStepValid())
        // The input "new york\t" is committed below as "newyork": inner whitespace is removed, and
        // the input is cleared on success.
        vm.setHashtagInput("new york\t")
        vm.commitHashtagInput()
        assertEquals(listOf("newyork") to "", d().hashtags to d().hashtagInput)
        // "NewYork" equals the existing tag with case ignored, so it is not added and the input is
        // kept.
        vm.setHashtagInput("NewYork")
        vm.commitHashtagInput()
        assertEquals(listOf("newyork") to "NewYork", d().hashtags to d().hashtagInput)
        // Whitespace-only input adds nothing, leaving one hashtag.
        vm.setHashtagInput(" \n")
        vm.commitHashtagInput()
        assertTrue(vm.hashtagsStepValid() && d().hashtags.size == 1)
        // Removal ignores case: "NEWYORK" removes "newyork" and empties the list.
        vm.removeHashtag("NEWYORK")
        assertFalse(vm.hashtagsStepValid())
        vm.setStreet("1 Main St")
        // A street alone does not make the location fields valid.
        assertFalse(vm.locationFieldsValid())
        vm.setCity("Springfield")
        vm.setCountryCode("usa")
        // City plus a country code are enough, and "usa" is normalised to "US".
        assertTrue(vm.locationFieldsValid() && d().countryCode == "US")
        val ana = AppUser(userId = "firebase-uid", supabaseUserId = StubServer.seedAccount.userId)
        // This user has no Supabase id in UUID form, so submit stops at the account check before
        // looking at location or media.
        vm.submit(AppUser(userId = "not-a-uuid")) {}
        assertEquals("Missing account id — sign in again.", d().error)
        vm.submit(ana) {}
        // The text fields are valid, but without coordinates submit reports the missing location.
        assertEquals("Location missing. Use address lookup or current location.", d().error)
        vm.setCoordinates(40.7, -74.0)
        vm.submit(ana) {}
        // With coordinates set, the last check left is the media, and none was picked.
        assertEquals("Add at least one photo or video.", d().error)
    }

    @Test fun draftRoundTripsAndRestoresWithoutVanishedMedia() {
        // Only kept.jpg exists in the draft media folder. gone.mp4 and its thumbnail are never
        // written.
        File(draftMediaDir(app), "kept.jpg").writeBytes(WizardSteps.jpeg())
        val saved = PersistedAddPlaceDraft(
            name = "Cafe", description = "Cosy", hashtags = listOf("coffee"), hashtagInput = "te", street = "1 Main St", zip = "62701",
            city = "Springfield", countryCode = "US", latitude = 39.8, longitude = -89.6, wizardPage = "AddPlaceLocation",
            media = listOf(PersistedPickedMedia("a", "kept.jpg", false), PersistedPickedMedia("b", "gone.mp4", true, "gone_thumb.jpg")),
        )
        runBlocking { c.addPlaceDraftStore.write(saved) }
        // Writing then reading the draft returns an equal value, media and page included.
        assertEquals(saved, runBlocking { c.addPlaceDraftStore.read() })
        val vm = vm()
        // The view model loads the saved draft asynchronously, so the test waits until it reports
        // one.
        until { vm.hasSavedDraft.value }
        // Media whose file has vanished are dropped on restore, leaving only "a".
        assertEquals(listOf("a"), vm.pickedMedia.value.map { it.id })
        // The draft's text, hashtag and location fields match the saved ones. Media and page are
        // compared as cleared on both sides.
        assertEquals(saved.copy(media = emptyList(), wizardPage = ""), vm.draft.value.run {
            PersistedAddPlaceDraft(name, description, hashtags, hashtagInput, street, zip, city, countryCode, latitude, longitude, "")
        })
        // The saved page name resolves to AppPage.AddPlaceLocation. It is handed out once, and the
        // next call returns null.
        assertEquals(AppPage.AddPlaceLocation, vm.consumeResumePage())
        assertNull(vm.consumeResumePage())
        vm.discardDraft()
        // Discarding clears the stored draft; the read runs off the main thread.
        assertNull(WizardSteps.offMain { c.addPlaceDraftStore.read() })
        assertFalse(vm.hasSavedDraft.value)
    }

    @Test fun uploadQueueUpsertsInPlaceAndRemoves() {
        val q = c.placeUploadQueueStore
        // A job whose only distinct values are its id and phase.
        fun job(id: String, phase: String = "PENDING") =
            PlaceUploadJob(id, id, id, "", emptyList(), "", "", "", "US", 1.0, 2.0, "a", emptyList(), phase = phase)
        runBlocking {
            q.upsertJob(job("a"))
            q.upsertJob(job("b"))
            // Upserting an existing id replaces that job in its original position rather than
            // appending it.
            q.upsertJob(job("a", "FAILED"))
            assertEquals(listOf("a" to "FAILED", "b" to "PENDING"), q.readJobs().map { it.id to it.phase })
            q.removeJob("a")
            // Removing an unknown id is a no-op.
            q.removeJob("missing")
            assertEquals(listOf("b"), q.readJobs().map { it.id })
            q.removeJob("b")
            assertEquals(emptyList<PlaceUploadJob>(), q.readJobs())
        }
    }

    @Test fun placesAutocompleteParsesPredictionsAndAddressComponents() = runBlocking {
        val client = PlacesAutocompleteClient()
        assertEquals(emptyList<Any>(), client.autocomplete(" 3 ", "s", null, null))
        assertTrue(StubServer.requestLog.none { it.contains("/maps/api/place/") })
        // "350 5th" with a location gives exactly one prediction.
        val p = client.autocomplete("350 5th", "s", 40.71, -74.0).single()
        assertEquals(PlacesAutocompleteClient.Prediction("gp-350-5th-ave", "350 5th Ave", "New York, NY 10118, United States"), p)
        assertEquals(
            PlacesAutocompleteClient.ResolvedPlace(40.748817, -73.985428, "350 5th Ave", "New York", "10118", "US"),
            client.resolvePlace(p.placeId, "s"),
        )
        // Only a route and a city: the street is the route alone, the country falls back to US.
        synchronized(StubServer.lock) {
            // A seeded address with only a route, a city and coordinates. Shared seed data is
            // changed under StubServer.lock.
            StubSeed.addresses += JsonObject(mapOf("place_id" to "gp-pearl", "route" to "Pearl St", "city" to "New York", "lat" to 40.7, "lng" to -74.0).mapValues { StubJson.el(it.value) })
        }
        // With no zip in the result, zip reads as "".
        assertEquals(PlacesAutocompleteClient.ResolvedPlace(40.7, -74.0, "Pearl St", "New York", "", "US"), client.resolvePlace("gp-pearl", null))
        // An unknown place id resolves to null rather than throwing.
        assertNull(client.resolvePlace("gp-unknown", null))
    }
}
