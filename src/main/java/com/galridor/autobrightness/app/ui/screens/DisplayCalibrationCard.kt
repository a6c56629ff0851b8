/*
 * Renders the calibration row of the hand-off card from the supplied state, mapping its nullable
 * badge through three lookup functions to the status text, the helper note and the button label.
 * The composable also keeps two pieces of local UI state: one shows the help text and one shows
 * the overwrite dialog. A button click either calls onCalibrate at once or, when the badge is
 * CALIBRATED, opens the dialog, and only its confirm button then calls onCalibrate. Every visible
 * piece carries a test tag so UI tests can find it.
 */
package com.galridor.autobrightness.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galridor.autobrightness.R
import com.galridor.autobrightness.app.state.CalibrationBadge
import com.galridor.autobrightness.app.state.DisplayCalibrationUi
import com.galridor.autobrightness.app.ui.components.AabCard
import com.galridor.autobrightness.app.ui.components.HelpInfoButton
import com.galridor.autobrightness.app.ui.components.SectionHeader

/**
 * Calibration section of the hand-off card: calibration status + a
 * Calibrate / Recalibrate trigger, with an overwrite confirmation.
 *
 * Stateless: the caller owns the [onCalibrate] verb. Button availability is
 * driven by [DisplayCalibrationUi.serviceRunning] and the derived
 * [DisplayCalibrationUi.badge]; the button label and helper note follow the badge.
 */
@Composable
fun DisplayCalibrationCard(
    state: DisplayCalibrationUi,
    onCalibrate: () -> Unit,
) {
    // Flipped by the help button's onToggle and kept across recompositions, but reset to false
    // when the card leaves composition.
    var showHelp by remember { mutableStateOf(false) }
    // Set only in the CALIBRATED branch of the button's onClick; cleared by dismissing the dialog,
    // by Cancel and by the confirm action.
    var showConfirm by remember { mutableStateOf(false) }

    // Read once so the same value drives the status text, its colour, the note, the failure
    // banner, the enabled flag and the button label; null means the status has not been read yet.
    val badge = state.badge
    // Used both as the visible text and as the help button's label.
    val label = stringResource(R.string.handoff_calibration_label)

    AabCard {
        SectionHeader(
            title = stringResource(R.string.handoff_calibration_header),
            wip = true,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label and help button the remaining width, which pushes the
            // status text to the right edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, style = MaterialTheme.typography.bodyLarge)
                HelpInfoButton(
                    helpKey = "handoff_calibration",
                    label = label,
                    onToggle = { showHelp = !showHelp },
                )
            }
            Text(
                text = stringResource(badgeText(badge)),
                style = MaterialTheme.typography.labelLarge,
                color = when (badge) {
                    // RUNNING, NEEDED, UNCALIBRATED and null all fall to the secondary colour.
                    CalibrationBadge.CALIBRATED -> MaterialTheme.colorScheme.tertiary
                    CalibrationBadge.FAILED -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.secondary
                },
                modifier = Modifier.testTag("calibration_badge"),
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (showHelp) {
                Note(
                    text = stringResource(R.string.help_handoff_calibration),
                    tag = "helptext_handoff_calibration",
                )
            }
            Note(text = stringResource(noteText(badge)), tag = "calibration_note")
            // FAILED shows this banner in addition to the FAILED note from noteText, so a failure
            // produces two texts.
            if (badge == CalibrationBadge.FAILED) {
                Text(
                    text = stringResource(R.string.handoff_calibration_failed_banner),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("calibration_error"),
                )
            }
            // Say why the button is disabled when the service is not running.
            if (!state.serviceRunning) {
                Note(
                    text = stringResource(R.string.handoff_calibration_service_off),
                    tag = "calibration_service_off",
                )
            }
            // Availability: only while the service runs, the status is known
            // (badge != null) and no run is in flight.
            val enabled = state.serviceRunning &&
                badge != null &&
                badge != CalibrationBadge.RUNNING
            // Example: serviceRunning true with badge NEEDED enables the button, labels it as the
            // primary action and calls onCalibrate on click; with CALIBRATED the click only opens
            // the dialog; with null the button is disabled.
            Button(
                onClick = {
                    if (badge == CalibrationBadge.CALIBRATED) {
                        showConfirm = true // already calibrated → ask before recalibrating
                    } else {
                        onCalibrate()
                    }
                },
                enabled = enabled,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .testTag("calibration_button"),
            ) {
                Text(stringResource(buttonText(badge)))
            }
        }
    }

    // Drawn outside the card; dismissing it by tapping outside or pressing back, like Cancel, only
    // clears the flag, so no calibration starts.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text(stringResource(R.string.handoff_calibration_confirm_title)) },
            text = { Text(stringResource(R.string.handoff_calibration_confirm_body)) },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirm = false
                        onCalibrate()
                    },
                    modifier = Modifier.testTag("calibration_confirm"),
                ) {
                    Text(stringResource(R.string.handoff_calibration_confirm_action))
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text(stringResource(R.string.handoff_calibration_cancel))
                }
            },
            modifier = Modifier.testTag("calibration_dialog"),
        )
    }
}

/**
 * Shared small, muted text style for the help, status and service-off notes; the tag keeps each
 * note separately findable in tests.
 */
@Composable
private fun Note(text: String, tag: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.testTag(tag),
    )
}

@StringRes
private fun badgeText(badge: CalibrationBadge?): Int = when (badge) {
    CalibrationBadge.RUNNING -> R.string.handoff_calibration_running
    CalibrationBadge.CALIBRATED -> R.string.handoff_calibration_calibrated
    CalibrationBadge.FAILED -> R.string.handoff_calibration_failed
    CalibrationBadge.NEEDED -> R.string.handoff_calibration_needed
    CalibrationBadge.UNCALIBRATED -> R.string.handoff_calibration_uncalibrated
    // No status yet (null).
    null -> R.string.handoff_calibration_checking
}

@StringRes
private fun noteText(badge: CalibrationBadge?): Int = when (badge) {
    CalibrationBadge.RUNNING -> R.string.handoff_calibration_note_running
    CalibrationBadge.CALIBRATED -> R.string.handoff_calibration_note_calibrated
    CalibrationBadge.FAILED -> R.string.handoff_calibration_note_failed
    CalibrationBadge.NEEDED -> R.string.handoff_calibration_note_needed
    CalibrationBadge.UNCALIBRATED -> R.string.handoff_calibration_note_uncalibrated
    null -> R.string.handoff_calibration_note_checking
}

/**
 * Unlike the two lookups above, this one has an else branch, so a new badge value silently gets
 * the primary label; RUNNING reuses the status string because the button is disabled during a run.
 */
internal fun buttonText(badge: CalibrationBadge?): Int = when (badge) {
    CalibrationBadge.RUNNING -> R.string.handoff_calibration_running
    CalibrationBadge.CALIBRATED -> R.string.handoff_recalibrate_display
    CalibrationBadge.FAILED -> R.string.handoff_calibrate_retry
    // NEEDED / UNCALIBRATED / not-yet-read → the primary call to action.
    else -> R.string.handoff_calibrate_display
}
