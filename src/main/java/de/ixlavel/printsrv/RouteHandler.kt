/*
 * Contract for one route: a regex over the URI and its responder.
 */
package de.ixlavel.printsrv

import fi.iki.elonen.NanoHTTPD

interface RouteHandler {
    val path: Regex
    fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
