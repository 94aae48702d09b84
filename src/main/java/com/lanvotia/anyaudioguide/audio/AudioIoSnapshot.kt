package com.lanvotia.anyaudioguide.audio

/**
 * Defaults describe the state before any device scan: no choices, both keys "auto", phone mic
 * assumed.
 */
data class AudioIoSnapshot(
    /** Selectable mic endpoints. */
    val inputs: List<AudioIoChoice> = emptyList(),
    val outputs: List<AudioIoChoice> = emptyList(),
    val selectedInputKey: String = "auto",
    val selectedOutputKey: String = "auto",
    /** Human-readable name of the mic in use, or empty. */
    val activeMicLabel: String = "",
    val activeOutLabel: String = "",
    /** True when Bluetooth headphones are connected. */
    val bluetoothHeadphonesConnected: Boolean = false,
    /** True when the current mic is the phone’s built-in one. */
    val micIsPhone: Boolean = true,
    /** True when the pocket warning should be shown. */
    val showPocketWarning: Boolean = false,
)
