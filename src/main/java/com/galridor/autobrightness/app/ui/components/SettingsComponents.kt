/*
 * Supplies the building blocks of the settings screens: a card and a scrolling column for layout,
 * a section header, and setting rows for a switch, a typed number and a whole-number slider. Each
 * setting row goes through the private SettingLabel. It draws the label, an optional help toggle
 * and a trailing control, and shows a help string looked up by name. The number and slider fields
 * report each change through onCommit. They add an asterisk to their label while the shown value
 * differs from the committed one.
 */
package com.galridor.autobrightness.app.ui.components

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galridor.autobrightness.R
import kotlin.math.roundToInt

/** A full-width settings card. */
@Composable
fun AabCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/** A card's section title; [wip] marks a section still in beta. */
@Composable
fun SectionHeader(title: String, wip: Boolean = false, dividerAbove: Boolean = false) {
    // The divider goes above the row, separating this section from the one before it in the same
    // card.
    if (dividerAbove) HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title the leftover width, so the beta label sits at the right end.
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        if (wip) {
            Text(
                stringResource(R.string.section_wip),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}

/** The help toggle beside a setting's [label]. */
@Composable
fun HelpInfoButton(helpKey: String, label: String, onToggle: () -> Unit) {
    // The description names the setting, so a screen reader says which help button this is and not
    // only its text.
    val description = stringResource(R.string.help_button_description, label)
    TextButton(
        onClick = onToggle,
        modifier = Modifier
            .testTag("help_$helpKey")
            .semantics { contentDescription = description },
    ) {
        Text(stringResource(R.string.help_button))
    }
}

/** A settings column that scrolls inside the scaffold's [padding]. */
@Composable
fun SettingsColumn(padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // The scaffold padding is applied before verticalScroll, so the bars stay outside the
    // scrolling area; the inner 16 dp padding scrolls with the content.
    Column(
        modifier = Modifier
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

@Composable
fun SwitchSettingRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    helpKey: String? = null,
    testTag: String? = null,
) {
    // Without a testTag the label is used as the tag, so two switches with the same label share
    // one tag.
    SettingLabel(label, helpKey) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(testTag ?: label),
        )
    }
}

/**
 * A number typed as text. Each entry that parses is committed; an empty or non-number entry shows
 * an error and is not. The text is taken afresh from [value] when it or [epoch] changes. A value
 * that differs from [committedValue] is marked as edited.
 */
@Composable
fun NumberSettingField(
    label: String,
    value: Number,
    onCommit: (Double) -> Unit,
    epoch: Int,
    committedValue: Number,
    helperText: String? = null,
    helpKey: String? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    // The text is rebuilt from value.toString() whenever epoch or value changes, so an entry that
    // changes the value is replaced by the value's own string form.
    var text by remember(epoch, value) { mutableStateOf(value.toString()) }
    // Empty text counts as invalid, since an empty string does not parse as a number.
    val invalid = text.toDoubleOrNull() == null
    // The trailing slot is left empty: the label row holds only the label and help toggle, and the
    // text field goes on its own line below.
    SettingLabel(editedLabel(label, value != committedValue), helpKey) {}
    // Each keystroke that parses is committed at once; invalid text stays in this field only, and
    // the last valid value remains in effect.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            typed.toDoubleOrNull()?.let(onCommit)
        },
        enabled = enabled,
        isError = invalid,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        supportingText = (if (invalid) stringResource(R.string.settings_not_a_number) else helperText)
            ?.let { { Text(it) } },
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag ?: label),
    )
}

/** A whole number picked on a slider over [range]. */
@Composable
fun IntSliderSettingField(
    label: String,
    value: Int,
    range: IntRange,
    onCommit: (Int) -> Unit,
    committedValue: Int,
    helperText: String? = null,
    helpKey: String? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    // The current value is shown at the row's end, since the slider itself shows no number.
    SettingLabel(editedLabel(label, value != committedValue), helpKey) {
        Text(value.toString(), style = MaterialTheme.typography.bodyLarge)
    }
    Slider(
        value = value.toFloat(),
        onValueChange = { onCommit(it.roundToInt()) },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        steps = range.last - range.first - 1,
        enabled = enabled,
        modifier = Modifier.testTag(testTag ?: label),
    )
    if (helperText != null) {
        Text(helperText, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Adds " *" to the label of a setting whose draft differs from its stored value.
 */
private fun editedLabel(label: String, edited: Boolean) = if (edited) "$label *" else label

/**
 * A setting's label row with its help toggle and [trailing] control; the toggle shows the string
 * `help_<helpKey>` below the row.
 */
@SuppressLint("DiscouragedApi")
@Composable
private fun SettingLabel(label: String, helpKey: String?, trailing: @Composable () -> Unit) {
    // Each row keeps its own help state, starting hidden; the state is lost when the row leaves
    // the composition.
    var showHelp by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            if (helpKey != null) {
                HelpInfoButton(helpKey = helpKey, label = label, onToggle = { showHelp = !showHelp })
            }
        }
        // Placed outside the weighted inner row, so the trailing control keeps its natural width
        // at the right edge.
        trailing()
    }
    if (showHelp && helpKey != null) {
        val context = LocalContext.current
        // The help string is looked up by name at runtime, so each helpKey passed needs a string
        // resource named help_<helpKey>; getIdentifier returns 0 when there is none.
        val id = context.resources.getIdentifier("help_$helpKey", "string", context.packageName)
        Text(
            stringResource(id),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("helptext_$helpKey"),
        )
    }
}
