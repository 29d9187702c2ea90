/*
 * Wraps one ProfileViewModel as a no-argument function value that dismisses that instance's alert
 * whenever it is invoked.
 */
package me.besti.bestiapp.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

private class ProfileDismissAlertFunction(receiver: ProfileViewModel) : FunctionReferenceImpl(
    0,
    receiver,
    ProfileViewModel::class.java,
    "dismissAlert",
    "dismissAlert()V",
    0
), Function0<Any?> {
    /**
     * Calls dismissAlert on the receiver given at construction, cast back to ProfileViewModel.
     */
    override fun invoke() {
        (receiver as ProfileViewModel).dismissAlert()
    }
}
