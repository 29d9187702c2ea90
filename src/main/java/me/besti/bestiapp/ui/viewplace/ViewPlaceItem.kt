/*
 * Renders the post at a lazy-list index as a PlacePostCard, padded 16 dp at the sides and 8 dp
 * above and below, and passes the shell view model along to the card.
 */
package me.besti.bestiapp.ui.viewplace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.besti.bestiapp.core.model.PlacePost
import me.besti.bestiapp.ui.shell.ShellViewModel

internal class ViewPlaceItem(
    private val items: List<PlacePost>,
    private val shell: ShellViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        PlacePostCard(
            post = items[index],
            shell = shell,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}
