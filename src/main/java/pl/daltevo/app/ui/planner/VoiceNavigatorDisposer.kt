/*
 * Clears the view model's voice reference so later calls skip it, then shuts the navigator down.
 */
package pl.daltevo.app.ui.planner

import androidx.compose.runtime.DisposableEffectResult
import pl.daltevo.app.ui.map.VoiceNavigator

class VoiceNavigatorDisposer(
    private val vm: PlannerViewModel, private val voice: VoiceNavigator,
) : DisposableEffectResult {
    override fun dispose() {
        vm.voice = null
        voice.shutdown()
    }
}
