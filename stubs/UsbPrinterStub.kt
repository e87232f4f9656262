// Stand-in for a USB printer under Robolectric (a device: not rebuilt). It registers a device with a
// printer-class interface and bulk IN and OUT endpoints with Robolectric's UsbManager. Its connection
// (installed with @Config(shadows = [UsbPrinterStub.Connection::class])) keeps every byte that the app
// sends and answers each status read with zero bytes, "ready": 1 byte for the LabelWriter 450 product
// ids (32 to 35), else 32.
package de.ixlavel.printsrv.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream

object UsbPrinterStub {
	val received = ByteArrayOutputStream()
	private var statusLength = 32

	fun attach(context: Context, vendorId: Int, productId: Int, permission: Boolean): UsbDevice {
		received.reset()
		statusLength = if ((productId and 0xfffc) == 32) 1 else 32
		val printer = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
		printer.setEndpoints(arrayOf(
			UsbEndpoint(UsbConstants.USB_DIR_IN or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
			UsbEndpoint(UsbConstants.USB_DIR_OUT or 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
		val configuration = UsbConfiguration(1, "printer", 0, 50)
		configuration.setInterfaces(arrayOf(printer))
		val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE,
			0, 0, "Stub", "USB printer", "1.0", arrayOf(configuration), "1", false, false, false, false, false)
			.build(IUsbSerialReader.Default())
		shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
		return device
	}

	@Implements(UsbDeviceConnection::class)
	class Connection : ShadowUsbDeviceConnection() {
		@Implementation
		override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
			if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
				received.write(buffer, 0, length)
				return length
			}
			val answered = minOf(length, statusLength)
			buffer.fill(0, 0, answered)
			return answered
		}
	}
}
