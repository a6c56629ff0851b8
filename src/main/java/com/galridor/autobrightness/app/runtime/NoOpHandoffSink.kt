package com.galridor.autobrightness.app.runtime

/** A [HandoffSink] that shows nothing. */
object NoOpHandoffSink : HandoffSink {
    override fun onHandoff(toAndroid: Boolean) {}
}
