/*
 * Implements DymoTransport over a plain TCP socket, using port 9100 by default. connect resolves
 * the host name and prefers an IPv4 address. It opens the socket with both a connect timeout and a
 * read timeout, then caches the socket's streams. send writes and flushes the data, and receive
 * performs a single read. Every failure path and disconnect go through cleanup. cleanup nulls the
 * streams and clears the connected flag, so connect can be tried again.
 */
package de.ixlavel.printsrv.dymo

import de.ixlavel.printsrv.AppLogger

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

class TcpTransport(
    private val ipAddress: String,
    private val port: Int = 9100,           // Standard printer port
    private val connectionTimeout: Int = 5000,  // 5 seconds
    private val readTimeout: Int = 3000         // 3 seconds
) : DymoTransport {

    private var socket: Socket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    private var connected = false

    override fun connect(arg: Any?): Boolean {
        // Repeated calls are no-ops while connected, and arg is not used.
        if (connected) return true

        try {
            AppLogger.log("TcpTransport", "Connecting to $ipAddress:$port")

            // Resolve hostname or use IP directly
            // Test for IPv4 address
            val addresses = InetAddress.getAllByName(ipAddress) // or target device name
            // Takes the first IPv4 address among the resolved ones, and falls back to getByName's
            // result when there is none.
            val address = addresses.firstOrNull { it is Inet4Address }
                ?: InetAddress.getByName(ipAddress)
            val socketAddress = InetSocketAddress(address, port)

            socket = Socket().apply {
                // Set before connecting so that a receive blocks at most readTimeout ms and then
                // throws SocketTimeoutException. Dymo's catch turns that exception into a false
                // result.
                soTimeout = readTimeout
                connect(socketAddress, connectionTimeout)
            }

            // Get I/O streams
            outputStream = socket?.getOutputStream()
            inputStream = socket?.getInputStream()

            connected = true
            AppLogger.log("TcpTransport", "Connection established")
            return true

        } catch (e: SocketTimeoutException) {
            AppLogger.log("TcpTransport", "Connection timeout: ${e.message}")
            cleanup()
            return false
        } catch (e: IOException) {
            AppLogger.log("TcpTransport", "Connection error: ${e.message}")
            cleanup()
            return false
        } catch (e: Exception) {
            AppLogger.log("TcpTransport", "Unexpected error: ${e.message}")
            cleanup()
            return false
        }
    }

    override fun disconnect() {
        cleanup()
    }

    override fun isConnected(): Boolean {
        // Both the flag and the socket state must agree. A socket that has been closed counts as
        // disconnected even while the flag is still true.
        return connected && socket?.isConnected == true && socket?.isClosed == false
    }

    @Throws(IOException::class)
    override fun send(data: ByteArray): Int {
        if (!connected) {
            throw IOException("Not connected")
        }

        val out = outputStream ?: throw IOException("Output stream not available")

        out.write(data)
        out.flush()

        // Reports the full size because write either writes everything or throws.
        return data.size
    }

    @Throws(IOException::class)
    override fun receive(buffer: ByteArray, length: Int?): Int {
        if (!connected) {
            throw IOException("Not connected")
        }

        val input = inputStream ?: throw IOException("Input stream not available")

        val requestedLength = length ?: buffer.size
        if (requestedLength > buffer.size) {
            throw IOException("Requested length ($requestedLength) exceeds buffer size (${buffer.size})")
        }
        if (requestedLength <= 0) {
            throw IOException("Invalid length: $requestedLength")
        }

        // A single read may return fewer bytes than requested, or -1 at end of stream. The count
        // is passed back unchanged.
        val bytesRead = input.read(buffer, 0, requestedLength)
        return bytesRead
    }

    private fun cleanup() {
        try {
            outputStream?.close()
            inputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            AppLogger.log("TcpTransport", "Error during cleanup: ${e.message}")
        } finally {
            outputStream = null
            inputStream = null
            socket = null
            connected = false
            AppLogger.log("TcpTransport", "Connection closed")
        }
    }
}
