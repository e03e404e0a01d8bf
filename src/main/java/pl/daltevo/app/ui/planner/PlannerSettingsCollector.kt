/*
 * Copies settings emitted by the settings flow into the planner state held by the view model.
 */
package pl.daltevo.app.ui.planner

import kotlinx.coroutines.flow.FlowCollector

internal class PlannerSettingsCollector(private val viewModel: PlannerViewModel) : FlowCollector<ProfileSettings> {
    override suspend fun emit(value: ProfileSettings) {
        // Settings equal to the current ones are dropped, which avoids a needless state update.
        if (value == viewModel._state.value.settings) return
        viewModel._state.value = viewModel._state.value.copy(settings = value)
    }
}
