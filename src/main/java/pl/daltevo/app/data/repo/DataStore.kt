package pl.daltevo.app.data.repo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Plik ustawień aplikacji (DataStore Preferences). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
