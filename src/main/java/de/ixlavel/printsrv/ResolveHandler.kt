/*
 * Answers /resolve/<hostname> with a small HTML page that links to the host's resolved IP address,
 * preferring IPv4. An unmatched path or any lookup failure yields a plain-text 404.
 */
package de.ixlavel.printsrv

import android.content.Context
import android.text.TextUtils
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.net.Inet4Address
import java.net.InetAddress

class ResolveHandler(private val context: Context) : RouteHandler {
    override val path: Regex = Regex("^/resolve/(?<hostname>[^/]+)$")

    override fun handle(session: IHTTPSession): Response {
        val uri = session.uri
        // The named group captures a single path segment without slashes, so matchEntire returns
        // null for a URI such as /resolve/a/b, which ends in a 404.
        val hostname = path.matchEntire(uri)?.groups?.get("hostname")?.value
            ?: return notFound()

        return try {
            // Throws for names that cannot be resolved, and the catch below turns that into a 404.
            val addresses = InetAddress.getAllByName(hostname)

            // Prefer an IPv4 address, otherwise take the first one
            val ip = addresses.firstOrNull { it is Inet4Address }?.hostAddress
                ?: addresses.first().hostAddress

            // Both values are HTML-escaped before they are placed into the link target and the
            // link text.
            val htmlHostname = TextUtils.htmlEncode(hostname)
            val htmlIp = TextUtils.htmlEncode(ip)

            val html = """
                <html>
                    <body>
                        <h3>
                            <a href="http://$htmlIp">$htmlHostname@$htmlIp</a>
                        </h3>
                    </body>
                </html>
            """.trimIndent()

            newFixedLengthResponse(
                Response.Status.OK,
                "text/html",
                html
            )
        } catch (e: Exception) {
            notFound()
        }
    }

    private fun notFound(): Response =
        newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            "text/plain",
            "not found"
        )
}
