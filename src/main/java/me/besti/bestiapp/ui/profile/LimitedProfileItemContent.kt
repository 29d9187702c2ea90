/*
 * Renders one lazy-list item as a place row, reading currentUser.value so the row recomposes when
 * that state changes. Callers must pass indexes whose item is a Place; any other element fails the
 * cast.
 */
package me.besti.bestiapp.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.ui.places.components.PlaceRow
import me.besti.bestiapp.ui.shell.ShellViewModel

/** Content of one lazy place item: a place row that opens the place in the shell. */
class LimitedProfileItemContent(
    private val items: List<Any?>,
    private val shell: ShellViewModel,
    private val currentUser: State<AppUser?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("parameter_value_is_not_used")
        scope: LazyItemScope,
        index: Int,
    ) {
        // An out-of-range index throws, and the scope argument is never read.
        val place = items[index] as Place
        PlaceRow(
            place,
            currentUser.value,
            { shell.openPlace(place) },
            null,
        )
    }
}
