package com.galridor.autobrightness.app.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galridor.autobrightness.app.AppModule
import com.galridor.autobrightness.app.settings.AabSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The settings draft: [draft] follows [committed] until edited, [apply] stores it and [discard]
 * drops it. [epoch] is bumped on both so number fields drop half-typed text. When the stored
 * settings can't be read, [hasCriticalError] is set, defaults are shown and nothing is applied.
 */
class DraftSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val store = AppModule(application).settingsStore

    private val _hasCriticalError = MutableStateFlow(false)
    val hasCriticalError: StateFlow<Boolean> = _hasCriticalError.asStateFlow()

    val committed: StateFlow<AabSettings> = store.settings
        .catch {
            _hasCriticalError.value = true
            emit(AabSettings())
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, AabSettings())

    // Null while the draft follows the committed settings.
    private val edited = MutableStateFlow<AabSettings?>(null)

    val draft: StateFlow<AabSettings> = combine(committed, edited) { c, e -> e ?: c }
        .stateIn(viewModelScope, SharingStarted.Eagerly, committed.value)

    val dirty: StateFlow<Boolean> = combine(committed, draft) { c, d -> c != d }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _epoch = MutableStateFlow(0)
    val epoch: StateFlow<Int> = _epoch.asStateFlow()

    fun edit(transform: (AabSettings) -> AabSettings) {
        edited.update { transform(it ?: committed.value) }
    }

    fun apply() {
        if (_hasCriticalError.value) return
        val settings = draft.value
        viewModelScope.launch {
            store.write(settings)
            // Wait for the store to echo the write, so the draft does not flick back to the old
            // value in between.
            committed.first { it == settings }
            edited.value = null
            _epoch.update { it + 1 }
        }
    }

    fun discard() {
        edited.value = null
        _epoch.update { it + 1 }
    }
}
