package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.app.settings.AabSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What the service's paths share: the [state], the last settings read and the deadline of the
 * settle grace, inside which lux readings are not acted on.
 */
class PipelineRuntimeContext {
    private val _state = MutableStateFlow(PipelineState())
    val state: StateFlow<PipelineState> = _state.asStateFlow()
    val stateValue: PipelineState get() = _state.value

    /** Atomic read-modify-write of the state. */
    fun update(transform: (PipelineState) -> PipelineState) = _state.update(transform)

    @Volatile
    var settings: AabSettings? = null
        private set

    fun cacheSettings(settings: AabSettings) {
        this.settings = settings
    }

    @Volatile
    var initialSettleUntilMs = 0L
        private set

    fun armInitialSettle(deadlineMs: Long) {
        initialSettleUntilMs = deadlineMs
    }
}
