/*
 * Takes a raw byte body posted to /escpos and writes it unchanged to the USB printer. handle
 * rejects other methods and content types and reads the body with readBody. It then opens a new
 * UsbTransport for this request, sends the bytes, and disconnects in a finally block. A failed
 * connect or send comes back as 503 carrying the exception message.
 */
package de.ixlavel.printsrv

import android.content.Context

import de.ixlavel.printsrv.dymo.UsbTransport

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

class EscPosHandler(private val context: Context) : RouteHandler {
    override val path: Regex = "^/escpos$".toRegex()

    override fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        if (session.method != NanoHTTPD.Method.POST) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED,
                "text/plain",
                "Method not allowed"
            )
        }

        val contentType = session.headers["content-type"] ?: ""
        // This is a substring test, so a content type with parameters after the media type is
        // still accepted.
        if (!contentType.contains("application/octet-stream")) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "text/plain",
                "Invalid content-type, expected application/octet-stream"
            )
        }

        // A missing or non-numeric content-length becomes 0, and then an empty payload is sent.
        val contentLength = session.headers["content-length"]?.toIntOrNull() ?: 0
        val input = session.inputStream
        val buffer = readBody(input, contentLength)

        return try {
            val transport = UsbTransport(context)
            if (!transport.connect()) {
                throw IOException("Failed to connect to USB printer")
            }
            try {
                transport.send(buffer)
            } finally {
                transport.disconnect()
            }
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "text/plain",
                "OK"
            )
        } catch (e: Exception) {
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                "text/plain",
                e.message ?: "Unexpected error"
            )
        }
    }

    /**
     * Loops because read may return fewer bytes than asked: 20000 bytes arrive in reads of at most
     * 8192, 8192 and 3616. A stream that ends early throws EOFException, which leaves handle
     * directly because readBody runs before the try.
     */
    private fun readBody(input: InputStream, length: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var remaining = length
        while (remaining > 0) {
            val n = input.read(chunk, 0, minOf(chunk.size, remaining))
            if (n < 0) throw EOFException()
            out.write(chunk, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }
}
