/*
 * Compose card body for a LegalIssue that stacks the title, an optional km range and the
 * description in a column with 10 dp padding.
 */
package pl.daltevo.app.ui.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.daltevo.app.data.api.LegalIssue

/** Treść karty problemu prawnego na trasie (tytuł, odcinek, opis). */
@Composable
fun LegalIssueContent(issue: LegalIssue) {
    Column(Modifier.padding(10.dp)) {
        Text(issue.title, style = MaterialTheme.typography.titleSmall)
        // The range line appears only when both ends are non-null; a one-sided range is left out.
        if (issue.fromKm != null && issue.toKm != null) {
            Text("${issue.fromKm}–${issue.toKm} km", style = MaterialTheme.typography.labelMedium)
        }
        Text(issue.description, style = MaterialTheme.typography.bodySmall)
    }
}
