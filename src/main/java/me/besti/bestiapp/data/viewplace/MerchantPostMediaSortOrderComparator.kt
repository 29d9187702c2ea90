/*
 * Compares two objects as media rows by sort_order, counting a null as 0, and the cast throws for
 * any other type.
 */
package me.besti.bestiapp.data.viewplace

import kotlin.comparisons.compareValues

private class MerchantPostMediaSortOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as MerchantPostsRepository.MerchantPostMediaRow).sort_order ?: 0,
        (b as MerchantPostsRepository.MerchantPostMediaRow).sort_order ?: 0,
    )
}
