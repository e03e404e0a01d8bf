/*
 * Exposes the planner profile settings as a Flow read from a preferences DataStore, and writes
 * them back in one edit. Reading and saving go through the same keys in Keys, and any value that
 * has not been stored yet falls back to the matching default of a fresh ProfileSettings.
 */
package pl.daltevo.app.data.repo

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pl.daltevo.app.ui.planner.ProfileSettings

/**
 * Persists the planner profile settings in DataStore; missing values fall back
 * to the defaults of [ProfileSettings].
 */
@Singleton
class SettingsStore @Inject constructor(private val context: Context) {

    /**
     * The key strings are the names stored on disk, so renaming one makes values saved earlier
     * read back as defaults.
     */
    private object Keys {
        val PROFILE = stringPreferencesKey("profile")
        val AVOID_PAVED = floatPreferencesKey("avoid_paved_slider")
        val MAX_SLOPE = floatPreferencesKey("max_slope")
        val TIME_AS_HOURS = booleanPreferencesKey("time_as_hours")
    }

    /**
     * Each field falls back on its own; for example, if only max_slope was saved, the result has
     * that slope and default values for everything else.
     */
    val settings: Flow<ProfileSettings> = context.dataStore.data.map { p ->
        val d = ProfileSettings()
        ProfileSettings(
            profile = p[Keys.PROFILE] ?: d.profile,
            avoidPavedSlider = p[Keys.AVOID_PAVED] ?: d.avoidPavedSlider,
            maxSlope = p[Keys.MAX_SLOPE] ?: d.maxSlope,
            timeAsHours = p[Keys.TIME_AS_HOURS] ?: d.timeAsHours,
        )
    }

    suspend fun save(s: ProfileSettings) {
        // All four keys are written in a single edit transaction, so collectors of settings never
        // see a partly saved profile.
        context.dataStore.edit { p ->
            p[Keys.PROFILE] = s.profile
            p[Keys.AVOID_PAVED] = s.avoidPavedSlider
            p[Keys.MAX_SLOPE] = s.maxSlope
            p[Keys.TIME_AS_HOURS] = s.timeAsHours
        }
    }
}
