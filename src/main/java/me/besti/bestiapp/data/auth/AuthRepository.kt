/*
 * Wraps Supabase Auth for the app's sign-in, sign-up, session and account-deletion flows, and
 * links them to the Besti API and the app-user store. Email sign-in falls back to a server-side
 * password migration and then retries once. Sign-up is followed by a profile upsert, and Google
 * sign-in by an OAuth reconcile call. The user and token getters read the client's current
 * session, so they return null or false until one exists. Account deletion calls the auth REST
 * endpoint directly with the session token, then signs out locally.
 */
package me.besti.bestiapp.data.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.data.remote.BestiApiClient
import me.besti.bestiapp.data.user.AppUserRepository

class AuthRepository(
    private val supabase: SupabaseClient,
    private val bestiApi: BestiApiClient,
    private val appUserRepository: AppUserRepository,
) {
    fun getSessionStatus(): Flow<SessionStatus> = supabase.auth.sessionStatus

    suspend fun signInWithEmailPassword(email: String, password: String) {
        // Any exception from the first attempt, not only bad credentials, leads to the migration
        // path.
        try {
            supabase.auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
        } catch (e: Exception) {
            val migrated = bestiApi.attemptFirebasePasswordMigration(email, password)
            // When the migration reports false, the original sign-in error is rethrown rather than
            // a migration error.
            if (!migrated) throw e
            // This second attempt runs once; if it fails, its exception propagates without another
            // migration.
            supabase.auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
        }
    }

    suspend fun signOut() {
        supabase.auth.signOut()
    }

    suspend fun resetPasswordForEmail(email: String) {
        supabase.auth.resetPasswordForEmail(email)
    }

    suspend fun signUpWithEmail(email: String, password: String, fullName: String, phoneNumber: String) {
        supabase.auth.signUpWith(Email) {
            // Email, name and phone are trimmed here and again in the upsert, so both stores get
            // the same values; the password is kept exactly as typed.
            this.email = email.trim()
            this.password = password
            data = buildJsonObject {
                put("full_name", fullName.trim())
                put("phone_number", phoneNumber.trim())
                // Metadata always starts with "email_verified" set to false at sign-up.
                put("email_verified", false)
            }
        }
        // If sign-up leaves no current user, the profile upsert is skipped and the function
        // returns normally.
        val authUser = supabase.auth.currentUserOrNull() ?: return
        val uid = authUser.id.trim()
        // The auth user id is passed as both of the first two arguments.
        appUserRepository.upsertProfileAfterEmailSignUp(
            uid,
            uid,
            email.trim(),
            fullName.trim(),
            phoneNumber.trim(),
        )
    }

    fun currentAuthUserOrNull(): UserInfo? = supabase.auth.currentUserOrNull()

    /** Access token of the current session, used as the Besti API bearer token. */
    fun accessTokenForBestiApiOrNull(): String? = supabase.auth.currentAccessTokenOrNull()

    /**
     * True only when a user exists and has a confirmation timestamp; with no session it is false.
     */
    fun isEmailConfirmed(): Boolean = supabase.auth.currentUserOrNull()?.emailConfirmedAt != null

    suspend fun refreshAuthSession() {
        // Refresh failures are swallowed, so callers cannot tell whether the session was renewed.
        runCatching { supabase.auth.refreshCurrentSession() }
    }

    suspend fun resendSignupConfirmation(email: String) {
        supabase.auth.resendEmail(OtpType.Email.SIGNUP, email)
    }

    suspend fun reconcileOAuthIfPossible() {
        runCatching {
            // The return exits the whole function when there is no token, because runCatching is
            // inline; errors from the API call are swallowed.
            val token = supabase.auth.currentAccessTokenOrNull() ?: return
            bestiApi.reconcileOAuthSession(token)
        }
    }

    suspend fun signInWithGoogle() {
        supabase.auth.signInWith(Google)
        // Reconcile failures never fail Google sign-in.
        reconcileOAuthIfPossible()
    }

    suspend fun loadAppUserForSession(): AppUser? {
        // Returns null without any lookup when no user is signed in.
        val id = supabase.auth.currentUserOrNull()?.id ?: return null
        return appUserRepository.fetchBySupabaseUserId(id)
    }

    /** Removes the Supabase Auth user (`DELETE /auth/v1/user`), signs out locally. */
    suspend fun deleteAccount() = withContext(Dispatchers.IO) {
        val token = supabase.auth.currentAccessTokenOrNull()
            ?: throw IllegalStateException("Not signed in")
        // Trailing slashes are stripped so the path joins to the base with exactly one slash.
        val base = AppConfig.supabaseUrl.trimEnd('/')
        val conn = (URL("$base/auth/v1/user").openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            setRequestProperty("apikey", AppConfig.supabaseAnonKey)
            setRequestProperty("Authorization", "Bearer $token")
        }
        // The connection blocks the thread, which is why the whole function runs on
        // Dispatchers.IO.
        conn.connect()
        val code = conn.responseCode
        conn.disconnect()
        // Any non-2xx status throws before signOut, so the local session is kept; the response
        // body is never read.
        if (code !in 200..299) {
            throw IllegalStateException("Account deletion failed (HTTP $code)")
        }
        supabase.auth.signOut()
    }
}
