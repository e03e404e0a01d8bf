/*
 * Draws two route preview visuals in Compose: a proportional stacked bar with a legend for
 * surface-type percentages, and a canvas elevation profile whose segments are colored by slope.
 * The bar looks up colors and labels in two shared maps keyed by surface name. The chart scales
 * elevations into the canvas height. It gets each segment's slope by spreading the total distance
 * evenly over the samples.
 */
package pl.daltevo.app.ui.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import pl.daltevo.app.data.api.ElevationPoint

/**
 * The "unknown" entry is the fallback for bar segments with unlisted keys, so the non-null
 * assertion below depends on it staying in this map.
 */
private val SurfaceColors = mapOf(
    "paved"   to Color(0xFF8E8E93),
    "gravel"  to Color(0xFF34A853),
    "dirt"    to Color(0xFF8D6E63),
    "unknown" to Color(0xFFBDBDBD),
)

/**
 * Keys missing here are shown in the legend as the raw key.
 */
private val SurfaceLabels = mapOf(
    "paved"   to "asfalt",
    "gravel"  to "szuter",
    "dirt"    to "gruntowa",
    "unknown" to "?",
)

// Horizontal stacked bar showing surface breakdown percentages
@Composable
fun SurfaceBreakdownBar(surfacesPct: Map<String, Double>, modifier: Modifier = Modifier) {
    Column(modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(RoundedCornerShape(6.dp))
        ) {
            // Weights are relative, so segments fill the whole width even when percentages don't
            // sum to 100; for example, 60 and 20 become 75% and 25% of the width. Entries at or
            // below 0.5 are skipped, and the legend uses the same threshold so both rows list the
            // same surfaces.
            surfacesPct.entries
                .sortedByDescending { it.value }
                .forEach { (surface, pct) ->
                    if (pct > 0.5) {
                        Box(
                            modifier = Modifier
                                .weight(pct.toFloat())
                                .fillMaxHeight()
                                .background(SurfaceColors[surface] ?: SurfaceColors["unknown"]!!)
                        )
                    }
                }
        }
        Spacer(Modifier.height(4.dp))
        // Legend
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            surfacesPct.entries
                .sortedByDescending { it.value }
                .forEach { (surface, pct) ->
                    if (pct > 0.5) {
                        // The percentage is truncated, so 33.9 shows as 33%. Unlisted keys get
                        // gray text here, while their bar segment uses the "unknown" color.
                        val label = SurfaceLabels[surface] ?: surface
                        Text(
                            "$label ${pct.toInt()}%",
                            style = MaterialTheme.typography.labelSmall,
                            color = SurfaceColors[surface] ?: Color.Gray,
                        )
                    }
                }
        }
    }
}

// Canvas elevation chart with gradient coloring by gradient slope
@Composable
fun ElevationChart(points: List<ElevationPoint>, distanceM: Int, modifier: Modifier = Modifier) {
    // Samples without elevation are dropped. With fewer than two left, the function returns early,
    // so neither the chart nor the labels are drawn.
    val elevations = points.mapNotNull { it.ele }
    if (elevations.size < 2) return

    val minE = elevations.min()
    val maxE = elevations.max()
    // The 10 m floor keeps near-flat routes from being stretched to full height, and it avoids
    // dividing by zero when all elevations are equal.
    val range = (maxE - minE).coerceAtLeast(10.0)
    // Distance covered between two consecutive elevation samples
    val stepM = distanceM.toFloat() / (elevations.size - 1)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(120.dp)
    ) {
        val w = size.width
        val h = size.height

        fun xOf(i: Int) = i * w / (elevations.size - 1)
        // Puts elevations in the middle 90% of the height with 5% margins; y grows downward, so
        // maxE sits near the top. Example: h=100, minE=200, range=50, e=225 gives 100 − 45 − 5 =
        // 50.
        fun yOf(e: Double) = (h - ((e - minE) / range * h * 0.9f) - h * 0.05f).toFloat()

        // Filled area
        val fill = Path().apply {
            // The path starts at the bottom-left, traces the profile, and comes back along the
            // bottom edge, so the fill covers the area under the curve.
            moveTo(0f, h)
            elevations.forEachIndexed { i, e -> lineTo(xOf(i), yOf(e)) }
            lineTo(w, h)
            close()
        }
        drawPath(fill, Color(0x22_34_A8_53))

        // Line segments colored by gradient
        for (i in 1 until elevations.size) {
            // The slope is the rise over the even horizontal step, as a percent. For example, a 3
            // m rise over a 50 m step gives 6%, which is yellow. abs colors climbs and descents
            // alike.
            val gradPct = abs(elevations[i] - elevations[i - 1]) / stepM * 100
            val color = when {
                gradPct < 4f -> Color(0xFF34A853)   // flat — green
                gradPct < 8f -> Color(0xFFFBBC04)   // moderate — yellow
                else         -> Color(0xFFEA4335)   // steep — red
            }
            drawLine(
                color = color,
                start = Offset(xOf(i - 1), yOf(elevations[i - 1])),
                end = Offset(xOf(i), yOf(elevations[i])),
                strokeWidth = 5f,
                cap = StrokeCap.Round,
            )
        }
    }

    // Min / max labels
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Both labels show the truncated extremes of the filtered samples.
        Text("${minE.toInt()} m", style = MaterialTheme.typography.labelSmall)
        Text("max ${maxE.toInt()} m", style = MaterialTheme.typography.labelSmall)
    }
}
