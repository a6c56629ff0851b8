/*
 * Lays out a settings screen edited as a draft: a top bar with the title and Back, the caller's
 * content, and a bottom bar with Apply, Discard and an optional Reset. The buttons only forward to
 * the caller's callbacks. Whether they are enabled follows dirty and hasCriticalError, and a
 * read-error line appears above them when the store can't be read. rememberToaster gives screens a
 * function that shows a string resource as a toast.
 */
package com.galridor.autobrightness.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galridor.autobrightness.R
import com.galridor.autobrightness.app.runtime.AabFlash

/**
 * A settings screen edited as a draft: a top bar with Back, and Apply, Discard and (when given)
 * Reset below. Apply and Discard act only on a [dirty] draft; Apply stays off while the stored
 * settings can't be read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DraftSettingsScaffold(
    title: String,
    dirty: Boolean,
    onApply: () -> Unit,
    onDiscard: () -> Unit,
    onBack: () -> Unit,
    hasCriticalError: Boolean = false,
    onReset: (() -> Unit)? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // content receives the Scaffold's inner padding and must apply it, or it is drawn under the
    // bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, modifier = Modifier.testTag("title")) },
                navigationIcon = {
                    TextButton(onClick = onBack, modifier = Modifier.testTag("back")) {
                        Text(stringResource(R.string.action_back))
                    }
                },
            )
        },
        bottomBar = {
            BottomAppBar {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    // Shown only on a read error, the same case that disables Apply, so the user
                    // sees why Apply is off.
                    if (hasCriticalError) {
                        Text(
                            stringResource(R.string.settings_read_error),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Needs a dirty draft and readable settings; a dirty draft with
                        // hasCriticalError true still leaves Apply disabled. The testTag values
                        // here let UI tests find each control, so renaming one changes the tag a
                        // test must use.
                        Button(
                            onClick = onApply,
                            enabled = dirty && !hasCriticalError,
                            modifier = Modifier.testTag("apply"),
                        ) { Text(stringResource(R.string.action_apply)) }
                        // Stays usable on a read error, since dropping the draft writes nothing to
                        // the store.
                        OutlinedButton(
                            onClick = onDiscard,
                            enabled = dirty,
                            modifier = Modifier.testTag("discard"),
                        ) { Text(stringResource(R.string.action_discard)) }
                        // Shown only when the screen passes a handler, and then always enabled,
                        // whether the draft is dirty or not.
                        if (onReset != null) {
                            TextButton(onClick = onReset, modifier = Modifier.testTag("reset")) {
                                Text(stringResource(R.string.action_reset))
                            }
                        }
                    }
                }
            }
        },
        content = content,
    )
}

/** Returns a function that flashes a string resource. */
@Composable
fun rememberToaster(): (Int) -> Unit {
    // The context is read in composition, because LocalContext can't be read inside the lambda
    // that runs later on a click.
    val context = LocalContext.current
    // Keyed on the context, so callers get the same function across recompositions until the
    // context changes; the string is looked up when the function is called.
    return remember(context) { { res: Int -> AabFlash.show(context, context.getString(res)) } }
}
