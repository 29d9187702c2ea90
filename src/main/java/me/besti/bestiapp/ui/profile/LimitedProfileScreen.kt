/*
 * Shows another user's public profile as one lazy column. A header item holds the avatar, name,
 * two counts, the block button, and the error and loading state, and one item follows per place.
 * Data comes from the view model after load(target), and the viewer comes from the shell. Item
 * content, keys and content types come from helper objects remembered against the current place
 * list, so they are rebuilt only when that list changes. Blocking is tracked locally: a remembered
 * flag flips when the view model's callback runs, and that disables the button.
 */
package me.besti.bestiapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.ui.common.UserAvatar
import me.besti.bestiapp.ui.main.BestiTabBarFloatingBandHeight
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Read-only profile of [target] (a place's author): their places newest first, their counts, and
 * Block for a signed-in viewer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LimitedProfileScreen(shell: ShellViewModel, vm: LimitedProfileViewModel, target: AppUser) {
    val ui by vm.ui.collectAsState()
    // Kept as a State object, not unwrapped. The object stays the same across recompositions, so a
    // change of viewer does not invalidate the remembered item content, and readers get the
    // current user through value.
    val currentUser = shell.user.collectAsState()
    // Reset to false for each new target id. It is not read from the view model, so a fresh visit
    // shows Block again.
    var blocked by remember(target.userId) { mutableStateOf(false) }

    // Reloads whenever the target changes by equality, not only when its id changes.
    LaunchedEffect(target) { vm.load(target) }

    val places = ui.places
    val itemContent = remember(places, shell, currentUser) { LimitedProfileItemContent(places, shell, currentUser) }
    // Keys are place ids, and the cast requires every item to be a Place. LazyColumn needs keys to
    // be unique across the list.
    val keyOf = remember(places) { LimitedProfileItemKeyLookup({ (it as Place).id }, places) }
    // Every place reports a null content type. The header item below sets none either, so all
    // items share one type.
    val contentTypeOf = remember(places) { LimitedProfileItemContentTypeLookup(LimitedProfileNullContentType, places) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(target.name) },
            navigationIcon = {
                IconButton(onClick = { shell.popLimitedProfile() }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.limited_profile_back),
                    )
                }
            },
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = 24.dp + BestiTabBarFloatingBandHeight,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(key = "limited_profile_header") {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    UserAvatar(target.profilePicUrl, 88.dp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = target.name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                        // The places count is the size of the loaded list, so it reads 0 until
                        // places arrive. The second count comes straight from the view model.
                        LimitedProfileStat(places.size, stringResource(R.string.limited_profile_places))
                        LimitedProfileStat(ui.postsAndReactionsCount, stringResource(R.string.limited_profile_posts_and_reactions))
                    }
                    val viewer = currentUser.value
                    // Block appears only for a signed-in viewer who is looking at someone else's
                    // profile.
                    if (viewer != null && viewer.userId != target.userId) {
                        Spacer(Modifier.height(12.dp))
                        // The button disables only once the view model invokes the callback.
                        OutlinedButton(
                            onClick = { vm.block(viewer.userId, target.userId) { blocked = true } },
                            enabled = !blocked,
                        ) {
                            Text(
                                text = stringResource(if (blocked) R.string.limited_profile_blocked else R.string.limited_profile_block),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    // Errors show inside the header, so they stay above any places that did load.
                    ui.error?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(text = it, color = MaterialTheme.colorScheme.error)
                    }
                    // The spinner also sits in the header, so avatar and name stay visible while
                    // places load.
                    if (ui.isLoading) {
                        Spacer(Modifier.height(12.dp))
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = BestiSwiftPink)
                        }
                    }
                }
            }
            // Here index counts places, not list items, because items() numbers its own block
            // after the header. When keyOf returns null, the index becomes the key.
            items(
                count = places.size,
                key = { index -> keyOf(index) ?: index },
                contentType = contentTypeOf,
            ) { index -> itemContent(this, index) }
        }
    }
}

/**
 * A bold count over a muted label, centred, used for both header stats.
 */
@Composable
private fun LimitedProfileStat(count: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = count.toString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(text = label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
