/*
 * Sends each request to the first handler whose regex matches the whole URI and answers CORS
 * preflight itself. It adds an allow-any-origin header to every other response, including the 404.
 */
package de.ixlavel.printsrv

import fi.iki.elonen.NanoHTTPD

class Router(
    private val handlers: List<RouteHandler>
) {
    fun route(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // OPTIONS is answered for any path before matching takes place, so handlers never see
        // preflight requests.
        if (session.method == NanoHTTPD.Method.OPTIONS) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "text/plain",
                ""
            ).apply {
                addHeader("Access-Control-Allow-Origin", "*")
                addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
                addHeader("Access-Control-Allow-Headers", "Content-Type")
            }
        }

        // List order breaks ties: when several patterns match, the earlier handler wins.
        val handler = handlers.firstOrNull { it.path.matches(session.uri) }

        val response = handler?.handle(session) ?: NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.NOT_FOUND,
            "text/plain",
            "Not found"
        )

        response.addHeader("Access-Control-Allow-Origin", "*")

        return response
    }
}
