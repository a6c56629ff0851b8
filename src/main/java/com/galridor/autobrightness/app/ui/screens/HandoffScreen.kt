package com.galridor.autobrightness.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.galridor.autobrightness.R
import com.galridor.autobrightness.app.settings.AabSettings
import com.galridor.autobrightness.app.settings.toBrightnessCurveConfig
import com.galridor.autobrightness.app.state.DisplayCalibrationUi
import com.galridor.autobrightness.app.state.DisplayCalibrationViewModel
import com.galridor.autobrightness.app.state.DraftSettingsViewModel
import com.galridor.autobrightness.app.ui.components.AabCard
import com.galridor.autobrightness.app.ui.components.DraftSettingsScaffold
import com.galridor.autobrightness.app.ui.components.IntSliderSettingField
import com.galridor.autobrightness.app.ui.components.NumberSettingField
import com.galridor.autobrightness.app.ui.components.SectionHeader
import com.galridor.autobrightness.app.ui.components.SettingsColumn
import com.galridor.autobrightness.app.ui.components.SwitchSettingRow
import com.galridor.autobrightness.app.ui.components.rememberToaster
import com.galridor.autobrightness.domain.brightness.BrightnessCurveConfig
import com.galridor.autobrightness.domain.brightness.HandoffRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Handoff settings screen: the enable switch, the handoff lux threshold and the hysteresis,
 * with a live preview of the effective thresholds computed from the committed curve. The
 * effective threshold is `max(configured, minimumHandoffLux)`. The display calibration card
 * is shown below when calibration state is available.
 */
@Composable
fun HandoffScreen(
    navController: NavHostController,
    draftViewModel: DraftSettingsViewModel = viewModel(),
    calibrationViewModel: DisplayCalibrationViewModel = viewModel(),
) {
    val draft by draftViewModel.draft.collectAsStateWithLifecycle()
    val committed by draftViewModel.committed.collectAsStateWithLifecycle()
    val dirty by draftViewModel.dirty.collectAsStateWithLifecycle()
    val epoch by draftViewModel.epoch.collectAsStateWithLifecycle()
    val hasCriticalError by draftViewModel.hasCriticalError.collectAsStateWithLifecycle()
    val uiState by calibrationViewModel.state.collectAsStateWithLifecycle()
    val toaster = rememberToaster()
    HandoffContent(
        draft = draft,
        committed = committed,
        epoch = epoch,
        dirty = dirty,
        onEdit = draftViewModel::edit,
        onApply = draftViewModel::apply,
        onDiscard = draftViewModel::discard,
        onBack = { navController.popBackStack() },
        hasCriticalError = hasCriticalError,
        onReset = {
            draftViewModel.edit { d ->
                val defaults = AabSettings()
                // Only the three handoff fields are reset. Other draft edits survive, and nothing
                // is applied until the user applies the draft.
                d.copy(
                    handoffEnabled = defaults.handoffEnabled,
                    handoffLux = defaults.handoffLux,
                    handoffHysteresis = defaults.handoffHysteresis,
                )
            }
            toaster(R.string.toast_reset_defaults)
        },
        ui = uiState,
        onCalibrate = calibrationViewModel::calibrate,
    )
}

/**
 * This function takes all state and callbacks as parameters and reads no ViewModel itself.
 */
@Composable
fun HandoffContent(
    draft: AabSettings,
    committed: AabSettings,
    epoch: Int,
    dirty: Boolean,
    onEdit: ((AabSettings) -> AabSettings) -> Unit,
    onApply: () -> Unit,
    onDiscard: () -> Unit,
    onBack: () -> Unit,
    hasCriticalError: Boolean = false,
    onReset: (() -> Unit)? = null,
    ui: DisplayCalibrationUi? = null,
    onCalibrate: () -> Unit = {},
) {
    DraftSettingsScaffold(
        title = stringResource(R.string.title_handoff),
        dirty = dirty,
        onApply = onApply,
        onDiscard = onDiscard,
        onBack = onBack,
        hasCriticalError = hasCriticalError,
        onReset = onReset,
    ) { padding ->
        SettingsColumn(padding) {
            Text(stringResource(R.string.handoff_subtitle), style = MaterialTheme.typography.bodyMedium)

            // Live handoff math from the last-applied curve, computed on Dispatchers.Default.
            val curveConfig = committed.toBrightnessCurveConfig()
            // The preview is recomputed only when the switch, the lux value or the committed curve
            // changes. Hysteresis is left out because the exit value is derived from it in the
            // card without the background call. A new key cancels the running computation, and the
            // preview stays null until the first result arrives, so no caption shows at first.
            val preview by produceState<HandoffPreview?>(null, draft.handoffEnabled, draft.handoffLux, curveConfig) {
                value = withContext(Dispatchers.Default) { handoffPreview(draft, curveConfig) }
            }

            // The preview may still be null while the computation runs, so the captions can appear
            // a moment after the values change.
            HandoffCard(draft = draft, committed = committed, epoch = epoch, preview = preview, onEdit = onEdit)
            // A null calibration state, which is the default, leaves out the calibration card
            // entirely.
            if (ui != null) {
                DisplayCalibrationCard(state = ui, onCalibrate = onCalibrate)
            }
        }
    }
}

