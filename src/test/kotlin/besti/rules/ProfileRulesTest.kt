/*
 * Checks ProfileImageUtils' bitmap scaling and ProfileViewModel's save paths against StubServer.
 * Each save test signs the seed account in on a freshly reset server. It edits fields through the
 * view model and calls save. It then drains the main looper until an alert appears, and checks the
 * alert and the stored app_users row. The photo path registers PNG bytes with Robolectric's
 * content resolver and checks the storage object and both picture columns.
 */
package besti.rules

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import besti.stubs.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import me.besti.bestiapp.BestiApplication
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.data.profile.ProfileImageUtils
import me.besti.bestiapp.ui.profile.ProfileEditUi
import me.besti.bestiapp.ui.profile.ProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ProfileImageUtils' scaling and ProfileViewModel's save branches against the stand-in. */
@RunWith(EagerProvidersRunner::class)
class ProfileRulesTest {
    /**
     * Reads the application each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BestiApplication
    private val ana = StubServer.seedAccount

    @Test fun scaleFitsTheLongerSideAndNeverUpscales() {
        fun scaled(w: Int, h: Int, max: Int = 1024) =
            ProfileImageUtils.scaleToMaxDimension(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), max).let { it.width to it.height }
        // 4000x3000 scales by 1024/4000 to 1024x768. 5000x2 would shrink its height to 0.41 px but
        // keeps at least 1.
        assertEquals(1024 to 768, scaled(4000, 3000))
        assertEquals(750 to 1000, scaled(3000, 4000, 1000))
        assertEquals(1024 to 1, scaled(5000, 2))
        val small = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)
        // A bitmap already within the limit comes back as the same instance, not a copy.
        assertSame(small, ProfileImageUtils.scaleToMaxDimension(small))
    }

    @Test fun saveWithoutAndWithPhoto() {
        val (vm, user) = signedIn()
        vm.setName("Ana Quinn")
        // The padded phone is stored trimmed, and a save without a photo makes no storage request.
        vm.setPhone(" +12125550199 ")
        assertTrue(vm.saveAndWait(user).alertIsSuccess)
        assertEquals("Ana Quinn", anaColumn("name"))
        assertEquals("+12125550199", anaColumn("phone_number"))
        assertTrue(StubServer.requestLog.none { "/storage/v1/object/" in it })

        val uri = Uri.parse("content://media/external/images/media/7")
        // A 2048x1024 PNG is registered for the content uri so the view model can read the picked
        // image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        vm.setPickedGallery(uri)
        val saved = vm.saveAndWait(user)
        assertTrue(saved.alertIsSuccess)
        // After saving, the pick is cleared. The image is stored under profiles/<firebaseUid>.jpg
        // in ProfilePictures, with both the public url and the ref recorded.
        assertNull(saved.pickedGalleryUri)
        assertNotNull(StubServer.storageObject("ProfilePictures", "profiles/${ana.firebaseUid}.jpg"))
        assertTrue(anaColumn("profile_pic_url")!!.endsWith("/ProfilePictures/profiles/${ana.firebaseUid}.jpg"))
        assertEquals("ProfilePictures/profiles/${ana.firebaseUid}.jpg", anaColumn("profile_pic_ref"))
    }

    @Test fun saveRefusesEmptyFieldsAndReportsServerFailure() {
        val (vm, user) = signedIn()
        vm.setName("Ana Quinn")
        vm.setPhone("   ")
        // A blank phone is refused straight away, so the alert is read without waiting and no
        // PATCH reaches the server.
        vm.save(user)
        assertEquals("Please fill in all fields.", vm.ui.value.alertMessage)
        assertFalse(vm.ui.value.isSaving)
        assertTrue(StubServer.requestLog.none { it.startsWith("PATCH") })
        vm.dismissAlert()

        vm.setPhone("+12125550199")
        // Expired access tokens make the next save fail. The alert carries the server's message,
        // and the name column keeps the seeded value.
        StubServer.expireAccessTokens()
        val failed = vm.saveAndWait(user)
        assertEquals("Error", failed.alertTitle)
        assertFalse(failed.alertIsSuccess || failed.isSaving)
        assertTrue(failed.alertMessage!!.contains("JWT expired"))
        assertEquals(ana.name, anaColumn("name"))
    }

    private fun signedIn(): Pair<ProfileViewModel, AppUser> {
        // Resets the server on every call, so each test starts from seeded data.
        Harness.resetServer()
        val c = app.container
        val user = runBlocking {
            c.authRepository.signInWithEmailPassword(ana.email, ana.password)
            c.authRepository.loadAppUserForSession()!!
        }
        return ProfileViewModel(app, c.profileRepository, c.authRepository, c.limitedProfileRepository, c.appUserRepository) to user
    }

    /** Saves and runs the main looper until the view model shows its alert; returns that state and dismisses it. */
    private fun ProfileViewModel.saveAndWait(user: AppUser): ProfileEditUi {
        save(user)
        val end = System.currentTimeMillis() + 20_000
        // The loop ends as soon as any alert title is set, and fails after 20 seconds without one.
        while (ui.value.alertTitle == null) {
            check(System.currentTimeMillis() < end) { "no alert after save" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Dismissing the alert lets the next save's alert be detected.
        return ui.value.also { dismissAlert() }
    }

    /**
     * Reads one column of the seed account's app_users row as text. single() requires exactly one
     * matching row.
     */
    private fun anaColumn(column: String): String? =
        StubServer.rowsWhere("app_users", "firebase_uid", ana.firebaseUid).single()[column]?.jsonPrimitive?.content
}
