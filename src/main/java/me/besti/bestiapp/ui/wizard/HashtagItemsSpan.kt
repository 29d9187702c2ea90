/*
 * Turns a per-tag span function into the grid's index-based span callback. It passes the span
 * scope through unchanged and looks up the tag as items[index].
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class HashtagItemsSpan(
    private val span: Function2<LazyGridItemSpanScope, String, GridItemSpan>,
    private val items: List<String>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
