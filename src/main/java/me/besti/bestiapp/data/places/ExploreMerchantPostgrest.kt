/*
 * Converts merchant explore rows into Place values and provides the coordinate helpers used to
 * sort places by distance. toPlace builds the gallery, tags and address from the row's embedded
 * images and tags, and leaves website, phone and likes empty. Stored coordinates are normalized to
 * latitude, longitude by latLngFromTwoNumbers. exploreDistanceSq then measures each place against
 * a center, and placesSortedByNearest orders by that distance, then by id or name.
 */
package me.besti.bestiapp.data.places

import me.besti.bestiapp.core.model.Place

internal fun MerchantExploreRow.toPlace(): Place {
    val gallery = mergedImageGallery()
    val tags = mergedTagStrings()
    val (lat, lng) = ExploreLocationParser.latLng(location)
    // location is always a two-element list in latitude, longitude order, as returned by
    // ExploreLocationParser.
    return Place(
        id = id,
        name = name ?: "",
        description = description ?: "",
        readableAddress = composedReadableAddress(),
        website = "",
        phone = "",
        authorId = authorUserId.orEmpty(),
        imageGallery = gallery,
        tags = tags,
        location = listOf(lat, lng),
        timestamp = createdAt.orEmpty(),
        likedBy = emptyList(),
        likesCount = 0,
    )
}

private fun MerchantExploreRow.composedReadableAddress(): String {
    val ownAddress = readableAddress?.trim().orEmpty()
    // A non-blank own address wins. Otherwise the non-blank street, city, state, zip and country
    // are joined with ", ", so a row with only street and city gives "Main St, Springfield".
    if (ownAddress.isNotEmpty()) return ownAddress
    return listOf(street, city, state, zip, country)
        .mapNotNull { it?.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(", ")
}

private fun MerchantExploreRow.mergedImageGallery(): List<Map<String, String>> {
    // Images without sortOrder go last, and sortedBy is stable, so equal orders keep their input
    // order. Rows with a blank url are dropped. Each map holds url and type, and holds ref only
    // when it is non-blank.
    val rows = merchantImages.orEmpty().sortedBy { it.sortOrder ?: Int.MAX_VALUE }
    val out = ArrayList<Map<String, String>>(rows.size)
    for (row in rows) {
        val url = row.url?.trim().orEmpty()
        if (url.isEmpty()) continue
        val canonicalUrl = canonicalImageUrl(url)
        val item = linkedMapOf<String, String>()
        item["url"] = canonicalUrl
        val ref = row.storageRef?.trim().orEmpty()
        if (ref.isNotEmpty()) item["ref"] = ref
        val mime = row.mimeType ?: defaultMimeForUrl(canonicalUrl)
        item["type"] = mime
        out.add(item)
    }
    return out
}

private fun canonicalImageUrl(rawUrl: String): String {
    val trimmed = rawUrl.trim()
    return when {
        trimmed.startsWith("//") -> "https:$trimmed"
        else -> trimmed
    }
}

private fun defaultMimeForUrl(url: String): String {
    val lower = url.lowercase()
    return when {
        // This is a substring test, so a URL containing ".mov" anywhere maps to video/mp4. Every
        // other URL falls back to image/jpeg.
        lower.contains(".mp4") || lower.contains(".mov") || lower.contains(".m4v") -> "video/mp4"
        else -> "image/jpeg"
    }
}

private fun MerchantExploreRow.mergedTagStrings(): List<String> {
    // Tags are ordered by sortOrder, with missing values last, then by tag text. Duplicates are
    // removed ignoring case and the first spelling is kept, so "Cafe" and "cafe" yield only
    // "Cafe".
    val rows = merchantTags.orEmpty().sortedWith(compareBy({ it.sortOrder ?: Int.MAX_VALUE }, { it.tag ?: "" }))
    val labels = rows.mapNotNull { it.displayString() }
    if (labels.isEmpty()) return emptyList()
    val seen = LinkedHashSet<String>()
    val out = ArrayList<String>()
    for (label in labels) {
        val key = label.lowercase()
        if (seen.add(key)) out.add(label)
    }
    return out
}

/**
 * Removing % and _ keeps user text from acting as ilike wildcards.
 */
fun exploreSanitizeIlikeQuery(query: String): String =
    query.trim()
        .replace("%", "")
        .replace("_", "")
        .replace("\"", "")

fun exploreHasUsableCenter(lat: Double?, lon: Double?): Boolean {
    if (lat == null || lon == null) return false
    if (!lat.isFinite() || !lon.isFinite()) return false
    // Treat (0,0) as an unset default.
    if (kotlin.math.abs(lat) < 1e-5 && kotlin.math.abs(lon) < 1e-5) return false
    return true
}

fun exploreLatLngLooksUsableForSort(lat: Double, lon: Double): Boolean {
    if (!lat.isFinite() || !lon.isFinite()) return false
    if (kotlin.math.abs(lat) < 1e-5 && kotlin.math.abs(lon) < 1e-5) return false
    // Besides the near-zero rule, latitude must lie within ±90 and longitude within ±180.
    if (kotlin.math.abs(lat) > 90.0) return false
    if (kotlin.math.abs(lon) > 180.0) return false
    return true
}

/**
 * Orders two coordinates as **(latitude, longitude)**, or returns null if neither order looks usable.
 */
fun latLngFromTwoNumbers(a: Double, b: Double): Pair<Double, Double>? {
    val aLatOkBLon = exploreLatLngLooksUsableForSort(a, b)
    val bLatOkAsLon = exploreLatLngLooksUsableForSort(b, a)
    // For (-117.16, 32.72) only the swapped order is valid, so the result is (32.72, -117.16).
    // When both orders are valid, disambiguateLatLng decides.
    return when {
        aLatOkBLon && !bLatOkAsLon -> Pair(a, b)
        bLatOkAsLon && !aLatOkBLon -> Pair(b, a)
        aLatOkBLon && bLatOkAsLon -> disambiguateLatLng(a, b)
        else -> null
    }
}

private fun disambiguateLatLng(a: Double, b: Double): Pair<Double, Double> =
    when {
        // Assume positive latitude and negative longitude.
        a > 0.0 && b < 0.0 -> Pair(a, b)
        a < 0.0 && b > 0.0 -> Pair(b, a)
        // With equal signs the smaller magnitude becomes latitude, so (40, 10) becomes (10, 40).
        kotlin.math.abs(a) <= kotlin.math.abs(b) -> Pair(a, b) // prefer |lat| <= |lon|
        else -> Pair(b, a)
    }

fun exploreDistanceSq(place: Place, lat: Double, lon: Double): Double {
    val loc = place.location
    // A place with fewer than two numbers, or with no usable order, gets +infinity and sorts after
    // every placed result.
    if (loc.size < 2) return Double.POSITIVE_INFINITY
    val normalized = latLngFromTwoNumbers(loc[0], loc[1]) ?: return Double.POSITIVE_INFINITY
    val (pLat, pLon) = normalized
    val dLat = pLat - lat
    val dLon = pLon - lon
    // This is the squared difference in degrees with no earth curvature, which is enough for
    // ordering.
    return dLat * dLat + dLon * dLon
}

fun placesSortedByNearest(places: List<Place>, centerLat: Double, centerLon: Double): List<Place> =
    places.sortedWith(compareBy({ exploreDistanceSq(it, centerLat, centerLon) }, { it.id ?: it.name }))
