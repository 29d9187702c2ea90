package me.besti.bestiapp.ui.places

/** Sohbet gönderim hatası — mesaj, isteğe bağlı hata kodu ve HTTP kodu. */
data class PlacesChatError(
    val message: String,
    val code: String? = null,
    val httpCode: Int? = null,
)
