package me.besti.bestiapp.data.wizard

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * The delegate gives one DataStore named add_place_draft per Context, and every AddPlaceDraftStore
 * reads and writes it through that shared file.
 */
private val Context.addPlaceDraftDataStore by preferencesDataStore(name = "add_place_draft")

class AddPlaceDraftStore(
    private val context: Context,
) {
    // Unknown keys are skipped, so stored JSON that has extra fields still decodes instead of
    // throwing.
    private val json = Json { ignoreUnknownKeys = true }
    private val draftKey = stringPreferencesKey("draft_json")

    // Emits again on each change to the file; a missing key and a value that fails to decode both
    // map to null, so collectors cannot tell them apart.
    val draftFlow: Flow<PersistedAddPlaceDraft?> =
        context.addPlaceDraftDataStore.data.map { preferences ->
            preferences[draftKey]?.let { raw ->
                runCatching { json.decodeFromString<PersistedAddPlaceDraft>(raw) }.getOrNull()
            }
        }

    // Decodes the stored draft inside an edit transaction; an undecodable value yields null.
    suspend fun read(): PersistedAddPlaceDraft? {
        // Assigned inside the edit lambda because edit itself returns preferences, not the decoded
        // draft.
        var result: PersistedAddPlaceDraft? = null
        context.addPlaceDraftDataStore.edit { preferences ->
            val raw = preferences[draftKey] ?: return@edit
            result = runCatching { json.decodeFromString<PersistedAddPlaceDraft>(raw) }.getOrNull()
        }
        return result
    }

    // Overwrites whatever draft was stored under the single key.
    suspend fun write(draft: PersistedAddPlaceDraft) {
        context.addPlaceDraftDataStore.edit { preferences ->
            preferences[draftKey] = json.encodeToString(draft)
        }
    }

    // After this, draftFlow emits null and read returns null.
    suspend fun clear() {
        context.addPlaceDraftDataStore.edit { preferences ->
            preferences.remove(draftKey)
        }
    }
}
