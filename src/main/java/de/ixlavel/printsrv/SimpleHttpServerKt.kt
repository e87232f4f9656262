@file:JvmName("SimpleHttpServerKt")

package de.ixlavel.printsrv

import java.io.InputStream

fun InputStream.readFully(buffer: ByteArray) {
    var offset = 0
    while (offset < buffer.size) {
        val read = read(buffer, offset, buffer.size - offset)
        // At end of stream this stops silently, and unfilled bytes keep their old contents.
        if (read == -1) break
        offset += read
    }
}
