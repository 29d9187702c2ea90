/*
 * Keeps the sign-up form fields in state flows that the setters overwrite, and works out validity
 * from their current values on each read instead of storing it. signUp checks isFormValid, then in
 * viewModelScope calls the repository with the trimmed name, email and phone and the untrimmed
 * password. It turns isLoading on around the call, records an error message on failure, and
 * reports the outcome through the callback.
 */
package me.besti.bestiapp.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.besti.bestiapp.data.auth.AuthRepository

/**
 * State holder for the email sign-up form. Holds the form fields,
 * derives validation, and runs the sign-up call.
 */
class SignUpFormViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _phone = MutableStateFlow("")
    val phone: StateFlow<String> = _phone.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun setName(value: String) = _name.update { value }
    fun setEmail(value: String) = _email.update { value }
    fun setPhone(value: String) = _phone.update { value }
    fun setPassword(value: String) = _password.update { value }

    /**
     * Counts characters after trimming, so "  A " has one character and fails.
     */
    val isValidName: Boolean
        get() = _name.value.trim().length >= 2

    val isValidEmail: Boolean
        get() {
            val trimmed = _email.value.trim()
            return Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}").matches(trimmed)
        }

    // Drops formatting characters, then checks an E.164-like shape.
    val isValidPhone: Boolean
        get() {
            // Example: "(555) 123-4567" becomes "5551234567", which passes because it has a first
            // digit from 1 to 9 and then 1 to 14 more digits, at most 15 in all.
            val digitsAndPlus = _phone.value.replace(Regex("[^0-9+]"), "")
            return Regex("^\\+?[1-9]\\d{1,14}$").matches(digitsAndPlus)
        }

    val passwordRequirementKinds: List<SignUpPasswordRequirement> = listOf(
        SignUpPasswordRequirement.MinLength,
        SignUpPasswordRequirement.Uppercase,
        SignUpPasswordRequirement.Number,
    )

    /**
     * Reads the password when called, so results follow each setPassword call, and the length
     * check counts untrimmed characters.
     */
    fun meetsRequirement(kind: SignUpPasswordRequirement): Boolean {
        val value = _password.value
        return when (kind) {
            SignUpPasswordRequirement.MinLength -> value.length >= 8
            SignUpPasswordRequirement.Uppercase -> value.any { it.isUpperCase() }
            SignUpPasswordRequirement.Number -> value.any { it.isDigit() }
        }
    }

    val isValidPassword: Boolean
        get() = passwordRequirementKinds.all { meetsRequirement(it) }

    val isFormValid: Boolean
        get() = isValidName && isValidEmail && isValidPhone && isValidPassword

    fun signUp(onDone: (Boolean) -> Unit) {
        // Returns without calling onDone when the form is invalid or isLoading is already true.
        if (!isFormValid || _isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            // Catches any exception from the repository here instead of letting it escape the
            // coroutine.
            val error = runCatching {
                authRepository.signUpWithEmail(
                    email = _email.value.trim(),
                    password = _password.value,
                    fullName = _name.value.trim(),
                    phoneNumber = _phone.value.trim(),
                )
            }.exceptionOrNull()
            if (error == null) {
                _isLoading.value = false
                onDone(true)
            } else {
                // A null or blank exception message falls back to the generic text.
                _errorMessage.value = error.message?.takeIf { it.isNotBlank() } ?: "Sign up failed"
                _isLoading.value = false
                onDone(false)
            }
        }
    }
}
