/*
 * Loads one page of a merchant's posts, newest first, along with each post's media, and maps every
 * row to a domain post.
 */
package me.besti.bestiapp.data.viewplace

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import me.besti.bestiapp.core.model.PlacePost

internal suspend fun fetchPostsPage(
	repo: MerchantPostsRepository,
	merchantId: String,
	offset: Int,
	limit: Int
): List<PlacePost> {
	// A zero or negative limit would produce an inverted range, so no query is made.
	if (limit <= 0) return emptyList()
	val from = offset.toLong()
	// For offset 8 and limit 8, this asks for rows 8 through 15.
	val to = (offset + limit - 1).toLong()
	val response = repo.supabase.from("merchant_posts")
		.select(
			Columns.raw(
				"id, content, post_timestamp, reactions_count, author_name_snapshot, author_img_url_snapshot, author_user_id, merchant_post_media(url, mime_type, sort_order)"
			)
		) {
			filter { eq("merchant_id", merchantId) }
			order("post_timestamp", Order.DESCENDING)
			// Supabase-kt range is inclusive (0..7 returns up to 8 items).
			range(from, to)
		}
		.decodeList<MerchantPostsRepository.MerchantPostRow>()
	return response.map { it.toDomain() }
}
