/*
 * Keeps the icons, labels and button contents for the add-place wizard steps as object properties,
 * so each lambda is created once on first access and callers receive the same instance on every
 * recomposition. Slots typed RowScope.() -> Unit are for button content that lays its children out
 * in a row, and plain () -> Unit slots fit icon and label parameters. Texts are read through
 * stringResource inside the lambda, so they follow the locale current at composition time.
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.ModeEdit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.besti.bestiapp.R
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/** Compose content slots used by the add-place step content. */
object AddPlaceStepContentSingletons {
    /**
     * The white tint is fixed here, so unlike an Icon with no tint, this arrow does not follow the
     * surrounding content colour.
     */
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
    }
    /**
     * The heart and edit icons share the 28 dp size and pink tint, so they render with the same
     * size and colour.
     */
    val favoriteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Favorite, contentDescription = null, modifier = Modifier.size(28.dp), tint = BestiSwiftPink)
    }
    val modeEditIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ModeEdit, contentDescription = null, modifier = Modifier.size(28.dp), tint = BestiSwiftPink)
    }
    val resumeButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.add_place_resume), color = Color.White) }
    val startFreshButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.add_place_start_fresh)) }
    val searchSpotsLabel: @Composable () -> Unit = { Text(stringResource(R.string.add_place_search_spots_label)) }

    val nameNextButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.next)) }

    /**
     * Same text as nameNextButtonText and hashtagsNextButtonText. Each val is still its own lambda
     * instance.
     */
    val descriptionNextButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.next)) }

    val hashtagFieldLabel: @Composable () -> Unit = { Text(stringResource(R.string.add_place_hashtag_field)) }
    /**
     * This is the only icon here with a contentDescription, so screen readers announce it as the
     * next action.
     */
    val nextIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = stringResource(R.string.next))
    }

    val hashtagsNextButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.next)) }

    /**
     * This is the same close icon as closeIcon but fixed at 18 dp, while closeIcon keeps the
     * default Icon size.
     */
    val closeIconSmall: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    }
    val streetLabel: @Composable () -> Unit = { Text(stringResource(R.string.add_place_street)) }
    val zipLabel: @Composable () -> Unit = { Text(stringResource(R.string.add_place_zip)) }
    val cityLabel: @Composable () -> Unit = { Text(stringResource(R.string.add_place_city)) }
    /**
     * Shows the icon, an 8 dp gap, then the text, and the RowScope receiver lets the enclosing
     * button place them side by side.
     */
    val lookupAddressButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
        Spacer(Modifier.size(8.dp))
        Text(stringResource(R.string.add_place_lookup_address))
    }
    val searchCountryLabel: @Composable () -> Unit = { Text(stringResource(R.string.add_place_search_country)) }
    /**
     * Follows the same pattern as lookupAddressButtonContent, but with a narrower 4 dp gap.
     */
    val addMediaButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.size(4.dp))
        Text(stringResource(R.string.add_place_add_media))
    }
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = null, tint = Color.White) }

    val submitButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.add_place_submit)) }
}
