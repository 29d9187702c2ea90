package me.besti.bestiapp.ui.profile

// End-user licence agreement page.
internal const val ProfileEulaUrl = "https://eula.example/profile"
