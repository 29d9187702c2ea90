/*
 * Renders a stateless, single-line, rounded search field. The caller owns the query and receives
 * every keystroke through onQueryChange, so the shown text changes only when the caller passes the
 * new value back in.
 */
package me.besti.bestiapp.ui.places.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/** Single-line search field above the Explore list. */
@Composable
fun PlacesSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // Only the focused border and the cursor are recoloured, and the unfocused colours stay at
    // Material defaults. The search icon has no content description, so the placeholder is the
    // field's only label.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text("Search") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = BestiSwiftPink,
            cursorColor = BestiSwiftPink,
        ),
    )
}
