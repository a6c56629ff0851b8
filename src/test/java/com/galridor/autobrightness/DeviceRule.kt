package com.galridor.autobrightness

import org.junit.rules.ExternalResource

/** A [Device] for one test, set up before the activity starts and closed after it. */
class DeviceRule : ExternalResource() {
    private var device: Device? = null

    fun get(): Device = checkNotNull(device)

    override fun before() {
        device = Device()
    }

    override fun after() {
        device?.close()
    }
}
