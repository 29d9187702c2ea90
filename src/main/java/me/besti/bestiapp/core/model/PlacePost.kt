/*
 * Immutable value for one post, carrying optional author details.
 */
package me.besti.bestiapp.core.model

/**
 * Omitting media yields an empty list.
 */
data class PlacePost(
    val id: String,
    val content: String,
    val timestamp: String,
    val reactionsCount: Int,
    val authorName: String?,
    val authorImageUrl: String?,
    val authorUserId: String?,
    val media: List<PostMedia> = emptyList()
)
