package app.ui

import android.util.Log

/** Debug output of the reminder parser. */
object DebugLog {
    val sink = Sink()

    class Sink {
        fun print(text: String) {
            Log.d("Howmm", text)
        }
    }
}
