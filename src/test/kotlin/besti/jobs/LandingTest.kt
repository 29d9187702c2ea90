package besti.jobs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import me.besti.bestiapp.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun landing() {
        rule.onNodeWithText("Skip").assertIsDisplayed()
        rule.onNodeWithText("Sign up free").assertIsDisplayed()
        rule.onNodeWithText("Log in").assertIsDisplayed()
    }
}
