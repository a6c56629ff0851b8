/*
 * Holds one parsed brightness value with the dump field that supplied it.
 */
package com.galridor.autobrightness.platform.brightness

data class DisplayBrightnessSample(val field: String, val raw: Double)