/**
 * Pure helper for the live handoff preview. Returns `null` when the handoff is disabled;
 * otherwise returns a [HandoffPreview] whose [HandoffPreview.effective] is
 * `max(handoffLux, minimumHandoffLux)` and whose [HandoffPreview.minimum] may be null
 * (handoff unreachable on this device), in which case the effective value is null too.
 */
internal fun handoffPreview(draft: AabSettings, curve: BrightnessCurveConfig): HandoffPreview? {
    // A disabled handoff yields no preview, which hides both the lux caption and the exit caption.
    if (!draft.handoffEnabled) return null
    val minimum = HandoffRules.minimumHandoffLux(curve)
    // A null minimum makes the effective value null. For example, a configured 500 with a device
    // minimum of 800 gives 800, while a configured 1200 stays 1200.
    val effective = minimum?.let { max(draft.handoffLux, it) }
    return HandoffPreview(minimum, effective)
}

@Composable
private fun HandoffCard(
    draft: AabSettings,
    committed: AabSettings,
    epoch: Int,
    preview: HandoffPreview?,
    onEdit: ((AabSettings) -> AabSettings) -> Unit,
) {
    // This flag disables the lux field and the hysteresis slider but not the switch, so the
    // handoff can always be turned back on. The slider maps its 50..100 range to a stored ratio of
    // 0.5..1.0. For example, 85 is stored as 0.85, and a stored 0.855 shows as 86.
    val enabled = draft.handoffEnabled
    AabCard {
        SectionHeader(stringResource(R.string.curve_handoff_header), dividerAbove = true)
        SwitchSettingRow(
            label = stringResource(R.string.settings_handoff_enabled),
            checked = draft.handoffEnabled,
            onCheckedChange = { checked -> onEdit { it.copy(handoffEnabled = checked) } },
            helpKey = TaskerHelp.HANDOFF_ENABLED,
            testTag = "switch_handoffEnabled",
        )

        // Caption under the lux field: the unreachable notice, the raised threshold, or the
        // device minimum. No caption while the handoff is disabled.
        val helperText = when {
            preview == null -> null
            // Null checks come first. The comparison below needs both the preview and its minimum
            // to be non-null.
            preview.minimum == null -> stringResource(R.string.curve_handoff_unreachable)
            // The device minimum lifts the configured threshold; show the lifted value.
            preview.minimum > draft.handoffLux ->
                stringResource(R.string.curve_handoff_raised, preview.minimum)
            else -> stringResource(R.string.curve_handoff_minimum, preview.minimum)
        }
        // The field receives the committed value and the epoch alongside the draft value.
        NumberSettingField(
            label = stringResource(R.string.settings_handoff_lux),
            value = draft.handoffLux,
            onCommit = { v -> onEdit { it.copy(handoffLux = v.toInt()) } },
            epoch = epoch,
            committedValue = committed.handoffLux,
            helperText = helperText,
            helpKey = TaskerHelp.HANDOFF_LUX,
            enabled = enabled,
            testTag = "field_handoffLux",
        )

        // Exit threshold derived from the effective entry threshold and the hysteresis;
        // absent when the handoff is disabled or unreachable.
        val exitLux = preview?.effective?.let { entry ->
            floor(HandoffRules.exitLux(entry, draft.handoffHysteresis)).toInt()
        }

        // Hysteresis is stored as a ratio and edited as a percent.
        IntSliderSettingField(
            label = stringResource(R.string.curve_handoff_hysteresis_pct),
            value = (draft.handoffHysteresis * 100.0).roundToInt(),
            range = 50..100,
            onCommit = { v -> onEdit { it.copy(handoffHysteresis = v / 100.0) } },
            committedValue = (committed.handoffHysteresis * 100.0).roundToInt(),
            helperText = exitLux?.let { stringResource(R.string.curve_handoff_exit, it) },
            helpKey = TaskerHelp.HANDOFF_HYSTERESIS,
            enabled = enabled,
            testTag = "slider_handoffHysteresis",
        )
    }
}
