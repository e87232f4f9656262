package de.ixlavel.printsrv

import android.content.Context
import fi.iki.elonen.NanoHTTPD

class SimpleHttpServer(
    port: Int,
    hostname: String,
    private val context: Context
) : NanoHTTPD(hostname, port) {

    /**
     * Order here is match priority, since Router picks the first handler whose path matches.
     */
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
