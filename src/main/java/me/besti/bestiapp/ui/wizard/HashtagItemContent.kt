/*
 * Draws the hashtag pill for one grid index by looking up the tag in items. Its remove lambda
 * calls the view model and is remembered per view model and tag.
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HashtagItemContent(
    private val items: List<String>,
    private val vm: AddPlaceViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val tag = items[index]
        HashtagPill(
            tag = tag,
            onRemove = remember(vm, tag) { { vm.removeHashtag(tag) } }
        )
    }
}
