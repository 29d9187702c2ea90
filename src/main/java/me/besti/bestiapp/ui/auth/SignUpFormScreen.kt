/*
 * Renders the sign-up form from SignUpFormViewModel's flows and sends edits back through its
 * setters, so the view model owns every value and validation result. A field's rule is shown only
 * once the field has text and fails its check; the password gets a live checklist instead. The
 * submit button is enabled only while the form is valid and not loading, and it navigates to email
 * verification only when signUp reports success.
 */
package me.besti.bestiapp.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.auth.components.AuthPage
import me.besti.bestiapp.ui.auth.components.AuthTextField
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/** Sign-up form: the fields and rules live in [SignUpFormViewModel]; success goes on to email verification. */
@Composable
fun SignUpFormScreen(shell: ShellViewModel, form: SignUpFormViewModel) {
    // Each collected flow recomposes the form when it changes, and the validity checks below are
    // read again on that recomposition.
    val name by form.name.collectAsState()
    val email by form.email.collectAsState()
    val phone by form.phone.collectAsState()
    val password by form.password.collectAsState()
    val errorMessage by form.errorMessage.collectAsState()
    val isLoading by form.isLoading.collectAsState()

    AuthPage(title = stringResource(R.string.auth_sign_up_title), onBack = { shell.navigateToSignUpEula() }, busy = isLoading, scrollable = true) {
        // Example: an empty name is never flagged, while a non-empty name that fails isValidName
        // shows the rule in error.
        AuthTextField(
            name, form::setName, stringResource(R.string.auth_name_label), KeyboardType.Unspecified,
            rule = stringResource(R.string.auth_name_rule), ruleBroken = name.isNotEmpty() && !form.isValidName,
        )
        Spacer(Modifier.height(12.dp))
        AuthTextField(
            email, form::setEmail, stringResource(R.string.auth_email_label), KeyboardType.Email,
            rule = stringResource(R.string.auth_email_rule), ruleBroken = email.isNotEmpty() && !form.isValidEmail,
        )
        Spacer(Modifier.height(12.dp))
        AuthTextField(
            phone, form::setPhone, stringResource(R.string.auth_phone_label), KeyboardType.Phone,
            rule = stringResource(R.string.auth_phone_rule), ruleBroken = phone.isNotEmpty() && !form.isValidPhone,
        )
        Spacer(Modifier.height(12.dp))
        // The password has no inline rule; its requirements are listed below instead.
        AuthTextField(password, form::setPassword, stringResource(R.string.auth_password_label), KeyboardType.Password)
        Spacer(Modifier.height(12.dp))
        // Each requirement row is recomputed on recomposition, with a pink check when the
        // requirement is met and a grey circle otherwise.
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
        // An empty string means no error, so nothing is shown.
        if (errorMessage.isNotEmpty()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        Spacer(Modifier.height(24.dp))
        // The pending verification is marked before signUp starts, so it stays set even when
        // sign-up later fails.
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
