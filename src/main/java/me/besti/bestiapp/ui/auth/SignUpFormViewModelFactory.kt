package me.besti.bestiapp.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import me.besti.bestiapp.data.auth.AuthRepository

/** Factory so the ViewModel can take the repository as an explicit dependency. */
class SignUpFormViewModelFactory(
    private val authRepository: AuthRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws IllegalArgumentException, which keeps the unchecked
        // cast below sound.
        require(modelClass.isAssignableFrom(SignUpFormViewModel::class.java))
        return SignUpFormViewModel(authRepository) as T
    }
}
