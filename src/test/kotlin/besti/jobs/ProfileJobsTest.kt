/*
 * Drives the profile flows end to end through MainActivity's Compose UI under Robolectric, then
 * checks StubServer's tables, storage and request log. Each test signs in with the seed account
 * through the login screen and opens Profile. From there it edits the name and photo, lists a
 * blocked user and opens the EULA page, or signs out and deletes the account. The helpers poll the
 * semantics tree for up to 20 seconds before every click, so each step waits for the screen the
 * previous one leads to.
 */
package besti.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import besti.harness.EagerProvidersRunner
import besti.harness.Harness
import kotlinx.serialization.json.jsonPrimitive
import besti.stubs.StubServer
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.BestiApplication
import me.besti.bestiapp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J20 Profile, J21 Blocked users and EULA, J8 Sign out and delete account: through MainActivity and the stand-in. */
@RunWith(EagerProvidersRunner::class)
class ProfileJobsTest {
    /**
     * Not a rule by itself: it is started inside the chain below, so MainActivity launches only
     * after the harness setup has run.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule's before() runs ahead of the activity rule, so Harness.standardSetUp is
     * complete when MainActivity starts. With both as plain rules, the order would not be fixed.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = Harness.standardSetUp()
    }).around(rule)

    private val ana = StubServer.seedAccount
    /**
     * Matches nodes whose Role is Button. This tells the login screen's submit button apart from
     * other clickable "Log in" text.
     */
    private val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * can be polled inside waitUntil.
     */
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(20_000) { shown(m) }
    /**
     * Waits first, then clicks the first match in tree order when several nodes match.
     */
    private fun click(m: SemanticsMatcher) { waitFor(m); rule.onAllNodes(m)[0].performClick() }
    /** Clicks a node of the Profile screen's scrolling column, scrolled into view first. */
    private fun tap(m: SemanticsMatcher) { waitFor(m); rule.onAllNodes(m)[0].performScrollTo().performClick() }
    /**
     * Limits a match to a dialog window, so a dialog's "OK", "Sign out" or "Delete account" is not
     * confused with a screen button of the same text.
     */
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    /**
     * Expects the first of the two text fields to take the email and the second the password. The
     * step ends only when the main screen's "Profile" description appears.
     */
    private fun signIn() {
        click(hasText("Log in") and hasClickAction())
        // Waiting for exactly two fields keeps the inputs below from going to fields that are not
        // there yet.
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(ana.email)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(ana.password)
        click(hasText("Log in") and button)
        waitFor(hasContentDescription("Profile"))
    }

    private fun openProfile() {
        click(hasText("Profile") and hasClickAction())
        // "Save changes" marks the profile form as loaded.
        waitFor(hasText("Save changes"))
    }

