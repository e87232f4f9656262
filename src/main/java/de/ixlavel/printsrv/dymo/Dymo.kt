/*
 * Drives label printing over a DymoTransport. Calls go in this order: start, then print once per
 * label, then end. start connects, resets the label counter, sends the opening command and reads a
 * status reply. print sends one bitmap, either as prefixed raster-line commands (LW450 flavor) or
 * as a 16-byte header plus raw data, and then sends a trailing command whose third byte tells
 * whether more labels follow. end sends a final command and always disconnects. labelIndex is the
 * state shared across these calls.
 */
package de.ixlavel.printsrv.dymo

import de.ixlavel.printsrv.AppLogger
import de.ixlavel.printsrv.bitmap.Bitmap

// Communication with Dymo printer using previously established connection
class Dymo(
    private val transport: DymoTransport,
    private val lw450flavor: Boolean = false   // use LW450 commands
) {
    /**
     * Zero means nothing has been sent in this session, so the first print also sends a lead-in
     * and jumps to 1. start resets it to zero.
     */
    private var labelIndex = 0
    /**
     * Receives status replies: one byte for LW450, 32 bytes otherwise. The contents are not
     * inspected.
     */
    private val statusBuffer = ByteArray(32)

    fun start(arg: Any? = null): Boolean {
        try {
            if (!transport.connect(arg)) {
                AppLogger.log("Dymo", "Failed to connect transport")
                return false
            }

            labelIndex = 0

            // Check status
            val initCommand = if (lw450flavor) byteArrayOf(0x1B, 0x41) else byteArrayOf()
            transport.send(initCommand)

            val bytesToRead = if (lw450flavor) 1 else 32
            transport.receive(statusBuffer, bytesToRead)

            return true

        } catch (e: Exception) {
            AppLogger.log("Dymo", "Unexpected error: ${e.message}")
            // Closes the transport on any failure so that a later start begins from scratch.
            transport.disconnect()
            return false
        }
    }

    fun print(bitmap: Bitmap, more: Boolean = false): Boolean {
        if (!transport.isConnected()) {
            AppLogger.log("Dymo", "Error: Not connected to printer")
            return false
        }

        try {
            if (lw450flavor) {
                if (labelIndex == 0) {
                    transport.send(byteArrayOf())
                    labelIndex = 1
                }

                // Bytes per raster row. For example, a 64-pixel-wide bitmap gives 8 bytes per row
                // and therefore 9-byte line commands.
                val dataLen = bitmap.getWidth()/Byte.SIZE_BITS

                val lengthCommand = byteArrayOf(0x1B, 0x44, dataLen.toByte())
                transport.send(lengthCommand)


                for (i in 0..<bitmap.getData().size step dataLen) {
                    val lineCommand = ByteArray(dataLen + 1)
                    lineCommand[0] = 0x16

                    System.arraycopy(bitmap.getData(), i, lineCommand, 1, dataLen)

                    transport.send(lineCommand)
                }

            } else {
                // Send label
                if (labelIndex == 0) {
                    transport.send(byteArrayOf())
                    labelIndex = 1
                }

                val cmd = ByteArray(16)

                // The label index goes into bytes 2–3, height into bytes 8–11 and width into bytes
                // 12–15, all little-endian, and the other bytes stay zero. For example, width 300
                // gives cmd[12]=0x2C and cmd[13]=0x01.
                cmd[2] = (labelIndex and 0xFF).toByte()
                cmd[3] = ((labelIndex shr 8) and 0xFF).toByte()

                cmd[8] = (bitmap.getHeight() and 0xFF).toByte()
                cmd[9] = ((bitmap.getHeight() shr 8) and 0xFF).toByte()
                cmd[10] = ((bitmap.getHeight() shr 16) and 0xFF).toByte()
                cmd[11] = ((bitmap.getHeight() shr 24) and 0xFF).toByte()

                cmd[12] = (bitmap.getWidth() and 0xFF).toByte()
                cmd[13] = ((bitmap.getWidth() shr 8) and 0xFF).toByte()
                cmd[14] = ((bitmap.getWidth() shr 16) and 0xFF).toByte()
                cmd[15] = ((bitmap.getWidth() shr 24) and 0xFF).toByte()

                transport.send(cmd)
                transport.send(bitmap.getData())
            }

            // Print label
            transport.send(byteArrayOf())
            // On the first label the counter goes 0→1→2, so no status is read. From the second
            // label on it exceeds 2, and a reply is read before the trailing command.
            labelIndex++

            if (labelIndex > 2) {
                val bytesToRead = if (lw450flavor) 1 else 32
                transport.receive(statusBuffer, bytesToRead)
            }

            val initCommand = if (lw450flavor)
                byteArrayOf(0x1B, 0x41)
            else
                byteArrayOf(0x1B, 0x41, if (more) 2 else 0)
            transport.send(initCommand)

            // The closing status read happens only after the last label of a batch.
            if (!more) {
                val bytesToRead = if (lw450flavor) 1 else 32
                transport.receive(statusBuffer, bytesToRead)
            }

            return true

        } catch (e: Exception) {
            AppLogger.log("Dymo", "Unexpected print error: ${e.message}")
            return false
        }
    }

    /**
     * Returns true in every case. When no connection is open it does nothing, and send errors are
     * only logged.
     */
    fun end(): Boolean {
        if (!transport.isConnected()) {
            return true
        }

        try {
            // Final printer commands based on model
            val finalCommand = if (lw450flavor) {
                byteArrayOf(0x1B, 0x45)  // ESC E
            } else {
                byteArrayOf()            // No final command otherwise
            }

            transport.send(finalCommand)

        } catch (e: Exception) {
            AppLogger.log("Dymo", "Error sending final commands: ${e.message}")
        } finally {
            // Runs in finally so the connection is released even when the final send throws.
            transport.disconnect()
        }

        return true
    }
}
