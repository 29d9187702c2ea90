package me.besti.bestiapp.ui.auth

/**
 * The three password rules every sign-up must satisfy.
 */
enum class SignUpPasswordRequirement { MinLength, Uppercase, Number }
