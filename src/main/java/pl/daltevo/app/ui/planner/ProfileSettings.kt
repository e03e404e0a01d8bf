/*
 * Holds routing profile preferences, with defaults.
 */
package pl.daltevo.app.ui.planner

/** Ustawienia profilu i preferencji. */
data class ProfileSettings(
    val profile: String = "gravel-pl",
    val avoidPavedSlider: Float = 1f,
    val maxSlope: Float = 6f,
    val timeAsHours: Boolean = true,
) {
    /**
     * Only gravel-pl gets a value: a slider of 0.7 gives true and 0.5 gives false. Other profiles
     * give null.
     */
    val avoidPaved: Boolean? get() = if (profile == "gravel-pl") avoidPavedSlider > 0.5f else null
}
