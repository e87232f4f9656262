/*
 * NanoHTTPD server bound to the given host and port that passes every request to a Router, which
 * tries its three handlers in list order.
 */
package de.ixlavel.printsrv

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.InputStream

class SimpleHttpServer(
    port: Int,
    hostname: String,
    private val context: Context
) : NanoHTTPD(hostname, port) {

    private val router = Router(
        listOf(
            EscPosHandler(context),
            LabelsHandler(context),
            ResolveHandler(context)
        )
    )

    override fun serve(session: IHTTPSession): Response =
        router.route(session)
}

fun InputStream.readFully(buffer: ByteArray) {
    var offset = 0
    while (offset < buffer.size) {
        val read = read(buffer, offset, buffer.size - offset)
        // Stops quietly at end of stream, and any bytes past the last read keep their old values.
        if (read == -1) break
        offset += read
    }
}
