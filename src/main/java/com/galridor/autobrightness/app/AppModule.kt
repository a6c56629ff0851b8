package com.galridor.autobrightness.app

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.galridor.autobrightness.app.settings.DisplayCalibrationStore
import com.galridor.autobrightness.app.settings.SettingsStore

/** The app's stores, all over one process-wide DataStore. */
class AppModule(context: Context) {
    private val dataStore = context.applicationContext.dataStore

    /** Keyed to the system build, so a new build asks for a new calibration. */
    val displayCalibrationStore = DisplayCalibrationStore(dataStore, Build.FINGERPRINT)

    val settingsStore = SettingsStore(dataStore)
}

// The delegate keeps one DataStore per process, as DataStore requires; tests clear it.
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
