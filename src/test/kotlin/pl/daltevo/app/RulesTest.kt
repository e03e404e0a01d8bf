package pl.daltevo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.daltevo.app.data.repo.GpxIo
import pl.daltevo.app.ui.map.sliceByKm
import pl.daltevo.app.ui.planner.formatDuration

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    // Ride time: "h min" or minutes only, rounded to the nearest minute.
    @Test fun formatsDuration() {
        // 5100 s = 85 min = 1 h 25 min; 1470 s = 24.5 min, rounded to 25.
        assertEquals("1 h 25 min", formatDuration(5100, true))
        assertEquals("85 min", formatDuration(5100, false))
        assertEquals("25 min", formatDuration(1470, true))
    }

    // GPX: under two points is no route; route points count; ascent adds climbs only.
    @Test fun parsesGpx() {
        fun parse(pts: String) = GpxIo.parse("<gpx>$pts</gpx>".byteInputStream())
        assertNull(parse("""<trkpt lat="51" lon="16"/>"""))
        val r = parse(listOf(100, 90, 130).mapIndexed { i, e -> """<rtept lat="51.0$i" lon="16"><ele>$e</ele></rtept>""" }.joinToString(""))!!
        // Ascent 40 is the 90→130 climb alone; 2223 m spans two 0.01° latitude steps.
        assertEquals(listOf(40, 2223), listOf(r.ascendM, r.distanceM))
    }

    // Warning overlay: the whole segments that touch fromKm..toKm.
    @Test fun slicesRouteByKm() {
        val line = (0..6).map { listOf(16.0, 51.0 + it * 0.01) }
        // Points 0.01° (~1.11 km) apart: 1.5..3.5 km touches segments 1–3, so points 1 to 4.
        assertEquals(listOf(line.subList(1, 5)), sliceByKm(line, 1.5, 3.5))
        assertEquals(emptyList<Any>(), sliceByKm(line.take(1), 0.0, 1.0))
    }
}
