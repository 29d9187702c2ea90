/*
 * Wraps OutlinedTextField with the auth forms' single-line, full-width defaults, and derives both
 * masking and keyboard from the one keyboardType argument.
 */
package me.besti.bestiapp.ui.auth.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * One-line field of the auth forms, full width; a [KeyboardType.Password] field hides its text.
 * With a [rule], the field is marked in error and shows the rule under it while [ruleBroken].
 */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Unspecified,
    rule: String? = null,
    ruleBroken: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = ruleBroken,
        supportingText = rule?.let { { if (ruleBroken) Text(it) } },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}
