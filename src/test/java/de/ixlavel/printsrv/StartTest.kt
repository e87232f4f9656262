/*
 * Checks under Robolectric what MainActivity shows on start and that it asks for
 * HttpServerService. Also checks that the service runs in the foreground and serves port 8090 only
 * until it is destroyed. Each test first clears UsbPrinterManager's cache.
 */
package de.ixlavel.printsrv

import android.app.Notification
import android.widget.TextView
import de.ixlavel.printsrv.stubs.UsbPrinterStub
import de.ixlavel.printsrv.usb.UsbPrinterManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException

@RunWith(RobolectricTestRunner::class)
class StartTest {
	@Before
	fun forgetPrinter() = UsbPrinterManager.clearCache()

	private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

	@Test
	fun startShowsInfoAndLogAndStartsServer() {
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		assertEquals("App Name: Printsrv", activity.text(R.id.appNameText))
		assertEquals("Version: 1.0", activity.text(R.id.versionText))
		assertEquals("Server Port: 8090", activity.text(R.id.portText))
		// No device is attached in this test, which gives the not-found status.
		assertEquals("Kein Drucker gefunden", activity.text(R.id.printerStatusText))
		assertTrue(activity.text(R.id.logText).contains("MainActivity: App gestartet"))
		// Robolectric records the service intent instead of starting it, so only its class is
		// checked.
		assertEquals(HttpServerService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
	}

	@Test
	fun attachedPrinterIsShownAlsoWithoutPermission() {
		UsbPrinterStub.attach(RuntimeEnvironment.getApplication(), 0x0922, 32, false)
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		// The status names the stub's device path even though permission was refused.
		assertEquals("Drucker erkannt: /dev/bus/usb/001/002", activity.text(R.id.printerStatusText))
	}

	@Test
	fun serviceRunsInForegroundAndServesUntilDestroyed() {
		val service = Robolectric.buildService(HttpServerService::class.java).create()
		val notification = shadowOf(service.get()).lastForegroundNotification
		assertEquals("Printsrv läuft", notification.extras.getString(Notification.EXTRA_TITLE))
		assertEquals("Port 8090", notification.extras.getString(Notification.EXTRA_TEXT))
		// A 404 for an unknown path shows that the server answers while the service exists.
		assertEquals(404, http("GET", "/nothing").code)
		service.destroy()
		// After destroy the port must refuse connections, and any answer fails the test.
		try {
			http("GET", "/nothing")
			throw AssertionError("server still answers")
		} catch (expected: ConnectException) {
		}
	}
}
