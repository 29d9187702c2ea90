/*
 * Stores a queue of PlaceUploadJob entries as one JSON string in a preferences DataStore. Each
 * change decodes the whole list, alters it and re-encodes it inside a single edit transaction.
 * jobsFlow gives observers the decoded list.
 */
package me.besti.bestiapp.data.wizard

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.placeUploadQueueDataStore by preferencesDataStore(
    name = "place_upload_queue",
)

class PlaceUploadQueueStore(
    private val context: Context,
) {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val queueKey = stringPreferencesKey("jobs_json")

    val jobsFlow: Flow<List<PlaceUploadJob>> = context.placeUploadQueueDataStore.data.map { preferences ->
        preferences[queueKey].decodeJobs()
    }

    suspend fun readJobs(): List<PlaceUploadJob> {
        var snapshot: List<PlaceUploadJob> = emptyList()
        // The read runs inside edit, so it is ordered with pending upserts and removals. The block
        // changes nothing.
        context.placeUploadQueueDataStore.edit { preferences ->
            snapshot = preferences[queueKey].decodeJobs()
        }
        return snapshot
    }

    suspend fun upsertJob(job: PlaceUploadJob) {
        context.placeUploadQueueDataStore.edit { preferences ->
            val current = preferences[queueKey].decodeJobs().toMutableList()
            val existingIndex = current.indexOfFirst { it.id == job.id }
            // A known id is replaced where it sits. A new id is appended, so queue order follows
            // first insertion.
            if (existingIndex >= 0) {
                current[existingIndex] = job
            } else {
                current += job
            }
            preferences[queueKey] = json.encodeToString(current)
        }
    }

    suspend fun removeJob(id: String) {
        context.placeUploadQueueDataStore.edit { preferences ->
            val filtered = preferences[queueKey]
                .decodeJobs()
                .filterNot { it.id == id }

            // An emptied queue drops the key instead of storing an empty array, and decodeJobs
            // reads a missing key as an empty list.
            if (filtered.isEmpty()) {
                preferences.remove(queueKey)
            } else {
                preferences[queueKey] = json.encodeToString(filtered)
            }
        }
    }

    private fun String?.decodeJobs(): List<PlaceUploadJob> {
        val raw = this ?: return emptyList()
        if (raw.isBlank()) {
            return emptyList()
        }

        // Malformed JSON yields an empty list instead of throwing, so the next upsert stores only
        // the new job.
        return runCatching {
            json.decodeFromString<List<PlaceUploadJob>>(raw)
        }.getOrDefault(emptyList())
    }
}
