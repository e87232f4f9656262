/*
 * Byte channel used by Dymo. connect must succeed before send or receive, both of which may throw
 * IOException.
 */
package de.ixlavel.printsrv.dymo

import java.io.IOException

interface DymoTransport {
    fun connect(arg: Any? = null): Boolean
    fun disconnect()
    fun isConnected(): Boolean
    @Throws(IOException::class)
    fun send(data: ByteArray): Int
    @Throws(IOException::class)
    fun receive(buffer: ByteArray, length: Int? = null): Int
}
