/*
 * Exposes the upload manager's list of uploads to the UI as a StateFlow. It passes dismiss and
 * retry requests on to the manager in coroutines that live as long as this view model.
 */
package me.besti.bestiapp.ui.places

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import me.besti.bestiapp.data.wizard.PlaceUploadManager
import me.besti.bestiapp.data.wizard.PlaceUploadUiState

class PlaceUploadViewModel(
    private val uploadManager: PlaceUploadManager,
) : ViewModel() {
    /**
     * Holds an empty list until the first value arrives. Upstream collection stops five seconds
     * after the last subscriber leaves.
     */
    val uploads: StateFlow<List<PlaceUploadUiState>> =
        uploadManager.uploadsFlow.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    /**
     * Returns at once, and the manager call runs in viewModelScope.
     */
    fun dismissCompleted(id: String) {
        viewModelScope.launch { uploadManager.dismissCompleted(id) }
    }

    /**
     * The retry is cancelled if the view model is cleared before the manager call finishes.
     */
    fun retry(id: String) {
        viewModelScope.launch { uploadManager.retry(id) }
    }
}
