/*
 * Prints Dymo labels from a JSON array posted to /labels. The first element also serves as
 * configuration: a non-blank ip selects TcpTransport, otherwise UsbTransport is used. If that
 * first element has no text, the handler connects, disconnects and reports OK without printing.
 * Otherwise each element is rendered with createBitmapFromText and printed count times through one
 * Dymo session, which the finally block ends once the session exists. Bad JSON gives 400, and
 * other failures give 503 with the exception message.
 */
package de.ixlavel.printsrv

import android.content.Context

import de.ixlavel.printsrv.bitmap.Bitmap
import de.ixlavel.printsrv.bitmap.createBitmapFromText
import de.ixlavel.printsrv.dymo.Dymo
import de.ixlavel.printsrv.dymo.DymoTransport
import de.ixlavel.printsrv.dymo.TcpTransport
import de.ixlavel.printsrv.dymo.UsbTransport

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

import org.json.JSONArray
import org.json.JSONException

class LabelsHandler(private val context: Context) : RouteHandler {
    override val path: Regex = "^/labels$".toRegex()

    override fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        if (session.method != NanoHTTPD.Method.POST) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED,
                "text/plain",
                "Method not allowed"
            )
        }

        val contentType = session.headers["content-type"] ?: ""
        if (!contentType.contains("application/json")) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "text/plain",
                "Invalid content-type, expected application/json"
            )
        }

        // A missing or non-numeric content-length becomes 0, so the body is empty and JSON parsing
        // falls into the 400 branch.
        val contentLength = session.headers["content-length"]?.toIntOrNull() ?: 0
        val input = session.inputStream
        val buffer = readBody(input, contentLength)
        val jsonText = String(buffer, Charsets.UTF_8)
        // Declared outside the try so the finally block can end a created session; it stays null
        // on every early return.
        var activeDymo: Dymo? = null
        return try {
            val array = JSONArray(jsonText)
            // An empty array opens no connection at all.
            if (array.length() == 0) {
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    """{"status":"OK"}"""
                )
            }
            val configObj = array.getJSONObject(0)
            val ip = configObj.optString("ip", "")
            // TCP printers never get the LW450 flavor; for USB the flag comes from the product id.
            val (printer, lw450flavor) = if (ip.isNotBlank()) {
                val tcp = TcpTransport(ip).apply {
                    if (!connect()) {
                        throw IOException("Failed to connect to printer at $ip")
                    }
                }
                Pair<DymoTransport, Boolean>(tcp, false)
            } else {
                val usb = UsbTransport(context).apply {
                    if (!connect()) {
                        throw IOException("Failed to connect to USB printer")
                    }
                }
                // Masking with 0xfffc clears the low two bits, so ids 32 to 35 match: 34 and
                // 0xfffc is 32, giving true, while 36 stays 36. A null id counts as 0 and gives
                // false.
                Pair<DymoTransport, Boolean>(usb, ((usb.getProductId() ?: 0) and 0xfffc) == 32)
            }
            // No text in the first label: only the connection is made, nothing is printed
            if (!configObj.has("text")) {
                printer.disconnect()
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    """{"status":"OK"}"""
                )
            }
            val dymo = Dymo(printer, lw450flavor)
            activeDymo = dymo
            // If start fails, the thrown IOException becomes a 503, and the finally block still
            // calls end.
            if (!dymo.start()) {
                throw IOException("Failed to connect to printer")
            }
            for (i in 0 until array.length()) {
                val jsonObj = array.getJSONObject(i)
                // Missing fields fall back to 272 by 252, orientation 0 and one copy; any
                // orientation other than 0 means vertical.
                val width = jsonObj.optInt("width", 272)
                val height = jsonObj.optInt("height", 252)
                val orient = jsonObj.optInt("orientation", 0)
                val text = jsonObj.optString("text", "")
                val count = jsonObj.optInt("count", 1)
                val orientEnum = if (orient == 0) Bitmap.Orientation.HORIZONTALLY else Bitmap.Orientation.VERTICALLY
                val bmp = createBitmapFromText(width, height, orientEnum, text)
                // Print each label 'count' times; the flag tells whether more labels follow
                for (j in 0 until count) {
                    // The flag is false only for the last copy of the last label. For example, two
                    // labels with count 2 give true, true, true, false. A count of 0 or less
                    // prints nothing for that element.
                    if (!dymo.print(bmp, i < array.length() - 1 || j < count - 1)) {
                        throw IOException("Failed to print label #$i (count $j)")
                    }
                }
            }
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "application/json",
                """{"status":"OK"}"""
            )
        } catch (e: JSONException) {
            // JSONException is caught before the generic handler, so malformed text, a non-array
            // top level or a non-object element yields 400.
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "text/plain",
                "Invalid JSON"
            )
        } catch (e: Exception) {
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                "text/plain",
                e.message ?: "Unexpected error"
            )
        } finally {
            activeDymo?.end()
        }
    }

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
