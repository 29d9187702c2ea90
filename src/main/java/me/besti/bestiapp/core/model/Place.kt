/*
 * Immutable value describing one place, with its gallery, tags, location coordinates and likes.
 */
package me.besti.bestiapp.core.model

/**
 * Nothing here checks that likesCount matches the size of likedBy.
 */
data class Place(
    val id: String?,
    val name: String,
    val description: String,
    val readableAddress: String,
    val phone: String,
    val website: String,
    val authorId: String,
    val imageGallery: List<Map<String, String>>,
    val tags: List<String>,
    val location: List<Double>,
    val timestamp: String,
    val likedBy: List<String>,
    val likesCount: Int
)
