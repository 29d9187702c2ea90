/*
 * Shows the session user's blocked ids as a plain list in a Scaffold with a back arrow that pops
 * the profile subpage. The view model reloads whenever the session user's id changes. The screen
 * picks a spinner, an error, an empty message or the list from the view model's state. Bottom
 * padding keeps the last rows clear of the floating tab bar.
 */
package me.besti.bestiapp.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.main.BestiTabBarFloatingBandHeight
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/** The ids in the session user's `blocked_users`, with back to the Profile tab. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockedUsersScreen(shell: ShellViewModel, vm: BlockedUsersViewModel) {
    val user by shell.user.collectAsState()
    val ui by vm.ui.collectAsState()
    // Keyed on the id, so loading repeats when the user switches or signs out. A null id is still
    // passed to the view model.
    LaunchedEffect(user?.userId) { vm.load(user?.userId) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.profile_blocked_users)) },
            navigationIcon = {
                IconButton(onClick = { shell.popProfileSubpage() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )
    }) { p ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(p)
                .padding(bottom = BestiTabBarFloatingBandHeight),
        ) {
            // Copied to a local, because a delegated property cannot be smart-cast to non-null in
            // the branch below.
            val error = ui.error
            // Branch order matters. Once ids exist they are shown even while reloading or after an
            // error, so a failed refresh keeps the old list and no error text.
            when {
                ui.isLoading && ui.blockedIds.isEmpty() -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = BestiSwiftPink,
                )
                error != null && ui.blockedIds.isEmpty() -> Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                ui.blockedIds.isEmpty() -> Text(
                    text = stringResource(R.string.blocked_users_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are unkeyed, so they are tracked by position. Each row shows the raw id
                    // with a divider under it, the last row included.
                    items(ui.blockedIds) { id ->
                        ListItem(headlineContent = { Text(id) })
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
