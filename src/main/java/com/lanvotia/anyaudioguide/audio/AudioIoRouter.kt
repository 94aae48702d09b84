/*
 * Keeps a live list of the phone's input and output audio devices, matches it against the stored
 * input and output preferences, and publishes the result as one snapshot StateFlow for the UI.
 * Device add/remove callbacks and changes to either preference all lead to publish(), which
 * rebuilds the whole snapshot from AudioManager each time rather than patching it. The resolve
 * functions turn the same stored keys into live AudioDeviceInfo objects. The pocket-warning
 * dismissal flag is shared between the device callbacks, dismissPocketWarning and publish.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Enumerates input/output devices (mic + speaker/headset) for the UI and tracks the user's
 * preferred devices.
 */
@Singleton
class AudioIoRouter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    /**
     * Runs on the main dispatcher, so preference collection happens on the main looper, the same
     * thread the device callback is registered on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val _snapshot = MutableStateFlow(AudioIoSnapshot())
    val snapshot: StateFlow<AudioIoSnapshot> = _snapshot.asStateFlow()
    private val audioCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            // The dismissal is cleared only once no Bluetooth output is left, so the warning comes
            // back after headphones are removed and reconnected. While Bluetooth stays connected,
            // other device changes keep the dismissal.
            if (!bluetoothHeadphonesConnected()) pocketWarningDismissed = false
            publish()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (!bluetoothHeadphonesConnected()) pocketWarningDismissed = false
            publish()
        }
    }

    @Volatile private var inputPref: String = "auto"
    @Volatile private var outputPref: String = "auto"
    @Volatile private var pocketWarningDismissed = false

    init {
        am.registerAudioDeviceCallback(audioCallback, Handler(Looper.getMainLooper()))
        scope.launch {
            combine(
                appSettings.preferredAudioInput,
                appSettings.preferredAudioOutput,
            ) { input, output -> input to output }
                .collect { (input, output) ->
                    inputPref = input
                    outputPref = output
                    publish()
                }
        }
        // Publishes right away so the snapshot reflects the current devices, with both preferences
        // still "auto", before the settings flows emit.
        publish()
    }

    fun dismissPocketWarning() {
        pocketWarningDismissed = true
        publish()
        log.audio("audio_io_pocket_warning", "dismissed=true")
    }

    /** Preferred input device, or null when automatic or not connected. */
    fun resolveInputDevice(): AudioDeviceInfo? = findDevice(
        direction = AudioManager.GET_DEVICES_INPUTS,
        preferredKey = inputPref,
    )

    /** Preferred output device, or null when automatic or not connected. */
    fun resolveOutputDevice(): AudioDeviceInfo? = findDevice(
        direction = AudioManager.GET_DEVICES_OUTPUTS,
        preferredKey = outputPref,
    )

    fun isInputAutomatic(): Boolean = inputPref == "auto" || inputPref.isBlank()

    private fun findDevice(direction: Int, preferredKey: String): AudioDeviceInfo? {
        // Null tells the caller to leave routing to the system.
        if (preferredKey == "auto" || preferredKey.isBlank()) return null
        val targetType = preferredKey
        // A stored preference whose device is not connected also yields null. If two devices share
        // a type and product name, the first one returned is used.
        return am.getDevices(direction).firstOrNull { deviceKey(it) == targetType }
    }

    private fun publish() {
        // distinctBy collapses devices with the same key, so two built-in mic entries become a
        // single "Phone microphone" choice.
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { isListedInput(it.type) }
            .map { AudioIoChoice(deviceKey(it), deviceLabel(it, mic = true), it.type) }
            .distinctBy { it.key }
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { isListedOutput(it.type) }
            .map { AudioIoChoice(deviceKey(it), deviceLabel(it, mic = false), it.type) }
            .distinctBy { it.key }
        val bt = bluetoothHeadphonesConnected()
        val phoneMic = micIsPhone(inputs)
        // A preference that matches no listed device shows as "auto" here. The stored value is
        // left unchanged, so the choice applies again when that device returns.
        val selectedIn = inputs.find { it.key == inputPref }?.key ?: "auto"
        val selectedOut = outputs.find { it.key == outputPref }?.key ?: "auto"
        // The warning is set only when a Bluetooth output is present, the active mic is judged to
        // be the phone's, and the user has not dismissed it.
        val snap = AudioIoSnapshot(
            inputs,
            outputs,
            selectedIn,
            selectedOut,
            activeMicLabel(inputs, selectedIn, phoneMic),
            activeOutLabel(outputs, selectedOut, bt),
            bt,
            phoneMic,
            bt && phoneMic && !pocketWarningDismissed,
        )
        _snapshot.value = snap
        log.audio(
            "audio_io",
            "in=$selectedIn out=$selectedOut mic=${snap.activeMicLabel.labelToken()} " +
                "speaker=${snap.activeOutLabel.labelToken()} btOut=$bt micPhone=$phoneMic warn=${snap.showPocketWarning}",
        )
    }

    private fun micIsPhone(inputs: List<AudioIoChoice>): Boolean {
        // With a listed preferred input, the phone mic is active only if that input is built-in.
        // Otherwise it counts as active when no external input type is present. For example, if
        // automatic is chosen and only an A2DP output is connected with no SCO input, this returns
        // true and the warning can show.
        return inputs.find { it.key == inputPref }?.type?.let { it == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            ?: !inputs.any { it.type in autoExternalInputTypes() }
    }

    /**
     * Scans the unfiltered output list, and SCO and BLE speaker count as Bluetooth here too.
     */
    private fun bluetoothHeadphonesConnected(): Boolean =
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in btOutputTypes() }

    private fun activeMicLabel(
        inputs: List<AudioIoChoice>,
        selected: String,
        phoneMic: Boolean,
    ): String {
        // With no explicit selection, this guesses what automatic routing picks: the first
        // external input in list order, otherwise the phone mic.
        inputs.find { it.key == selected }?.let { return it.label }
        if (phoneMic) return PHONE_MIC_LABEL
        return inputs.find { it.type in autoExternalInputTypes() }?.label ?: PHONE_MIC_LABEL
    }

    private fun activeOutLabel(
        outputs: List<AudioIoChoice>,
        selected: String,
        bt: Boolean,
    ): String {
        // If only an SCO or BLE speaker output accounts for the Bluetooth flag, no A2DP or BLE
        // headset entry matches and the label falls back to the generic Bluetooth text.
        outputs.find { it.key == selected }?.let { return it.label }
        if (bt) {
            return outputs.find {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }?.label ?: BT_LABEL
        }
        return outputs.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }?.label
            ?: PHONE_SPEAKER_LABEL
    }

    companion object {
        const val AUTO_LABEL = "Automatic"

        /**
         * Any input type not listed here never appears as a choice and cannot be selected.
         */
        fun isListedInput(type: Int): Boolean = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> true
            else -> false
        }

        fun isListedOutput(type: Int): Boolean = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
            else -> false
        }

        /**
         * The key uses the untrimmed product name, while labels trim it. A device with no product
         * name gets a key ending in "|".
         */
        fun deviceKey(info: AudioDeviceInfo): String {
            val name = info.productName?.toString().orEmpty()
            return "${info.type}|$name"
        }

        fun deviceLabel(info: AudioDeviceInfo, mic: Boolean): String {
            val name = info.productName?.toString()?.trim().orEmpty()
            val kind = when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_MIC -> PHONE_MIC_LABEL
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> PHONE_SPEAKER_LABEL
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth microphone"
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth headphones"
                AudioDeviceInfo.TYPE_BLE_HEADSET -> if (mic) "BLE headset mic" else "BLE headphones"
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE speaker"
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> if (mic) "Wired headset mic" else "Wired headset"
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired headphones"
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                -> if (mic) "USB microphone" else "USB headset"
                else -> if (mic) "Microphone" else "Speaker"
            }
            // Built-in devices get the plain kind label. For others, an A2DP device named "Buds"
            // becomes "Bluetooth headphones · Buds".
            return if (name.isNotEmpty() &&
                info.type != AudioDeviceInfo.TYPE_BUILTIN_MIC && info.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            ) {
                "$kind · $name"
            } else {
                kind
            }
        }

        /**
         * This builds a new set on every call. The types listed here are the inputs treated as
         * taking over from the phone mic under automatic routing.
         */
        private fun autoExternalInputTypes() = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )

        private fun btOutputTypes() = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
        )
    }
}

private const val PHONE_MIC_LABEL = "Phone microphone"
private const val PHONE_SPEAKER_LABEL = "Phone speaker"
private const val BT_LABEL = "Bluetooth"

/**
 * Replaces each run of whitespace with "_" and caps the result at 48 characters, so every label
 * stays one log token, e.g. "Phone microphone" becomes "Phone_microphone".
 */
private fun String.labelToken(): String = replace(Regex("\\s+"), "_").take(48)