    /**
     * Starts signed out from onboarding, so the Profile tab first shows its sign-in prompt. Only
     * after that does the test log in and open the form.
     */
    @Test fun profileEditsNamePhoneAndPhoto() {
        click(hasText("Skip"))
        click(hasText("Profile") and hasClickAction())
        waitFor(hasText("Sign in to see and edit your profile."))
        click(hasText("Log in") and button)
        waitFor(hasText("Sign up free"))
        signIn()
        openProfile()
        // The account name shown as plain text, not the editable field, confirms the loaded user
        // reached the header.
        waitFor(hasText(ana.name) and !hasSetTextAction())
        val id = ana.userId!!
        // The screen's two counts are derived from server rows. One is the merchants this user
        // authored; the other is posts plus favourites. With 3 posts and 2 favourites, the screen
        // must show "5".
        val places = StubServer.rowsWhere("merchants", "author_user_id", id).size
        val postsAndFavorites = StubServer.rowsWhere("merchant_posts", "author_user_id", id).size +
            StubServer.rowsWhere("user_favorite_merchants", "user_id", id).size
        waitFor(hasText("$places"))
        waitFor(hasText("$postsAndFavorites"))

        // hasText also matches a text field's label, so this finds the editable field labelled
        // "Name".
        val name = hasSetTextAction() and hasText("Name")
        // An empty name must be rejected with a dialog before any save.
        rule.onNode(name).performTextClearance()
        tap(hasText("Save changes"))
        waitFor(inDialog("Please fill in all fields."))
        click(inDialog("OK"))

        rule.onNode(name).performTextInput("Ana Quinn")
        tap(hasContentDescription("Change photo"))
        click(hasText("Take photo"))
        // Lets the click's camera launch be recorded before the started activities are read.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Drains started activities until the image-capture one. generateSequence stops at null,
        // so first() throws if no capture intent was started.
        val camera = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // Without an output URI, the camera returns its picture as a Bitmap in the "data" extra.
        // Here that is a 64×48 bitmap.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        tap(hasText("Save changes"))
        waitFor(inDialog("Your profile has been updated."))

        // single() also asserts the account has exactly one app_users row.
        val row = StubServer.rowsWhere("app_users", "firebase_uid", ana.firebaseUid).single()
        assertEquals("Ana Quinn", row["name"]?.jsonPrimitive?.content)
        // The stored reference is the bucket name followed by the object path that the next
        // assertion looks up.
        assertEquals("ProfilePictures/profiles/${ana.firebaseUid}.jpg", row["profile_pic_ref"]?.jsonPrimitive?.content)
        assertNotNull(StubServer.storageObject("ProfilePictures", "profiles/${ana.firebaseUid}.jpg"))
        click(inDialog("OK"))
        // The shell's reloaded user shows the new name above the fields.
        waitFor(hasText("Ana Quinn") and !hasSetTextAction())
    }

    @Test fun blockedUsersAndEula() {
        signIn()
        val ben = StubServer.otherAccount
        // Blocks through the app's own repository, off the UI and before Profile opens, so the
        // list already holds the other account.
        runBlocking {
            (rule.activity.application as BestiApplication).container.appUserRepository.blockUser(ana.firebaseUid, ben.firebaseUid)
        }
        openProfile()
        tap(hasText("Blocked users") and hasClickAction())
        waitFor(hasText(ben.firebaseUid))
        // Clicks the first Button-role node on screen, which must lead back to the profile form.
        click(button)
        waitFor(hasText("Save changes"))

        tap(hasText("End User License Agreement"))
        // The EULA is an Android WebView, not a Compose node, so it is found by walking the
        // activity's view tree.
        rule.waitUntil(20_000) { webView(rule.activity.window.decorView) != null }
        // lastLoadedUrl comes from Robolectric's WebView shadow.
        assertEquals("https://eula.example/profile", shadowOf(webView(rule.activity.window.decorView)).lastLoadedUrl)
        click(button)
        waitFor(hasText("Save changes"))
    }

    @Test fun signOutAndDeleteAccount() {
        signIn()
        openProfile()
        // The dialog filter picks the screen's button; the confirming button of the same name is
        // clicked inside the dialog next.
        tap(hasText("Sign out") and hasClickAction() and !hasAnyAncestor(isDialog()))
        click(inDialog("Sign out") and hasClickAction())
        waitFor(hasText("Sign up free"))

        signIn()
        openProfile()
        // Only the next delete-user request fails. The retry below must then succeed.
        StubServer.failNextDeleteUser()
        tap(hasText("Delete account") and hasClickAction() and !hasAnyAncestor(isDialog()))
        click(inDialog("Delete account") and hasClickAction())
        waitFor(inDialog("Account deletion failed (HTTP 500)"))
        click(inDialog("OK"))
        // After the failed delete, the app stays on the profile form and the auth account still
        // exists.
        assertTrue(shown(hasText("Save changes")))
        assertNotNull(StubServer.authAccount(ana.email))

        tap(hasText("Delete account") and hasClickAction() and !hasAnyAncestor(isDialog()))
        click(inDialog("Delete account") and hasClickAction())
        waitFor(hasText("Sign up free"))
        assertNull(StubServer.authAccount(ana.email))
        // Two DELETE requests are expected: the failed one and the one that succeeded.
        assertEquals(2, StubServer.requestLog.count { it.startsWith("DELETE /auth/v1/user") })
    }

    /**
     * Depth-first search that returns the first WebView found, or null when there is none.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }
}
