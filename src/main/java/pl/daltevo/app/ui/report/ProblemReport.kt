/*
 * Provides a problem-report action. The returned lambda launches a coroutine that is given the
 * shared screenshot and dialog-open states, and the dialog composed here reads those states. On
 * send, the dialog passes the typed comment and the stored screenshot to onSend. captureScreenJpeg
 * renders the activity's window into JPEG bytes.
 */
package pl.daltevo.app.ui.report

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/**
 * "Zgłoś problem": zwraca akcję, która robi zrzut ekranu i otwiera okno z komentarzem;
 * wysłanie przekazuje (komentarz, zrzut) do [onSend]. Null, gdy zgłoszenie niedostępne.
 */
@Composable
fun rememberProblemReport(
    enabled: Boolean,
    onSend: (comment: String, screenshot: ByteArray?) -> Unit,
): (() -> Unit)? {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val screenshot = remember { mutableStateOf<ByteArray?>(null) }
    val open = remember { mutableStateOf(false) }
    // The comment is cleared only after sending, so cancelling keeps the typed text for the next
    // time the dialog opens.
    var comment by remember { mutableStateOf("") }

    // The dialog is composed before the enabled check, so a dialog that is already open stays on
    // screen even if reporting becomes unavailable.
    if (open.value) {
        AlertDialog(
            onDismissRequest = { open.value = false },
            title = { Text("Zgłoś problem") },
            text = {
                OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Co jest nie tak?") })
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onSend(comment, screenshot.value)
                        open.value = false
                        comment = ""
                    },
                    enabled = comment.isNotBlank(),
                ) { Text("Wyślij") }
            },
            dismissButton = { TextButton(onClick = { open.value = false }) { Text("Anuluj") } },
        )
    }
    if (!enabled) return null
    // Each call starts a new coroutine with the context and both states; the screenshot and open
    // flag it sets are the ones the dialog above uses.
    return { scope.launch(block = CaptureAndOpenProblemReport(context, screenshot, open)) }
}

/** Zrzut okna aktywności jako JPEG; null, gdy okno nie ma jeszcze rozmiaru. */
fun captureScreenJpeg(activity: Activity): ByteArray? {
    val view = activity.window.decorView
    if (view.width == 0 || view.height == 0) return null
    // ARGB_8888 takes four bytes per pixel, so a 1080 by 2400 window needs about 10 MB before
    // compression.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // The bitmap is compressed at JPEG quality 80 out of 100 into memory and returned as bytes.
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
}
