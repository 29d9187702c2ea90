/*
 * Shared frame for the auth form screens: a column with back arrow, title and caller content
 * inside a full-screen Box. The column can scroll vertically, and a centred loading indicator is
 * drawn over everything while busy.
 */
package me.besti.bestiapp.ui.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.ui.common.BestiLoadingIndicator

/** Page of the auth form screens: back arrow (off while [busy]), bold [title], then [content]; a loading indicator over it while [busy]. */
@Composable
fun AuthPage(
    title: String,
    onBack: () -> Unit,
    busy: Boolean,
    scrollable: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A Box lets the busy indicator stack on top of the column instead of taking part in its
    // layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .let { if (scrollable) it.verticalScroll(rememberScrollState()) else it }
                .padding(horizontal = 20.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Back is disabled while busy, so a running request cannot be abandoned with this
            // arrow.
            IconButton(onClick = onBack, enabled = !busy) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 16.dp),
            )
            // Content runs in ColumnScope, so callers can align children, as LoginScreen does with
            // its forgot-password link.
            content()
        }
        if (busy) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                BestiLoadingIndicator()
            }
        }
    }
}
