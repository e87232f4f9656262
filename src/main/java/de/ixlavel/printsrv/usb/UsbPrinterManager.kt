/*
 * Finds a USB printer among the attached devices and exposes its interface and bulk endpoints.
 * getPrinter scans UsbManager's device list and caches the first match in a process-wide field,
 * which getVendorId and getProductId also read. Because of that cache, clearCache must run before
 * a new scan can happen, for example after the printer is unplugged. Callers pass the device to
 * findInterfaceByClass and that interface to getEndpoint or getEndpoints to get the bulk IN and
 * OUT endpoints.
 */
package de.ixlavel.printsrv.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import de.ixlavel.printsrv.AppLogger

object UsbPrinterManager {
    private var cachedPrinter: UsbDevice? = null

    fun getPrinter(context: Context): UsbDevice? {
        // Once a match is cached, later calls return it without scanning again until clearCache
        // runs.
        cachedPrinter?.let { return it }
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        for (device in usbManager.deviceList.values) {
            AppLogger.log("UsbPntMgr", "USB Device: ${device.deviceName}, Class=${device.deviceClass}, VendorId=${device.vendorId}, ProductId=${device.productId}, Interfaces=${device.interfaceCount}")
            // A device whose own class is printer matches at once; composite devices with a
            // per-interface class are judged by their interfaces below.
            if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                cachedPrinter = device
                return device
            }
            if (device.deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                for (i in 0 until device.interfaceCount) {
                    val usbInterface = device.getInterface(i)
                    AppLogger.log("UsbPntMgr", "Interface: $i, Class=${usbInterface.interfaceClass}")
                    // A vendor-specific interface is accepted alongside the printer class.
                    if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER ||
                        usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
                    ) {
                        cachedPrinter = device
                        return device
                    }
                }
            }
        }
        cachedPrinter = null
        return null
    }

    fun clearCache() {
        cachedPrinter = null
    }

    fun findInterfaceByClass(usbDevice: UsbDevice?, interfaceClass: Int): UsbInterface? {
        // A null device, or one with no interfaces, skips the loop and yields null. Otherwise the
        // first interface of the requested class wins, and if none matches, interface 0 is
        // returned whatever its class.
        for (i in 0 until (usbDevice?.interfaceCount ?: 0)) {
            val iface = usbDevice?.getInterface(i)
            if (iface != null && iface.interfaceClass == interfaceClass) return iface
        }
        // Fallback: return first interface if none found by class
        return usbDevice?.let { if (it.interfaceCount > 0) it.getInterface(0) else null }
    }

    fun getEndpoints(usbInterface: UsbInterface?): Pair<UsbEndpoint?, UsbEndpoint?> {
        var input: UsbEndpoint? = null
        var output: UsbEndpoint? = null
        for (j in 0 until (usbInterface?.endpointCount ?: 0)) {
            val ep = usbInterface?.getEndpoint(j)
            // Only bulk endpoints count, and if several share a direction the last one found is
            // kept.
            if (ep != null && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                when {
                    ep.direction == UsbConstants.USB_DIR_IN -> input = ep
                    ep.direction == UsbConstants.USB_DIR_OUT -> output = ep
                }
            }
        }
        return input to output
    }

    fun getEndpoint(usbInterface: UsbInterface?, direction: Int): UsbEndpoint? {
        val (input, output) = getEndpoints(usbInterface)
        // Any direction other than USB_DIR_IN or USB_DIR_OUT gives null.
        return when (direction) {
            UsbConstants.USB_DIR_IN -> input
            UsbConstants.USB_DIR_OUT -> output
            else -> null
        }
    }

    // Returns the Vendor ID of the currently cached printer, or null if none is cached.
    fun getVendorId(): Int? = cachedPrinter?.vendorId
    // Returns the Product ID of the currently cached printer, or null if none is cached.
    fun getProductId(): Int? = cachedPrinter?.productId
}
