/*
 * Implements DymoTransport using Android USB host bulk transfers. connect finds the printer
 * through UsbPrinterManager and checks permission. It then picks the printer-class interface and
 * its IN/OUT endpoints, opens the device and claims the interface. Once the permission check has
 * been reached, each failure clears the manager's cache so the next attempt searches again. send
 * and receive use bulkTransfer with one shared timeout and turn negative results into IOException.
 * cleanup releases the interface, closes the connection and nulls every field, so the same object
 * can reconnect later.
 */
package de.ixlavel.printsrv.dymo

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import de.ixlavel.printsrv.AppLogger
import de.ixlavel.printsrv.usb.UsbPrinterManager

import java.io.IOException

class UsbTransport(
    private val context: Context,
    private val timeout: Int = 5000 // Default timeout in milliseconds
) : DymoTransport {
    private var usbManager: UsbManager? = null
    private var usbDevice: UsbDevice? = null
    private var usbInterface: UsbInterface? = null
    private var connection: UsbDeviceConnection? = null
    private var endpointOut: UsbEndpoint? = null
    private var endpointIn: UsbEndpoint? = null
    /**
     * Set only after the interface is claimed. send and receive check only this flag before using
     * the cached connection and endpoints.
     */
    private var connected = false

    override fun connect(arg: Any?): Boolean {
        if (connected) {
            return true
        }

        try {
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            // Find USB printer device
            usbDevice = UsbPrinterManager.getPrinter(context)
            // When no device is found it returns without clearing the cache.
            if (usbDevice == null) {
                AppLogger.log("UsbTransport", "No USB printer found")
                return false
            }

            // Check for USB permission
            if (usbManager?.hasPermission(usbDevice) == false) {
                AppLogger.log("UsbTransport", "No permission for USB device")
                UsbPrinterManager.clearCache() // invalidate cache on permission error
                return false
            }

            // Find printer interface
            usbInterface = UsbPrinterManager.findInterfaceByClass(usbDevice, UsbConstants.USB_CLASS_PRINTER)
            if (usbInterface == null) {
                AppLogger.log("UsbTransport", "No suitable USB interface found")
                UsbPrinterManager.clearCache()
                return false
            }

            // Find bulk endpoints
            val (epIn, epOut) = UsbPrinterManager.getEndpoints(usbInterface)
            if (epOut == null || epIn == null) {
                AppLogger.log("UsbTransport", "No IN/OUT endpoint found")
                UsbPrinterManager.clearCache()
                return false
            }

            // Open connection
            connection = usbManager?.openDevice(usbDevice)
            if (connection == null) {
                AppLogger.log("UsbTransport", "Failed to open USB device connection")
                UsbPrinterManager.clearCache()
                return false
            }

            // Claim interface
            if (connection?.claimInterface(usbInterface, true) != true) {
                AppLogger.log("UsbTransport", "Failed to claim USB interface")
                UsbPrinterManager.clearCache()
                cleanup()
                return false
            }

            // Endpoints are stored only once every step has succeeded.
            endpointOut = epOut
            endpointIn = epIn
            connected = true

            return true

        } catch (e: SecurityException) {
            AppLogger.log("UsbTransport", "Security error: ${e.message}")
            cleanup()
            return false
        } catch (e: Exception) {
            AppLogger.log("UsbTransport", "Unexpected error: ${e.message}")
            cleanup()
            return false
        }
    }

    override fun disconnect() {
        cleanup()
    }

    override fun isConnected(): Boolean {
        // Checks the flag and that a connection and interface are cached. It does not probe
        // whether the device is still attached.
        return connected && connection != null && usbInterface != null
    }

    @Throws(IOException::class)
    override fun send(data: ByteArray): Int {
        if (!connected) {
            throw IOException("Not connected")
        }

        val epOut = endpointOut ?: throw IOException("OUT endpoint not available")
        val conn = connection ?: throw IOException("USB connection not available")

        // bulkTransfer returns the number of bytes moved, or a negative value on failure. A
        // positive count smaller than data.size is returned as it is.
        val bytesWritten = conn.bulkTransfer(
            epOut,
            data,
            data.size,
            timeout
        )

        if (bytesWritten < 0) {
            throw IOException("Bulk OUT transfer failed")
        }

        return bytesWritten
    }

    @Throws(IOException::class)
    override fun receive(buffer: ByteArray, length: Int?): Int {
        if (!connected) {
            throw IOException("Not connected")
        }

        val epIn = endpointIn ?: throw IOException("IN endpoint not available")
        val conn = connection ?: throw IOException("USB connection not available")

        // Rejected before the length checks. When length is null, the requested length becomes
        // buffer.size.
        if (buffer.isEmpty()) {
            throw IOException("Receive buffer is empty")
        }

        // For example, the 32-byte status buffer with length 1 reads at most one byte.
        val requestedLength = length ?: buffer.size
        if (requestedLength > buffer.size) {
            throw IOException("Requested length ($requestedLength) exceeds buffer size (${buffer.size})")
        }
        if (requestedLength <= 0) {
            throw IOException("Invalid length: $requestedLength")
        }

        val bytesRead = conn.bulkTransfer(
            epIn,
            buffer,
            requestedLength,
            timeout
        )

        if (bytesRead < 0) {
            throw IOException("Bulk IN transfer failed")
        }

        return bytesRead
    }

    /**
     * Both IDs are null before connect and after cleanup.
     */
    fun getVendorId(): Int? = usbDevice?.vendorId
    fun getProductId(): Int? = usbDevice?.productId

    private fun cleanup() {
        try {
            // The interface is released before the connection is closed. The finally block clears
            // every field even if either call throws.
            usbInterface?.let { iface ->
                connection?.releaseInterface(iface)
            }
            connection?.close()
        } catch (e: Exception) {
            AppLogger.log("UsbTransport", "Error during cleanup: ${e.message}")
        } finally {
            endpointOut = null
            endpointIn = null
            usbInterface = null
            connection = null
            usbDevice = null
            usbManager = null
            connected = false
        }
    }
}
