/*
 * Forwards push identity and permission calls to the OneSignal SDK. initialize must run first,
 * login links this device to an external id, setEmail adds an email to that user, and logout
 * clears the link.
 */
package me.besti.bestiapp.data.notification

import android.content.Context
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Push identity and permission through the OneSignal SDK. */
class OneSignalManager(private val context: Context) {

    /**
     * The SupervisorJob keeps a failed permission request from cancelling the scope for later
     * requests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Called from Application.onCreate, before any other call. */
    fun initialize(appId: String) {
        OneSignal.initWithContext(context, appId)
    }

    fun login(externalId: String) {
        OneSignal.login(externalId)
    }

    fun setEmail(email: String) {
        OneSignal.User.addEmail(email)
    }

    fun logout() {
        OneSignal.logout()
    }

    /** Shows the system prompt when needed; the answer is not awaited. */
    fun requestPushPermission() {
        scope.launch { OneSignal.Notifications.requestPermission(true) }
    }
}
