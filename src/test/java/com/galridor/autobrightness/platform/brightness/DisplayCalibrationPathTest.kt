/*
 * Tests the display calibration path. It covers DisplayCalibration's level lookup and text codec,
 * parsing and filtering of dumped brightness fields, and how DumpsysDisplayBrightnessReader picks
 * among DisplayDumpSource fallbacks. It also covers DisplayCalibrationStore statuses across builds
 * and a full DisplayCalibrationRun. The run uses virtual time, a real ScreenBrightnessController
 * and a fake reader that computes its value from the current raw level, so each test shapes the
 * panel response and checks the recorded points and the restored level.
 */
package com.galridor.autobrightness.platform.brightness

import android.app.Application
import android.provider.Settings
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.galridor.autobrightness.revokeWriteSettings
import com.galridor.autobrightness.app.runtime.DimmingCoordinator
import com.galridor.autobrightness.app.runtime.DisplayCalibrationRecord
import com.galridor.autobrightness.app.runtime.DisplayCalibrationRun
import com.galridor.autobrightness.app.runtime.DisplayCalibrationSink
import com.galridor.autobrightness.app.runtime.HandoffCoordinator
import com.galridor.autobrightness.app.runtime.PipelineRuntimeContext
import com.galridor.autobrightness.app.settings.DisplayCalibrationStore
import com.galridor.autobrightness.app.settings.DisplayCalibrationStore.Status
import com.galridor.autobrightness.domain.brightness.DisplayCalibration
import com.galridor.autobrightness.domain.brightness.DisplayCalibration.Point
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DisplayCalibrationPathTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sample = ::DisplayBrightnessSample
    private val screen = "mScreenBrightness"
    private val points = listOf(Point(10, 2.5), Point(25, 5.5), Point(200, 80.0), Point(255, 100.0))

    @Test
    fun calibrationMapsRawAndRefusesBadPoints() {
        val cal = DisplayCalibration.of(points)!!
        // 4.0 is halfway from 2.5 to 5.5; 120 extends the 200:80 -> 255:100 slope.
        assertEquals(listOf(18, 10, 310, null, null), listOf(4.0, 0.5, 120.0, Double.NaN, -1.0).map(cal::levelFor))
        // Too few points, a NaN raw, a raw that does not ascend.
        for (bad in listOf(points.take(1), points + Point(300, Double.NaN), points + Point(300, 100.0))) {
            // The last case repeats the value 100.0 at a higher level, and that list is refused as
            // well.
            assertNull(DisplayCalibration.of(bad))
        }
        // Each of these inputs decodes to null, including one entry with three parts and one with
        // a non-numeric level.
        for (bad in listOf("", "1:2:3,5:4", "x:1.0,5:2.0")) assertNull(DisplayCalibration.decode(bad))
        assertEquals(points, DisplayCalibration.decode(cal.encode())!!.points)
    }

    @Test
    fun dumpParseAndFilter() {
        // lastmScreenBrightness does not match the mScreenBrightness key, and 1e999 overflows to
        // infinity and is passed over. So the parse with no field lands on 0.4 and the parse with
        // a named field lands on 120.
        val dump = "lastmScreenBrightness=9 mDisplayBrightness=1e999 mDisplayBrightness=0.4 mScreenBrightness=120"
        assertEquals(sample("mDisplayBrightness", 0.4), DisplayBrightnessDump.parse(dump, null))
        assertEquals(sample(screen, 120.0), DisplayBrightnessDump.parse(dump, screen))

        // filter drops noise=5, cuts the long first line to 512 characters and stops at 32 lines,
        // so the last line it keeps is mDisplayBrightness=32 from the 2..40 run.
        val lines = listOf("mScreenBrightness=1 " + "x".repeat(600), "noise=5") + (2..40).map { "mDisplayBrightness=$it" }
        val kept = DisplayBrightnessDump.filter(lines.joinToString("\n").byteInputStream()).split("\n")
        assertEquals(32, kept.size)
        assertEquals(lines[0].take(512), kept[0])
        assertEquals("mDisplayBrightness=32", kept.last())
    }

    /**
     * The test can swap this fake source's output mid-run, and calls counts how often the reader
     * asks it.
     */
    private class Source(var out: () -> String?) : DisplayDumpSource {
        var calls = 0
        override suspend fun brightnessLines(): String? {
            calls++
            return out()
        }
    }

    @Test
    fun readerRotatesToTheSourceThatYields() = runBlocking {
        val yields = { "mScreenBrightness=5" }
        val sources = listOf(Source { error("no grant") }, Source { null }, Source(yields))
        val reader = DumpsysDisplayBrightnessReader(sources)
        val five = sample(screen, 5.0)
        // The first read tries all three sources, and the second read goes straight to the third,
        // which gives the counts 1, 1, 2.
        repeat(2) { assertEquals(five, reader.read()) }
        assertEquals(listOf(1, 1, 2), sources.map { it.calls })
        // Output without a parsable field must not steal the preference.
        for (source in sources.drop(1)) source.out = { "noise" }
        // Each source is asked once more and none of them parses, yet the next read asks only the
        // third, ending at 2, 2, 4.
        assertNull(reader.read())
        sources[2].out = yields
        assertEquals(five, reader.read())
        assertEquals(listOf(2, 2, 4), sources.map { it.calls })
    }

    @Test
    fun storeStatusesFollowWritesAndBuild() = runBlocking {
        val data = PreferenceDataStoreFactory.create { File.createTempFile("cal", ".preferences_pb") }
        val store = DisplayCalibrationStore(data, "1.0")
        val next = DisplayCalibrationStore(data, "1.1")
        assertEquals(Status.Uncalibrated, store.status.first())
        store.write(DisplayCalibrationRecord(DisplayCalibration.of(points)!!, screen))
        assertEquals(points, (store.status.first() as Status.Calibrated).record.calibration.points)
        assertEquals(screen to points, store.current()?.let { it.field to it.calibration.points })
        // A record written under build 1.0 reads as Needed for the 1.1 store over the same data.
        assertEquals(Status.Needed, next.status.first())
        store.write(null)
        // Writing null marks the calibration as failed for both builds and clears current().
        assertEquals(listOf(Status.Failed, Status.Failed), listOf(store, next).map { it.status.first() })
        assertNull(store.current())
    }

    private val level get() = ScreenBrightnessController(app).read()

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun calibrate(panel: (level: Int) -> Double): DisplayCalibrationRecord? {
        // Starting at level 100 lets each test check that the run puts this level back.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        val finished = ArrayList<DisplayCalibrationRecord?>()
        // Virtual time: the run's 800 ms settle and 150 ms polls cost nothing.
        runTest {
            val clock = { testScheduler.currentTime }
            val ctx = PipelineRuntimeContext()
            val brightness = ScreenBrightnessController(app)
            val dimming = DimmingCoordinator(brightness, this)
            val reader = object : DisplayBrightnessReader {
                // The reader ignores the requested field and reports panel applied to whatever
                // level the run has just set.
                override suspend fun read(field: String?) = sample(screen, panel(level))
            }
            val sink = object : DisplayCalibrationSink {
                override suspend fun started() {}
                override suspend fun finished(record: DisplayCalibrationRecord?) { finished += record }
            }
            DisplayCalibrationRun(
                ctx, brightness, dimming, HandoffCoordinator(ctx, brightness, dimming, clock), reader, sink, clock,
            ).run()
        }
        // single() throws unless the run called finished exactly once.
        return finished.single()
    }

    @Test
    fun calibrationRunKeepsOnlyCleanSweeps() {
        val record = calibrate { it * 2.0 }!!
        // A linear panel yields one point per LEVELS entry at twice its level, the record keeps
        // the field, and the level returns to 100.
        assertEquals(DisplayCalibration.LEVELS.map { Point(it, it * 2.0) }, record.calibration.points)
        assertEquals(screen to 100, record.field to level)

        // Mid cross-fade: the raw never reads the same twice in a row.
        var n = 0
        // The alternating +0.5 offset never settles, so the run records nothing and still restores
        // level 100.
        assertNull(calibrate { it + (++n % 2) * 0.5 })
        assertEquals(100, level)

        // The sweep completes, then the grant goes before the restore.
        var atTop = 0
        assertNull(
            calibrate {
                // The grant is revoked on the second read at level 255, after the sweep, so the
                // restore write fails and the level stays at 255.
                if (it == 255 && ++atTop == 2) revokeWriteSettings(app)
                it * 2.0
            },
        )
        assertEquals(255, level)

        revokeWriteSettings(app)
        var reads = 0
        // With the grant gone before the start, the panel is never read and the level stays at
        // 100.
        assertNull(calibrate { (it * 2.0).also { reads++ } })
        assertEquals(0 to 100, reads to level)
    }
}
