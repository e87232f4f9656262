// The Android host for the start command: Robolectric plays the device, and this does only the host's
// part. It builds MainActivity through its lifecycle, creates the service that the activity asked to
// start, prints the screen's texts and the log lines as they come, keeps the server answering on port
// 8090 for -Dseconds (default 60), then destroys both. With -Dusb=<product id> the USB printer
// stand-in (vendor -Dusb.vendor, default 0x0922) is attached first, and what it received is written to
// -Dusb.out (default usb-received.bin). Not part of the default test run.
// Start: mvn -q test -Dtest=AppHost -Dseconds=60 [-Dusb=32]
package de.ixlavel.printsrv.stubs

import android.os.Looper
import android.widget.TextView
import de.ixlavel.printsrv.HttpServerService
import de.ixlavel.printsrv.MainActivity
import de.ixlavel.printsrv.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterStub.Connection::class])
class AppHost {
	@Test
	fun run() {
		val usb = System.getProperty("usb")
		if (usb != null) {
			UsbPrinterStub.attach(RuntimeEnvironment.getApplication(), Integer.decode(System.getProperty("usb.vendor", "0x0922")), Integer.decode(usb), true)
		}
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
		val screen = activity.get()
		for (id in intArrayOf(R.id.appNameText, R.id.versionText, R.id.portText, R.id.printerStatusText)) {
			println(screen.findViewById<TextView>(id).text)
		}
		val service = Robolectric.buildService(HttpServerService::class.java, shadowOf(screen).nextStartedService).create()
		val log = screen.findViewById<TextView>(R.id.logText)
		var shown = 0
		val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "60").toLong()
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle()
			print(log.text.substring(shown))
			shown = log.text.length
			Thread.sleep(100)
		}
		service.destroy()
		activity.destroy()
		if (usb != null) {
			File(System.getProperty("usb.out", "usb-received.bin")).writeBytes(UsbPrinterStub.received.toByteArray())
		}
	}
}
