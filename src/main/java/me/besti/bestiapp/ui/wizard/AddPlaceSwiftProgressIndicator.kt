/*
 * Draws a row of dots that shows progress through the swift add-place wizard, and draws nothing on
 * any other page. swiftStepIndex maps the current page to a step position. The composable colors
 * every dot up to that position pink and the rest in the outline color, with a thin line between
 * neighbors. The step list only sets how many dots appear, so it must stay as long as the page
 * mapping.
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.ui.theme.BestiSwiftPink

@Composable
fun AddPlaceSwiftProgressIndicator(currentPage: AppPage) {
    // Pages outside the swift add-place flow show no indicator.
    val index = swiftStepIndex(currentPage) ?: return
    val active = BestiSwiftPink
    val inactive = MaterialTheme.colorScheme.outlineVariant
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, on AddPlaceDescription the index is 2, so dots 0 to 2 are pink and dots 3
        // to 5 are gray.
        AddPlaceSwiftStepOrder.forEachIndexed { stepIndex, _ ->
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (stepIndex <= index) active else inactive),
            )
            // Lines go only between dots, so six steps give five lines, all in the inactive color.
            if (stepIndex < AddPlaceSwiftStepOrder.lastIndex) {
                Box(
                    Modifier
                        .padding(horizontal = 2.dp)
                        .width(12.dp)
                        .height(1.dp)
                        .background(inactive),
                )
            }
        }
    }
}

/**
 * Only the size of this list is read; its names are never matched against pages.
 */
private val AddPlaceSwiftStepOrder =
    listOf("instructions", "name", "description", "hashtags", "location", "images")

private fun swiftStepIndex(page: AppPage): Int? =
    when (page) {
        AppPage.AddPlaceInstructions -> 0
        AppPage.AddPlaceName -> 1
        AppPage.AddPlaceDescription -> 2
        AppPage.AddPlaceHashtags -> 3
        AppPage.AddPlaceLocation -> 4
        AppPage.AddPlaceImages -> 5
        else -> null
    }
