/*
 * Binds SettingsViewModel.setPersistOnDeviceLogs to one receiver as a (Boolean) -> Unit callback
 * value.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetPersistOnDeviceLogsReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "setPersistOnDeviceLogs", "setPersistOnDeviceLogs(Z)V", 0),
    Function1<Boolean, Any?> {
    /**
     * The receiver is cast on each call, so a receiver that isn't a SettingsViewModel throws
     * ClassCastException here.
     */
    override fun invoke(p1: Boolean): Any? =
        (this.receiver as SettingsViewModel).setPersistOnDeviceLogs(p1)
}
