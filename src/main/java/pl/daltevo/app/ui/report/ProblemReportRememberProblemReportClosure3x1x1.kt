package pl.daltevo.app.ui.report

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Robi zrzut ekranu (gdy kontekst to Activity) i otwiera okno zgłoszenia. */
internal class ProblemReportRememberProblemReportClosure3x1x1(
    private val context: Context,
    private val screenshotDelegate: MutableState<ByteArray?>,
    private val openDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val activity = context as? Activity
        val bytes = activity?.let { captureScreenJpeg(it) }
        screenshotDelegate.value = bytes
        openDelegate.value = true
    }
}
