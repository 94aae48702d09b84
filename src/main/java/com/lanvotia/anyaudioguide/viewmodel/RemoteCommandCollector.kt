/*
 * Maps each remote session command onto a view model call: Stop goes to the record-stop handler
 * and Record to the shade record handler.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteCommandCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<GuideSessionRemoteCommands.Command> {
    override suspend fun emit(command: GuideSessionRemoteCommands.Command) {
        when (command) {
            GuideSessionRemoteCommands.Command.Stop -> viewModel.onRecordStop()
            GuideSessionRemoteCommands.Command.Record -> viewModel.handleShadeRecord()
            // Reads the view model's current hands-free value and passes its negation.
            GuideSessionRemoteCommands.Command.ToggleHandsFree ->
                viewModel.setHandsFreeEnabled(!viewModel._handsFreeEnabled.value)
        }
    }
}
