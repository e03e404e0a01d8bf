/*
 * Used as a suspend function: stores a JPEG screen capture in shared state, then raises the open
 * flag, so the report dialog sees the capture once shown.
 */
package pl.daltevo.app.ui.report

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Robi zrzut ekranu (gdy kontekst to Activity) i otwiera okno zgłoszenia. */
internal class CaptureAndOpenProblemReport(
    private val context: Context,
    private val screenshot: MutableState<ByteArray?>,
    private val open: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val activity = context as? Activity
        // Assigns null when the context is not an Activity, which also clears any earlier capture.
        screenshot.value = activity?.let { captureScreenJpeg(it) }
        open.value = true
    }
}
