/*
 * Favorites tab that starts a load from FavoritesViewModel for the current shell user and renders
 * one of four states from the view model's UI state: a sign-in prompt for guests, a spinner, an
 * empty message, or the list with any error above it. Favourite toggles go back through the same
 * view model with the signed-in user and the place id. The list leaves 96 dp plus the floating tab
 * bar band at its bottom, so the last row can scroll clear of the bar.
 */
package me.besti.bestiapp.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.main.BestiTabBarFloatingBandHeight
import me.besti.bestiapp.ui.places.components.PlaceRow
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Favorites tab: the signed-in user's favourite places in favourite order, reloaded whenever the
 * screen is shown or the user changes; a guest gets the sign-in prompt.
 */
@Composable
fun FavoritesScreen(
    shell: ShellViewModel,
    favoritesVm: FavoritesViewModel,
) {
    val ui by favoritesVm.ui.collectAsState()
    // user comes from the shell, so signing in or out elsewhere updates this screen directly.
    val user by shell.user.collectAsState()

    // Keyed on user, this runs when the screen enters composition and again whenever the user
    // changes, cancelling the previous run. A null user is passed too.
    LaunchedEffect(user) { favoritesVm.load(user) }

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = stringResource(R.string.favorites_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
        HorizontalDivider()
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Copied to a local val so the delegated state can be smart-cast to non-null for
            // PlaceRow and toggleFavorite.
            val signedIn = user
            // Branch order matters: the guest check comes first, so places still held in the UI
            // state never show after sign-out.
            when {
                signedIn == null -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.favorites_sign_in_prompt),
                        textAlign = TextAlign.Center,
                    )
                    AuthFilledButton(
                        text = stringResource(R.string.login),
                        onClick = { shell.navigateToLogin() },
                    )
                }
                // The spinner shows only when there are no places, so a reload keeps the current
                // list on screen instead of blanking it.
                ui.isLoading && ui.places.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = BestiSwiftPink)
                }
                // An empty list with an error falls through to the list branch, which then shows
                // just the error item.
                ui.places.isEmpty() && ui.error == null -> Text(
                    text = stringResource(R.string.favorites_empty),
                    modifier = Modifier.padding(24.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 16.dp,
                        end = 16.dp,
                        bottom = 96.dp + BestiTabBarFloatingBandHeight,
                    ),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The error stays above the places loaded before it.
                    ui.error?.let { err ->
                        item(key = "favorites_error") {
                            Text(
                                text = err,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(8.dp),
                            )
                        }
                    }
                    // Places without an id are keyed by index and name, e.g. "3-Cafe". Such places
                    // also get no favourite toggle, since onFavoriteToggle is null without an id.
                    itemsIndexed(
                        items = ui.places,
                        key = { i, place -> place.id ?: "$i-${place.name}" },
                    ) { _, place ->
                        PlaceRow(
                            place = place,
                            user = signedIn,
                            onClick = { shell.openPlace(place) },
                            onFavoriteToggle = place.id?.let { pid ->
                                { favorite: Boolean -> favoritesVm.toggleFavorite(signedIn, pid, favorite) }
                            },
                        )
                    }
                }
            }
        }
    }
}
