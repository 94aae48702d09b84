package com.lanvotia.anyaudioguide.audio

import android.media.AudioDeviceInfo

object BluetoothScoPolicy {
    /**
     * Manual selection opens SCO only for an SCO input. Automatic mode opens it only
     * when Bluetooth output is connected, no wired, USB or BLE headset input is
     * present, and an SCO input is available.
     */
    fun shouldOpen(
        automatic: Boolean,
        selectedInputType: Int?,
        inputTypes: List<Int>,
        bluetoothOutputConnected: Boolean,
    ): Boolean = if (!automatic) {
        // A null selection never opens SCO in manual mode.
        selectedInputType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
    } else {
        // An SCO input alone is not enough: any wired, USB or BLE headset input in the list blocks
        // SCO.
        bluetoothOutputConnected &&
            inputTypes.none(::isNonScoHeadsetInput) &&
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO in inputTypes
    }

    fun isNonScoHeadsetInput(type: Int): Boolean = when (type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        -> true
        else -> false
    }
}
