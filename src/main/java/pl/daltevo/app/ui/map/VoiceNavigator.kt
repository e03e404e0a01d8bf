/*
 * Speaks Polish maneuver prompts through Android TextToSpeech and remembers which maneuver indices
 * it has already spoken, so each one is spoken at most once until reset(). The engine is created
 * in the constructor, and Polish is set only when initialisation reports SUCCESS. shutdown() stops
 * and releases the engine; after that, announce still records indices but speaks nothing.
 */
package pl.daltevo.app.ui.map

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Głosowe komunikaty nawigacji (TTS, po polsku). Każdy manewr anonsowany raz. */
class VoiceNavigator(context: Context) {

    private val announced = mutableSetOf<Int>()
    private var tts: TextToSpeech? = null

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.setLanguage(Locale("pl", "PL"))
        }
    }

    /** Nowa jazda: zapomnij wypowiedziane manewry. */
    fun reset() = announced.clear()

    /** Tekst komendy BRouter voice-hint. */
    fun commandText(command: Int, roundaboutExit: Int): String = when (command) {
        // Only 13 and 14 use roundaboutExit. Any code not listed, such as 0, gives "jedź dalej".
        1 -> "prosto"
        2 -> "skręć w lewo"
        3 -> "skręć lekko w lewo"
        4 -> "skręć ostro w lewo"
        5 -> "skręć w prawo"
        6 -> "skręć lekko w prawo"
        7 -> "skręć ostro w prawo"
        8 -> "trzymaj się lewej"
        9 -> "trzymaj się prawej"
        10 -> "zawróć w lewo"
        11 -> "zawróć w prawo"
        12 -> "zjedź z drogi"
        13 -> "rondo — zjazd nr $roundaboutExit"
        14 -> "rondo (w lewo) — zjazd nr $roundaboutExit"
        15 -> "zawróć"
        16 -> "jedź prosto (linia prosta)"
        17 -> "zjedź w lewo"
        18 -> "zjedź w prawo"
        100 -> "cel osiągnięty"
        else -> "jedź dalej"
    }

    /** Wypowiada manewr [idx] tylko raz (do reset()). */
    fun announce(idx: Int, command: Int, roundaboutExit: Int, distM: Int) {
        // add returns false for an index already recorded, so a repeated idx is skipped even if
        // its command or distance differs.
        if (!announced.add(idx)) return
        // E.g. distM 150 with command 5 says "Za 150 m skręć w prawo". QUEUE_FLUSH cuts off any
        // prompt still queued or playing, and the utterance id is turn-<idx>.
        tts?.speak(
            "Za $distM m ${commandText(command, roundaboutExit)}",
            TextToSpeech.QUEUE_FLUSH, null, "turn-$idx",
        )
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
    }
}
