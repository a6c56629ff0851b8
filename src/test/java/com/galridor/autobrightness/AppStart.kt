/*
 * Boots the app under Robolectric and prints its semantics tree, one indented line per node. The
 * rule chain builds the Device before the activity launches and closes it afterwards. The test
 * then hands over the service Intents the activity queued, waits for the runtime to report the
 * service running, and waits for the UI to go idle before walking the tree from the root.
 */
package com.galridor.autobrightness

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.galridor.autobrightness.app.MainActivity
import com.galridor.autobrightness.app.runtime.LiveRuntimeState
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start, not a test: launches MainActivity under Robolectric with the device played
 * by [Device], runs the service it starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val device = DeviceRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(device).around(compose)

    @Test
    fun start() {
        device.get().runStartedServices()
        // Fails after 5 seconds if the service never reports that it is running.
        compose.waitUntil(5_000) { LiveRuntimeState.serviceRunning.value }
        compose.waitForIdle()
        println("---- screen ----")
        println(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().describe().joinToString("\n"))
        println("----------------")
    }

    /**
     * Adds a line only for nodes that carry at least one listed property, indented two spaces for
     * each such ancestor. Nodes without any, such as plain layout wrappers, add no line and keep
     * their children at the same depth. For example, a bare Row holding the text "Hi" and a switch
     * prints `"Hi"` and `switch On`, both unindented.
     */
    private fun SemanticsNode.describe(depth: Int = 0): List<String> {
        val c = config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "field \"$it\"" },
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { "switch $it" },
            c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "slider ${it.current}" },
            c.getOrNull(SemanticsProperties.Error)?.let { "error" },
            if (c.contains(SemanticsProperties.Disabled)) "(off)" else null,
            c.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
        )
        val line = if (parts.isEmpty()) emptyList() else listOf("  ".repeat(depth) + parts.joinToString(" "))
        return line + children.flatMap { it.describe(if (parts.isEmpty()) depth else depth + 1) }
    }
}
