/*
 * Sends each log line to Android's Log and to at most one listener, which gets the same message
 * prefixed with an HH:mm:ss timestamp and the tag.
 */
package de.ixlavel.printsrv

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLogger {
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private var listener: Listener? = null

    interface Listener {
        fun onLog(message: String)
    }

    fun setListener(l: Listener?) {
        listener = l
    }

    fun log(tag: String, message: String) {
        val timestamp = timeFormat.format(Date())
        val text = "[$timestamp] $tag: $message"
        Log.i(tag, message)
        listener?.onLog(text)
    }

    fun error(tag: String, message: String, e: Exception? = null) {
        val timestamp = timeFormat.format(Date())
        val text = "[$timestamp] ERROR $tag: $message"
        Log.e(tag, message, e)
        // The listener receives only the text; the exception passed to error reaches Log.e alone.
        listener?.onLog(text)
    }
}
