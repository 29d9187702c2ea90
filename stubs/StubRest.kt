// Stands in for Supabase PostgREST (/rest/v1): in-memory tables with select (columns, *, embedded child/parent tables), filters, order, limit/offset/Range, count, insert, upsert, update, delete, and the search_merchants RPC.
package besti.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal typealias Row = MutableMap<String, JsonElement>

internal object StubRest {
    /** Foreign key: `child.column` references `parent.parentColumn`. */
    private data class Fk(val child: String, val column: String, val parent: String, val parentColumn: String = "id")

    private val fks = listOf(
        Fk("merchant_images", "merchant_id", "merchants"),
        Fk("merchant_tags", "merchant_id", "merchants"),
        Fk("merchant_posts", "merchant_id", "merchants"),
        Fk("merchant_post_media", "post_id", "merchant_posts"),
        Fk("user_favorite_merchants", "merchant_id", "merchants"),
        Fk("merchant_post_reactions", "post_id", "merchant_posts"),
    )

    /** Primary key columns of each table (the default conflict target). */
    private val primaryKeys = mapOf(
        "merchants" to listOf("id"),
        "merchant_tags" to listOf("merchant_id", "tag"),
        "merchant_images" to listOf("id"),
        "merchant_posts" to listOf("id"),
        "merchant_post_media" to listOf("id"),
        "merchant_post_reactions" to listOf("id"),
        "app_users" to listOf("firebase_uid"),
        "user_favorite_merchants" to listOf("user_id", "merchant_id"),
    )

    private val tables = LinkedHashMap<String, MutableList<Row>>()

    fun reset() {
        tables.clear()
        primaryKeys.keys.forEach { tables[it] = mutableListOf() }
    }

    fun table(name: String): MutableList<Row>? = tables[name]

    /** The row as the database stores it: defaults for missing columns, `location` as a GeoJSON point. */
    fun withDefaults(table: String, given: Map<String, JsonElement>): Row {
        val row: Row = LinkedHashMap()
        val pk = primaryKeys[table].orEmpty()
        if (pk == listOf("id") && given["id"].let { it == null || it is JsonNull }) row["id"] = JsonPrimitive(StubJson.uuid())
        row.putAll(given)
        if (table == "merchants" && "location" in row) row["location"] = StubGeo.toGeoJson(row["location"])
        if (table == "merchant_posts") {
            row.putIfAbsent("hidden", JsonPrimitive(false))
            row.putIfAbsent("reactions_count", JsonPrimitive(0))
        }
        if (table == "app_users") row.putIfAbsent("blocked_users", JsonArray(emptyList()))
        row.putIfAbsent("created_at", JsonPrimitive(StubJson.now()))
        return row
    }

    private fun pgError(status: Int, code: String, message: String, details: String? = null) =
        StubResponse.json(status, StubJson.obj("code" to code, "details" to details, "hint" to null, "message" to message))

