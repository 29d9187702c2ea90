/*
 * Loads a single merchant by id, with its images and tags, on the IO dispatcher and maps it to a
 * Place.
 */
package me.besti.bestiapp.data.viewplace

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.data.places.MerchantExploreRow
import me.besti.bestiapp.data.places.toPlace

class ViewPlaceRepository(
	private val supabase: SupabaseClient,
) {
	suspend fun fetchMerchantPlace(id: String): Place? = withContext(Dispatchers.IO) {
		val columns = "id,name,description,readable_address,street,city,state,zip,country,name_ascii,author_user_id,location,created_at,merchant_images(url,sort_order,mime_type,storage_ref),merchant_tags(tag)"

		// Any failure in the query, decoding or mapping becomes null, so callers cannot tell an
		// error from a missing merchant.
		runCatching {
			supabase.from("merchants")
				.select(columns = Columns.raw(columns)) {
					filter { eq("id", id) }
					// At most one row comes back; with no match, firstOrNull yields null.
					limit(1)
				}
				.decodeList<MerchantExploreRow>()
				.firstOrNull()
				?.toPlace()
		}.getOrNull()
	}
}
