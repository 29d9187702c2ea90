/*
 * Orders media rows ascending by sort_order, treating a missing sort_order as zero.
 */
package me.besti.bestiapp.data.viewplace

private val MerchantPostsRepository.MerchantPostMediaRow.sortOrder: Int
	get() = this.sort_order ?: 0

internal val bySortOrder = compareBy<MerchantPostsRepository.MerchantPostMediaRow>({ it.sortOrder })