    fun handle(req: StubRequest): StubResponse {
        // Only the header is checked, although the Supabase gateway also accepts the key as an
        // apikey query parameter.
        if (req.header("apikey") != StubServer.ANON_KEY) {
            return StubResponse.json(401, StubJson.obj("message" to "No API key found in request", "hint" to "No `apikey` request header or url param was found."))
        }
        val token = req.bearer
        val user = StubAuth.userForToken(token)
        // Every unknown bearer token is reported as expired, whereas PostgREST words the error
        // after the actual failure.
        if (token != null && token != StubServer.ANON_KEY && user == null) return pgError(401, "PGRST301", "JWT expired")
        val name = req.path.removePrefix("/rest/v1/").trimEnd('/')
        if (name.startsWith("rpc/")) return rpc(name.removePrefix("rpc/"), req)
        val rows = tables[name] ?: return pgError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")
        val write = req.method != "GET" && req.method != "HEAD"
        // No row-level security is applied: any signed-in user may write any row and anyone may
        // read every row, whereas Supabase decides this by each table's policies.
        if (write && user == null) return pgError(401, "42501", "new row violates row-level security policy for table \"$name\"")
        val select = try {
            parseSelect(req.param("select") ?: "*")
        } catch (e: IllegalArgumentException) {
            return pgError(400, "PGRST100", e.message ?: "bad select")
        }
        val filters = try {
            parseFilters(req)
        } catch (e: IllegalArgumentException) {
            return pgError(400, "PGRST100", e.message ?: "bad filter")
        }
        val prefer = req.header("Prefer").orEmpty().split(',').map { it.trim() }
        val representation = "return=representation" in prefer
        return try {
            when (req.method) {
                "GET", "HEAD" -> selectRows(name, rows, select, filters, req, prefer)
                "POST" -> insert(name, rows, req, prefer, select, representation)
                "PATCH" -> update(name, rows, req, filters, select, representation)
                "DELETE" -> delete(name, rows, filters, select, representation)
                else -> pgError(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
            }
        } catch (e: IllegalArgumentException) {
            pgError(400, "PGRST100", e.message ?: "bad request")
        }
    }

    // ---- select ----

    private sealed class Sel {
        object Star : Sel()
        data class Col(val alias: String, val name: String) : Sel()
        data class Embed(val alias: String, val table: String, val items: List<Sel>) : Sel()
    }

    private fun splitTopLevel(s: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        var quoted = false
        val cur = StringBuilder()
        for (c in s) {
            when {
                c == '"' -> { quoted = !quoted; cur.append(c) }
                quoted -> cur.append(c)
                c == '(' -> { depth++; cur.append(c) }
                c == ')' -> { depth--; cur.append(c) }
                c == ',' && depth == 0 -> { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
        }
        require(depth == 0 && !quoted) { "unbalanced select: $s" }
        if (cur.isNotEmpty()) out += cur.toString()
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun parseSelect(raw: String): List<Sel> = splitTopLevel(raw.filterNot { it.isWhitespace() }).map { item ->
        val open = item.indexOf('(')
        if (open >= 0) {
            require(item.endsWith(")")) { "bad embed: $item" }
            val head = item.substring(0, open)
            // Hints after '!' are dropped, so '!inner' does not remove parents without children as
            // it does in PostgREST.
            val alias = head.substringBefore(':', head).substringBefore('!')
            val table = head.substringAfter(':', head).substringBefore('!')
            Sel.Embed(alias, table, parseSelect(item.substring(open + 1, item.length - 1)))
        } else if (item == "*") {
            Sel.Star
        } else {
            val alias = item.substringBefore(':', "")
            // A '::' cast is dropped and the stored value returned as is, whereas PostgREST casts
            // it.
            val col = item.substringAfter(':', item).substringBefore("::").trim('"')
            Sel.Col(alias.ifEmpty { col }, col)
        }
    }

    private fun project(table: String, row: Row, sel: List<Sel>): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        for (s in sel) {
            when (s) {
                Sel.Star -> out.putAll(row)
                is Sel.Col -> out[s.alias] = row[s.name] ?: JsonNull
                is Sel.Embed -> out[s.alias] = embed(table, row, s)
            }
        }
        return JsonObject(out)
    }

    private fun embed(table: String, row: Row, e: Sel.Embed): JsonElement {
        val childTable = tables[e.table] ?: throw IllegalArgumentException("Could not find a relationship between '$table' and '${e.table}' in the schema cache")
        fks.firstOrNull { it.child == e.table && it.parent == table }?.let { fk ->
            val key = StubJson.text(row[fk.parentColumn])
            return JsonArray(childTable.filter { key != null && StubJson.text(it[fk.column]) == key }.map { project(e.table, it, e.items) })
        }
        fks.firstOrNull { it.child == table && it.parent == e.table }?.let { fk ->
            val key = StubJson.text(row[fk.column])
            return childTable.firstOrNull { key != null && StubJson.text(it[fk.parentColumn]) == key }?.let { project(e.table, it, e.items) } ?: JsonNull
        }
        throw IllegalArgumentException("Could not find a relationship between '$table' and '${e.table}' in the schema cache")
    }

    // ---- filters ----

    private class Filter(val column: String, val op: String, val value: String, val negate: Boolean)

    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

    private fun parseFilters(req: StubRequest): List<Filter> = req.queryPairs.mapNotNull { (k, v) ->
        if (k in reserved || '.' in k) return@mapNotNull null
        require(k != "or" && k != "and") { "logic tree filters are not supported by the stand-in" }
        var rest = v
        var negate = false
        if (rest.startsWith("not.")) { negate = true; rest = rest.removePrefix("not.") }
        val op = rest.substringBefore('.')
        require(op in setOf("eq", "neq", "gt", "gte", "lt", "lte", "like", "ilike", "is", "in", "cs")) { "unknown operator '$op' in $k=$v" }
        Filter(k, op, rest.substringAfter('.', ""), negate)
    }

    // Values that both parse as numbers compare numerically, otherwise as strings, whatever the
    // column type; PostgreSQL compares by type, so text '10' sorts before '9' there but after it
    // here.
    private fun compare(a: JsonElement?, b: String): Int? {
        val at = StubJson.text(a) ?: return null
        val an = at.toDoubleOrNull()
        val bn = b.toDoubleOrNull()
        return if (an != null && bn != null) an.compareTo(bn) else at.compareTo(b)
    }

    private fun likeRegex(pattern: String, ignoreCase: Boolean): Regex {
        val sb = StringBuilder()
        for (c in pattern) {
            when (c) {
                '*', '%' -> sb.append(".*")
                '_' -> sb.append('.')
                else -> sb.append(Regex.escape(c.toString()))
            }
        }
        return if (ignoreCase) Regex(sb.toString(), setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)) else Regex(sb.toString(), RegexOption.DOT_MATCHES_ALL)
    }

    private fun listValues(v: String): List<String> {
        val inner = v.trim().removePrefix("(").removeSuffix(")").removePrefix("{").removeSuffix("}")
        if (inner.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < inner.length) {
            val c = inner[i]
            when {
                c == '\\' && i + 1 < inner.length -> { cur.append(inner[i + 1]); i++ }
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        out += cur.toString()
        return out
    }

    private fun matches(row: Row, f: Filter): Boolean {
        val v = row[f.column]
        val isNull = v == null || v is JsonNull
        val r = when (f.op) {
            "eq" -> !isNull && compare(v, f.value) == 0
            "neq" -> !isNull && compare(v, f.value) != 0
            "gt" -> !isNull && (compare(v, f.value) ?: 0) > 0
            "gte" -> !isNull && (compare(v, f.value) ?: -1) >= 0
            "lt" -> !isNull && (compare(v, f.value) ?: 0) < 0
            "lte" -> !isNull && (compare(v, f.value) ?: 1) <= 0
            "like", "ilike" -> !isNull && likeRegex(f.value, f.op == "ilike").matches(StubJson.text(v)!!)
            "is" -> when (f.value.lowercase()) {
                "null" -> isNull
                "true" -> (v as? JsonPrimitive)?.booleanOrNull == true
                "false" -> (v as? JsonPrimitive)?.booleanOrNull == false
                else -> throw IllegalArgumentException("bad is.${f.value}")
            }
            "in" -> !isNull && listValues(f.value).any { compare(v, it) == 0 }
            "cs" -> (v as? JsonArray)?.map { StubJson.text(it) }?.containsAll(listValues(f.value)) == true
            else -> false
        }
        return if (f.negate) !r else r
    }

    private fun filtered(rows: List<Row>, filters: List<Filter>) = rows.filter { r -> filters.all { matches(r, it) } }

    // ---- order / range ----

    private fun ordered(rows: List<Row>, order: String?): List<Row> {
        if (order.isNullOrBlank()) return rows
        val terms = order.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { t ->
            val parts = t.split('.')
            val desc = "desc" in parts.drop(1)
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
            Triple(parts[0], desc, nullsFirst)
        }
        val cmp = Comparator<Row> { a, b ->
            for ((col, desc, nullsFirst) in terms) {
                val av = StubJson.text(a[col])
                val bv = StubJson.text(b[col])
                val c = when {
                    av == null && bv == null -> 0
                    av == null -> if (nullsFirst) -1 else 1
                    bv == null -> if (nullsFirst) 1 else -1
                    else -> {
                        val an = av.toDoubleOrNull()
                        val bn = bv.toDoubleOrNull()
                        // Ordering follows the same number-or-string rule, not the column type as
                        // in PostgreSQL.
                        val raw = if (an != null && bn != null) an.compareTo(bn) else av.compareTo(bv)
                        if (desc) -raw else raw
                    }
                }
                if (c != 0) return@Comparator c
            }
            0
        }
        return rows.sortedWith(cmp)
    }

    private fun selectRows(name: String, rows: List<Row>, select: List<Sel>, filters: List<Filter>, req: StubRequest, prefer: List<String>): StubResponse {
        val all = ordered(filtered(rows, filters), req.param("order"))
        var offset = req.param("offset")?.toIntOrNull() ?: 0
        var limit = req.param("limit")?.toIntOrNull()
        req.header("Range")?.let { r ->
            val m = Regex("^(\\d+)-(\\d*)$").find(r.trim())
            if (m != null && req.param("offset") == null && req.param("limit") == null) {
                offset = m.groupValues[1].toInt()
                limit = m.groupValues[2].toIntOrNull()?.let { it - offset + 1 }
            }
        }
        val page = all.drop(offset).let { if (limit != null) it.take(limit!!.coerceAtLeast(0)) else it }
        val out = page.map { project(name, it, select) }
        // Every count= form yields the exact total here, whereas PostgREST's planned and estimated
        // counts may be approximate.
        val total = if (prefer.any { it.startsWith("count=") }) all.size.toString() else "*"
        val range = if (out.isEmpty()) "*/$total" else "$offset-${offset + out.size - 1}/$total"
        val headers = mapOf("Content-Range" to range)
        if (req.header("Accept").orEmpty().contains("vnd.pgrst.object")) {
            if (out.size != 1) {
                return StubResponse.json(406, StubJson.obj(
                    "code" to "PGRST116", "details" to "The result contains ${out.size} rows", "hint" to null,
                    "message" to "JSON object requested, multiple (or no) rows returned",
                ))
            }
            return StubResponse.json(200, out[0], headers)
        }
        return StubResponse.json(200, JsonArray(out), headers)
    }

    // ---- writes ----

    private fun bodyObjects(req: StubRequest): List<JsonObject> = when (val j = req.json()) {
        is JsonArray -> j.map { it as? JsonObject ?: throw IllegalArgumentException("rows must be JSON objects") }
        is JsonObject -> listOf(j)
        else -> throw IllegalArgumentException("request body must be JSON")
    }

    private fun sameKey(a: Map<String, JsonElement>, b: Map<String, JsonElement>, cols: List<String>) =
        cols.all { StubJson.text(a[it]) != null && StubJson.text(a[it]) == StubJson.text(b[it]) }

    private fun written(name: String, rows: List<Row>, select: List<Sel>, representation: Boolean, status: Int): StubResponse =
        if (representation) StubResponse.json(status, JsonArray(rows.map { project(name, it, select) })) else StubResponse.empty(if (status == 200) 204 else status)

    private fun insert(name: String, rows: MutableList<Row>, req: StubRequest, prefer: List<String>, select: List<Sel>, representation: Boolean): StubResponse {
        val objs = bodyObjects(req)
        val upsert = prefer.any { it.startsWith("resolution=") }
        val ignoreDuplicates = "resolution=ignore-duplicates" in prefer
        // Uniqueness is checked only on these columns, whereas the database enforces every unique
        // constraint and names the one violated rather than always the primary key.
        val conflictCols = req.param("on_conflict")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: primaryKeys.getValue(name)
        val touched = mutableListOf<Row>()
        val pending = mutableListOf<Row>()
        for (o in objs) {
            val existing = (rows + pending).firstOrNull { sameKey(it, o, conflictCols) }
            if (existing != null) {
                if (!upsert) {
                    val key = conflictCols.joinToString(", ")
                    val vals = conflictCols.joinToString(", ") { StubJson.text(o[it]).orEmpty() }
                    return pgError(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"", "Key ($key)=($vals) already exists.")
                }
                if (!ignoreDuplicates) {
                    o.forEach { (k, v) -> existing[k] = if (name == "merchants" && k == "location") StubGeo.toGeoJson(v) else v }
                    touched += existing
                }
            } else {
                // No unknown-column, type, NOT NULL or foreign-key checks are made, all of which
                // PostgREST or PostgreSQL would reject.
                val row = withDefaults(name, o)
                pending += row
                touched += row
            }
        }
        rows += pending
        return written(name, touched, select, representation, 201)
    }

    private fun update(name: String, rows: MutableList<Row>, req: StubRequest, filters: List<Filter>, select: List<Sel>, representation: Boolean): StubResponse {
        if (filters.isEmpty()) return pgError(400, "21000", "UPDATE requires a WHERE clause")
        val patch = req.json() as? JsonObject ?: throw IllegalArgumentException("PATCH body must be a JSON object")
        val hit = filtered(rows, filters)
        for (r in hit) patch.forEach { (k, v) -> r[k] = if (name == "merchants" && k == "location") StubGeo.toGeoJson(v) else v }
        return written(name, hit, select, representation, 200)
    }

    private fun delete(name: String, rows: MutableList<Row>, filters: List<Filter>, select: List<Sel>, representation: Boolean): StubResponse {
        if (filters.isEmpty()) return pgError(400, "21000", "DELETE requires a WHERE clause")
        val hit = filtered(rows, filters)
        val out = if (representation) hit.map { project(name, it, select) } else emptyList()
        rows.removeAll(hit.toSet())
        return if (representation) StubResponse.json(200, JsonArray(out)) else StubResponse.empty(204)
    }

    // ---- rpc ----

    private fun rpc(fn: String, req: StubRequest): StubResponse {
        if (fn != "search_merchants") return pgError(404, "PGRST202", "Could not find the function public.$fn without parameters in the schema cache")
        val p: Map<String, JsonElement> = if (req.method == "GET") req.queryPairs.associate { it.first to JsonPrimitive(it.second) } else req.jsonObject()
        val query = StubJson.text(p["search_query"]).orEmpty()
        val lat = StubJson.double(p["center_lat"])
        val lng = StubJson.double(p["center_lng"])
        val radius = StubJson.double(p["radius_km"])
        val limit = StubJson.double(p["result_limit"])?.toInt() ?: 100
        val docs = StubSearch.rank(query, lat, lng, radius).take(limit.coerceAtLeast(0)).map { StubSearch.document(it.row) }
        return StubResponse.json(200, JsonArray(docs))
    }
}
