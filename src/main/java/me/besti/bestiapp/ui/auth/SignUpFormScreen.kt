package me.besti.bestiapp.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.auth.components.AuthPage
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/** Sign-up form: the fields and rules live in [SignUpFormViewModel]; success goes on to email verification. */
@Composable
fun SignUpFormScreen(shell: ShellViewModel, form: SignUpFormViewModel) {
    val name by form.name.collectAsState()
    val email by form.email.collectAsState()
    val phone by form.phone.collectAsState()
    val password by form.password.collectAsState()
    val errorMessage by form.errorMessage.collectAsState()
    val isLoading by form.isLoading.collectAsState()

    AuthPage(title = stringResource(R.string.auth_sign_up_title), onBack = { shell.navigateToSignUpEula() }, busy = isLoading, scrollable = true) {
        OutlinedTextField(
            value = name,
            onValueChange = form::setName,
            label = { Text(stringResource(R.string.auth_name_label)) },
            isError = name.isNotEmpty() && !form.isValidName,
            supportingText = { if (name.isNotEmpty() && !form.isValidName) Text(stringResource(R.string.auth_name_rule)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = email,
            onValueChange = form::setEmail,
            label = { Text(stringResource(R.string.auth_email_label)) },
            isError = email.isNotEmpty() && !form.isValidEmail,
            supportingText = { if (email.isNotEmpty() && !form.isValidEmail) Text(stringResource(R.string.auth_email_rule)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = phone,
            onValueChange = form::setPhone,
            label = { Text(stringResource(R.string.auth_phone_label)) },
            isError = phone.isNotEmpty() && !form.isValidPhone,
            supportingText = { if (phone.isNotEmpty() && !form.isValidPhone) Text(stringResource(R.string.auth_phone_rule)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = form::setPassword,
            label = { Text(stringResource(R.string.auth_password_label)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        form.passwordRequirementKinds.forEach { kind ->
            val met = form.meetsRequirement(kind)
            Row(
                modifier = Modifier.padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (met) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    contentDescription = null,
                    tint = if (met) BestiSwiftPink else Color.Gray,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(
                        when (kind) {
                            SignUpPasswordRequirement.MinLength -> R.string.auth_password_min_length
                            SignUpPasswordRequirement.Uppercase -> R.string.auth_password_uppercase
                            SignUpPasswordRequirement.Number -> R.string.auth_password_number
                        },
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        Spacer(Modifier.height(24.dp))
        AuthFilledButton(
            text = stringResource(R.string.auth_sign_up),
            onClick = {
                shell.markPendingSignUpEmailVerification()
                form.signUp { ok -> if (ok) shell.navigateToEmailVerification() }
            },
            enabled = form.isFormValid && !isLoading,
        )
    }
}
