// Stands in for Supabase Storage (/storage/v1): uploads (x-upsert), public and authenticated downloads, listing by prefix, deleting by path.
package besti.stubs

import kotlinx.serialization.json.JsonArray

internal class StoredObject(val id: String, val bytes: ByteArray, val contentType: String, val createdAt: String, var updatedAt: String, val owner: String?)

internal object StubStorage {
    /** Public buckets the app uses, each path → object. */
    val buckets = LinkedHashMap<String, LinkedHashMap<String, StoredObject>>()

    fun reset() {
        buckets.clear()
        buckets[StubServer.PROFILE_BUCKET] = LinkedHashMap()
        buckets[StubServer.MEDIA_BUCKET] = LinkedHashMap()
    }

    fun put(bucket: String, path: String, bytes: ByteArray, contentType: String = contentTypeFor(path), owner: String? = null) {
        val now = StubJson.now()
        val old = buckets.getValue(bucket)[path]
        buckets.getValue(bucket)[path] = StoredObject(old?.id ?: StubJson.uuid(), bytes, contentType, old?.createdAt ?: now, now, owner)
    }

    fun publicUrl(bucket: String, path: String) = "${StubServer.BASE_URL}/storage/v1/object/public/$bucket/$path"

    fun contentTypeFor(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "webm" -> "video/webm"
        else -> "application/octet-stream"
    }

    private fun err(status: Int, error: String, message: String) =
        StubResponse.json(status, StubJson.obj("statusCode" to status.toString(), "error" to error, "message" to message))

    fun handle(req: StubRequest): StubResponse {
        val rest = req.path.removePrefix("/storage/v1/")
        // Public objects are fetched by image loaders with no headers at all.
        for (prefix in listOf("object/public/", "render/image/public/")) {
            // Supabase's image render endpoint resizes or reformats the image according to its
            // query parameters, but here both public routes return the stored bytes unchanged,
            // whatever transform was asked for.
            if (rest.startsWith(prefix) && (req.method == "GET" || req.method == "HEAD")) return download(rest.removePrefix(prefix))
        }
        if (req.header("apikey") != StubServer.ANON_KEY) return err(400, "Unauthorized", "headers must have required property 'authorization'")
        val token = req.bearer
        val user = StubAuth.userForToken(token)
        if (token != null && token != StubServer.ANON_KEY && user == null) return err(400, "InvalidJWT", "\"exp\" claim timestamp check failed")
        return when {
            rest.startsWith("object/list/") && req.method == "POST" -> list(rest.removePrefix("object/list/"), req)
            rest.startsWith("object/authenticated/") && req.method == "GET" -> download(rest.removePrefix("object/authenticated/"))
            rest.startsWith("object/") -> {
                val target = rest.removePrefix("object/")
                val bucket = target.substringBefore('/')
                val path = target.substringAfter('/', "")
                when (req.method) {
                    "POST", "PUT" -> upload(bucket, path, req, user)
                    "GET" -> download(target)
                    "DELETE" -> if (path.isEmpty()) deleteMany(bucket, req, user) else deleteMany(bucket, null, user, listOf(path))
                    else -> err(405, "Method not allowed", "${req.method} is not supported")
                }
            }
            else -> err(404, "not_found", "no storage route $rest")
        }
    }

    private fun download(target: String): StubResponse {
        val bucket = target.substringBefore('/')
        val path = target.substringAfter('/', "")
        val objects = buckets[bucket] ?: return err(404, "Bucket not found", "Bucket not found")
        val o = objects[path] ?: return err(404, "not_found", "Object not found")
        return StubResponse(200, o.bytes, o.contentType, mapOf("Cache-Control" to "max-age=3600", "ETag" to "\"${o.id}\""))
    }

    private fun upload(bucket: String, path: String, req: StubRequest, user: AuthUser?): StubResponse {
        val objects = buckets[bucket] ?: return err(404, "Bucket not found", "Bucket not found")
        if (user == null) return err(403, "Unauthorized", "new row violates row-level security policy")
        if (path.isBlank() || path.endsWith("/")) return err(400, "InvalidKey", "Invalid key: $path")
        val upsert = req.header("x-upsert").equals("true", ignoreCase = true)
        val exists = path in objects
        if (req.method == "POST" && exists && !upsert) return err(409, "Duplicate", "The resource already exists")
        if (req.method == "PUT" && !exists && !upsert) return err(404, "not_found", "Object not found")
        val type = req.header("Content-Type")?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() && it != "application/octet-stream" && it != "application/x-www-form-urlencoded" } ?: contentTypeFor(path)
        put(bucket, path, req.body, type, user.id)
        return StubResponse.json(200, StubJson.obj("Key" to "$bucket/$path", "Id" to objects.getValue(path).id))
    }

    private fun list(bucket: String, req: StubRequest): StubResponse {
        val objects = buckets[bucket.trimEnd('/')] ?: return err(404, "Bucket not found", "Bucket not found")
        val body = req.jsonObject()
        val prefix = StubJson.text(body["prefix"]).orEmpty().trim('/')
        val limit = StubJson.double(body["limit"])?.toInt() ?: 100
        val offset = StubJson.double(body["offset"])?.toInt() ?: 0
        val search = StubJson.text(body["search"]).orEmpty()
        val base = if (prefix.isEmpty()) "" else "$prefix/"
        val folders = sortedSetOf<String>()
        val files = mutableListOf<Pair<String, StoredObject>>()
        for ((p, o) in objects) {
            if (!p.startsWith(base)) continue
            val rest = p.removePrefix(base)
            if ('/' in rest) folders += rest.substringBefore('/') else files += rest to o
        }
        val items = folders.map { StubJson.obj("name" to it, "id" to null, "updated_at" to null, "created_at" to null, "last_accessed_at" to null, "metadata" to null) } +
            files.sortedBy { it.first }.map { (n, o) ->
                StubJson.obj(
                    "name" to n, "id" to o.id, "updated_at" to o.updatedAt, "created_at" to o.createdAt, "last_accessed_at" to o.updatedAt,
                    "metadata" to mapOf("size" to o.bytes.size, "mimetype" to o.contentType, "cacheControl" to "max-age=3600"),
                )
            }
        val out = items.filter { search.isEmpty() || StubJson.text(it["name"])!!.contains(search, ignoreCase = true) }.drop(offset).take(limit)
        return StubResponse.json(200, JsonArray(out))
    }

    private fun deleteMany(bucket: String, req: StubRequest?, user: AuthUser?, given: List<String>? = null): StubResponse {
        val objects = buckets[bucket] ?: return err(404, "Bucket not found", "Bucket not found")
        if (user == null) return err(403, "Unauthorized", "new row violates row-level security policy")
        val paths = given ?: ((req?.jsonObject()?.get("prefixes") as? JsonArray)?.mapNotNull { StubJson.text(it) } ?: emptyList())
        val removed = paths.mapNotNull { p ->
            objects.remove(p)?.let { o -> StubJson.obj("name" to p, "bucket_id" to bucket, "id" to o.id, "created_at" to o.createdAt, "updated_at" to o.updatedAt) }
        }
        return StubResponse.json(200, JsonArray(removed))
    }
}

