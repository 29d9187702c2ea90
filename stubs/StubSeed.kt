// Stands in for the backend's stored data: loads stubs/seed.json and the placeholder pictures in stubs/media into the in-memory auth, tables and storage.
package besti.stubs

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal object StubSeed {
    class Legacy(val email: String, val password: String, val firebaseUid: String, val name: String, val phone: String)

    val legacyAccounts = mutableListOf<Legacy>()
    val addresses = mutableListOf<JsonObject>()

    /** The stubs/ folder: `-Dbesti.stubs.dir`, else the nearest `stubs/seed.json` above the working directory. */
    fun dir(): File {
        System.getProperty("besti.stubs.dir")?.let { return File(it) }
        var d: File? = File("").absoluteFile
        while (d != null) {
            val c = File(d, "stubs/seed.json")
            if (c.isFile) return c.parentFile
            d = d.parentFile
        }
        error("stubs/seed.json not found above ${File("").absolutePath}; set -Dbesti.stubs.dir")
    }

    private fun s(o: JsonObject, k: String): String? = StubJson.text(o[k])

    private fun arr(o: JsonObject, k: String): List<JsonElement> = (o[k] as? JsonArray).orEmpty()

    fun load() {
        StubAuth.reset()
        StubRest.reset()
        StubStorage.reset()
        legacyAccounts.clear()
        addresses.clear()
        val base = dir()
        val seed = StubJson.json.parseToJsonElement(File(base, "seed.json").readText()).jsonObject
        fun media(name: String) = File(base, "media/$name.png").readBytes()
        val users = StubRest.table("app_users")!!
        val avatars = HashMap<String, String>()

        for (a in arr(seed, "accounts").map { it.jsonObject }) {
            val id = s(a, "id")!!
            val email = s(a, "email")!!
            val name = s(a, "name")!!
            val phone = s(a, "phone").orEmpty()
            StubAuth.createUser(
                id, email, s(a, "password"), confirmed = true,
                metadata = mapOf("full_name" to JsonPrimitive(name), "phone_number" to JsonPrimitive(phone)),
            )
            val fuid = s(a, "firebase_uid") ?: id
            var picUrl = ""
            var picRef = ""
            s(a, "avatar")?.let { img ->
                val path = "profiles/$fuid.png"
                StubStorage.put(StubServer.PROFILE_BUCKET, path, media(img))
                picUrl = StubStorage.publicUrl(StubServer.PROFILE_BUCKET, path)
                picRef = "${StubServer.PROFILE_BUCKET}/$path"
                avatars[id] = picUrl
            }
            users += StubRest.withDefaults("app_users", appUser(fuid, id, email, name, phone, picUrl, picRef))
        }
        for (l in arr(seed, "legacy_accounts").map { it.jsonObject }) {
            val legacy = Legacy(s(l, "email")!!, s(l, "password")!!, s(l, "firebase_uid")!!, s(l, "name")!!, s(l, "phone").orEmpty())
            legacyAccounts += legacy
            users += StubRest.withDefaults("app_users", appUser(legacy.firebaseUid, null, legacy.email, legacy.name, legacy.phone, "", ""))
        }

        val names = HashMap<String, String>()
        val covers = HashMap<String, String>()
        for (m in arr(seed, "merchants").map { it.jsonObject }) {
            val id = s(m, "id")!!
            names[id] = s(m, "name")!!
            val street = s(m, "street").orEmpty()
            val city = s(m, "city").orEmpty()
            val state = s(m, "state").orEmpty()
            val zip = s(m, "zip").orEmpty()
            val country = s(m, "country").orEmpty()
            StubRest.table("merchants")!! += StubRest.withDefaults("merchants", StubJson.obj(
                "id" to id,
                "name" to s(m, "name"),
                "name_ascii" to s(m, "name"),
                "description" to s(m, "description"),
                "street" to street,
                "city" to city,
                "state" to state,
                "zip" to zip,
                "country" to country,
                "readable_address" to listOf(street, city, "$state $zip".trim(), country).filter { it.isNotBlank() }.joinToString(", "),
                "location" to StubGeo.point(StubJson.double(m["lat"])!!, StubJson.double(m["lng"])!!),
                "author_user_id" to s(m, "author_user_id"),
                "created_at" to s(m, "created_at"),
            ))
            arr(m, "tags").forEachIndexed { i, t ->
                StubRest.table("merchant_tags")!! += StubRest.withDefaults("merchant_tags", StubJson.obj("merchant_id" to id, "tag" to StubJson.text(t), "sort_order" to i))
            }
            arr(m, "images").forEachIndexed { i, img ->
                val name = StubJson.text(img)!!
                val path = "places/$id/media/${i + 1}-$name.png"
                StubStorage.put(StubServer.MEDIA_BUCKET, path, media(name), owner = s(m, "author_user_id"))
                val url = StubStorage.publicUrl(StubServer.MEDIA_BUCKET, path)
                if (i == 0) covers[id] = url
                StubRest.table("merchant_images")!! += StubRest.withDefaults("merchant_images", StubJson.obj(
                    "merchant_id" to id, "url" to url, "storage_ref" to "${StubServer.MEDIA_BUCKET}/$path", "mime_type" to "image/png", "sort_order" to i,
                ))
            }
        }

        val accountNames = arr(seed, "accounts").map { it.jsonObject }.associate { s(it, "id")!! to s(it, "name")!! }
        for (p in arr(seed, "posts").map { it.jsonObject }) {
            val id = s(p, "id")!!
            val mid = s(p, "merchant_id")!!
            val author = s(p, "author_user_id")!!
            StubRest.table("merchant_posts")!! += StubRest.withDefaults("merchant_posts", StubJson.obj(
                "id" to id,
                "merchant_id" to mid,
                "content" to s(p, "content"),
                "author_user_id" to author,
                "author_name_snapshot" to accountNames[author],
                "author_img_url_snapshot" to avatars[author],
                "merchant_name_snapshot" to names[mid],
                "merchant_img_url_snapshot" to covers[mid],
                "post_timestamp" to s(p, "post_timestamp"),
                "reactions_count" to (StubJson.double(p["reactions_count"])?.toInt() ?: 0),
                "hidden" to ((p["hidden"] as? JsonPrimitive)?.content == "true"),
            ))
            arr(p, "media").forEachIndexed { i, img ->
                val name = StubJson.text(img)!!
                val path = "posts/$id/media/${i + 1}-$name.png"
                StubStorage.put(StubServer.MEDIA_BUCKET, path, media(name), owner = author)
                StubRest.table("merchant_post_media")!! += StubRest.withDefaults("merchant_post_media", StubJson.obj(
                    "post_id" to id, "url" to StubStorage.publicUrl(StubServer.MEDIA_BUCKET, path),
                    "storage_ref" to "${StubServer.MEDIA_BUCKET}/$path", "mime_type" to "image/png", "sort_order" to i,
                ))
            }
        }
        for (f in arr(seed, "favorites").map { it.jsonObject }) {
            StubRest.table("user_favorite_merchants")!! += StubRest.withDefaults("user_favorite_merchants", f)
        }
        addresses += arr(seed, "places_addresses").map { it.jsonObject }
    }

    private fun appUser(firebaseUid: String, supabaseId: String?, email: String, name: String, phone: String, picUrl: String, picRef: String) = StubJson.obj(
        "firebase_uid" to firebaseUid,
        "supabase_user_id" to supabaseId,
        "email" to email,
        "name" to name,
        "phone_number" to phone,
        "number_of_posts" to 0,
        "number_of_reactions" to 0,
        "liked_posts" to emptyList<String>(),
        "is_first_login" to false,
        "is_confirmed" to true,
        "profile_pic_url" to picUrl.ifEmpty { null },
        "profile_pic_ref" to picRef.ifEmpty { null },
        "profile_picture_url" to mapOf("ref" to picRef, "url" to picUrl),
        "blocked_users" to emptyList<String>(),
        "user_name" to name.substringBefore(' ').lowercase(),
    )
}

private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

