/*
 * Wraps one ProfileViewModel as a one-argument String function value that passes each call on to
 * that instance's setName.
 */
package me.besti.bestiapp.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ProfileViewModel.setName.
private class ProfileSetNameFunction(receiver: ProfileViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ProfileViewModel::class.java,
    "setName",
    "setName(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    /**
     * Passes the string through unchanged; the arity of 1 given to the constructor matches this
     * single parameter.
     */
    override fun invoke(value: String) {
        (receiver as ProfileViewModel).setName(value)
    }
}
