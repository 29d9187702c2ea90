/*
 * Carries a places-chat failure's HTTP status, message and optional error code.
 */
package me.besti.bestiapp.data.remote

class PlacesChatApiException(val httpCode: Int, override val message: String, val errorCode: String? = null) :
    Exception(message)
