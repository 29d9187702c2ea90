/*
 * Wraps one ProfileViewModel as a one-argument String function value that passes each call on to
 * that instance's setPhone.
 */
package me.besti.bestiapp.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

private class ProfileSetPhoneFunction(receiver: ProfileViewModel) : FunctionReferenceImpl(
    1,
    receiver,
    ProfileViewModel::class.java,
    "setPhone",
    "setPhone(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    /**
     * Calls setPhone on the receiver bound at construction and passes the string through
     * unchanged.
     */
    override fun invoke(value: String) {
        (receiver as ProfileViewModel).setPhone(value)
    }
}
