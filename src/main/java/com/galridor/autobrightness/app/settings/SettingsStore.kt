/*
 * Stores AabSettings with one DataStore preference key per field. settings maps each DataStore
 * snapshot to a full settings value, and write puts every field in one edit. Collectors of
 * settings get a new value after each write.
 */
package com.galridor.autobrightness.app.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [AabSettings] in DataStore. A key never written reads as its default; a store that cannot be
 * read makes [settings] throw.
 */
class SettingsStore(private val dataStore: DataStore<Preferences>) {

    /**
     * Each emission rebuilds the whole value, falling back field by field to the defaults, so a
     * store holding only some keys yields a mix of stored and default values.
     */
    val settings: Flow<AabSettings> = dataStore.data.map { p ->
        val d = AabSettings()
        AabSettings(
            serviceEnabled = p[SERVICE_ENABLED] ?: d.serviceEnabled,
            curveMinBrightness = p[CURVE_MIN_BRIGHTNESS] ?: d.curveMinBrightness,
            curveMaxBrightness = p[CURVE_MAX_BRIGHTNESS] ?: d.curveMaxBrightness,
            curveTopLux = p[CURVE_TOP_LUX] ?: d.curveTopLux,
            scalingEnabled = p[SCALING_ENABLED] ?: d.scalingEnabled,
            dayScale = p[DAY_SCALE] ?: d.dayScale,
            nightScale = p[NIGHT_SCALE] ?: d.nightScale,
            scaleTransitionFactor = p[SCALE_TRANSITION_FACTOR] ?: d.scaleTransitionFactor,
            handoffEnabled = p[HANDOFF_ENABLED] ?: d.handoffEnabled,
            handoffLux = p[HANDOFF_LUX] ?: d.handoffLux,
            handoffHysteresis = p[HANDOFF_HYSTERESIS] ?: d.handoffHysteresis,
        )
    }

    suspend fun write(settings: AabSettings) {
        // All eleven keys are written in one transactional edit, so collectors never see a
        // half-written value, and afterwards every field is stored, even one equal to its default.
        dataStore.edit { p ->
            p[SERVICE_ENABLED] = settings.serviceEnabled
            p[CURVE_MIN_BRIGHTNESS] = settings.curveMinBrightness
            p[CURVE_MAX_BRIGHTNESS] = settings.curveMaxBrightness
            p[CURVE_TOP_LUX] = settings.curveTopLux
            p[SCALING_ENABLED] = settings.scalingEnabled
            p[DAY_SCALE] = settings.dayScale
            p[NIGHT_SCALE] = settings.nightScale
            p[SCALE_TRANSITION_FACTOR] = settings.scaleTransitionFactor
            p[HANDOFF_ENABLED] = settings.handoffEnabled
            p[HANDOFF_LUX] = settings.handoffLux
            p[HANDOFF_HYSTERESIS] = settings.handoffHysteresis
        }
    }

    private companion object {
        /**
         * The key names are how stored values are found; renaming one leaves its old value unread,
         * and the setting then reads as its default.
         */
        val SERVICE_ENABLED = booleanPreferencesKey("service_enabled")
        val CURVE_MIN_BRIGHTNESS = intPreferencesKey("curve_min_brightness")
        val CURVE_MAX_BRIGHTNESS = intPreferencesKey("curve_max_brightness")
        val CURVE_TOP_LUX = intPreferencesKey("curve_top_lux")
        val SCALING_ENABLED = booleanPreferencesKey("scaling_enabled")
        val DAY_SCALE = doublePreferencesKey("day_scale")
        val NIGHT_SCALE = doublePreferencesKey("night_scale")
        val SCALE_TRANSITION_FACTOR = doublePreferencesKey("scale_transition_factor")
        val HANDOFF_ENABLED = booleanPreferencesKey("handoff_enabled")
        val HANDOFF_LUX = intPreferencesKey("handoff_lux")
        val HANDOFF_HYSTERESIS = doublePreferencesKey("handoff_hysteresis")
    }
}
