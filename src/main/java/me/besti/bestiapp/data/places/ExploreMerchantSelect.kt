package me.besti.bestiapp.data.places

object ExploreMerchantSelect {
    /** PostgREST select list for light merchant reads, with embedded `merchant_images` and `merchant_tags`. */
    const val LIGHT_COLUMNS: String =
        "id,name,description,readable_address,street,city,state,zip,country,name_ascii,author_user_id,location," +
            "created_at,merchant_images(url,sort_order,mime_type,storage_ref),merchant_tags(tag)"
}
