/*
 * Binds SettingsViewModel.resetOneTimePrompts to one receiver as a () -> Unit callback value.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResetOneTimePromptsReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "resetOneTimePrompts", "resetOneTimePrompts()V", 0),
    Function0<Any?> {
    /**
     * The receiver is cast on each call, so a receiver that isn't a SettingsViewModel throws
     * ClassCastException here.
     */
    override fun invoke(): Any? =
        (this.receiver as SettingsViewModel).resetOneTimePrompts()
}
