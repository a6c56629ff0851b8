package com.galridor.autobrightness.app.ui.screens

/** Help keys of the hand-off settings; each names the string `help_<key>`. */
object TaskerHelp {
    const val HANDOFF_ENABLED = "handoff_enabled"
    const val HANDOFF_LUX = "handoff_lux"
    const val HANDOFF_HYSTERESIS = "handoff_hysteresis"
}
