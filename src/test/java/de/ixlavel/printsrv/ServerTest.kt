/*
 * Drives HttpServerService over real HTTP on localhost port 8090 and checks status codes, bodies,
 * CORS headers and the bytes that reach the printers. Each test clears UsbPrinterManager's cache,
 * creates the service fresh and destroys it afterwards. USB printers are UsbPrinterStub devices,
 * and attaching one resets their byte record. Network labels go to a DymoNetworkPrinter on
 * loopback port 9100, which writes each label as a PBM file.
 */
package de.ixlavel.printsrv

import de.ixlavel.printsrv.bitmap.Bitmap
import de.ixlavel.printsrv.bitmap.createBitmapFromText
import de.ixlavel.printsrv.stubs.DymoNetworkPrinter
import de.ixlavel.printsrv.stubs.UsbPrinterStub
import de.ixlavel.printsrv.usb.UsbPrinterManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

class Answer(val code: Int, val body: String, val headers: Map<String?, List<String>>)

/**
 * Sends one request and returns its code, body and headers. Connection: close makes the server end
 * the connection after each answer.
 */
fun http(method: String, path: String, type: String? = null, body: ByteArray? = null): Answer {
	val connection = URL("http://localhost:8090$path").openConnection() as HttpURLConnection
	connection.requestMethod = method
	connection.setRequestProperty("Connection", "close")
	type?.let { connection.setRequestProperty("Content-Type", it) }
	if (body != null) {
		connection.doOutput = true
		connection.outputStream.use { it.write(body) }
	}
	/**
	 * HttpURLConnection throws from inputStream for codes of 400 and above, so their body is read
	 * from errorStream.
	 */
	val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
	return Answer(connection.responseCode, stream.use { String(it.readBytes()) }, connection.headerFields)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterStub.Connection::class])
class ServerTest {
	private lateinit var service: ServiceController<HttpServerService>

	@Before
	fun startServer() {
		UsbPrinterManager.clearCache()
		service = Robolectric.buildService(HttpServerService::class.java).create()
	}

	@After
	fun stopServer() {
		service.destroy()
	}

	/**
	 * Vendor 0x0922 is fixed. The product id sets the stub's status reply: 1 byte for 32 to 35,
	 * and 32 bytes otherwise.
	 */
	private fun attachUsb(productId: Int, permission: Boolean = true) =
		UsbPrinterStub.attach(RuntimeEnvironment.getApplication(), 0x0922, productId, permission)

	private fun labels(json: String) = http("POST", "/labels", "application/json", json.toByteArray())

	private fun label(text: String) = createBitmapFromText(272, 252, Bitmap.Orientation.HORIZONTALLY, text).getData()

	@Test
	fun routerAnswersPreflightAndUnknownPathsWithCors() {
		val preflight = http("OPTIONS", "/labels")
		assertEquals(200, preflight.code)
		assertEquals(listOf("*"), preflight.headers["Access-Control-Allow-Origin"])
		assertEquals(listOf("GET, POST, OPTIONS"), preflight.headers["Access-Control-Allow-Methods"])
		assertEquals(listOf("Content-Type"), preflight.headers["Access-Control-Allow-Headers"])
		val unknown = http("GET", "/nothing")
		assertEquals(404, unknown.code)
		assertEquals("Not found", unknown.body)
		assertEquals(listOf("*"), unknown.headers["Access-Control-Allow-Origin"])
	}

	@Test
	fun resolveLinksToTheAddressOrAnswersNotFound() {
		val local = http("GET", "/resolve/localhost")
		assertEquals(200, local.code)
		assertTrue(local.body, local.body.contains("<a href=\"http://127.0.0.1\">localhost@127.0.0.1</a>"))
		val unknown = http("GET", "/resolve/no.such.host.invalid")
		assertEquals(404, unknown.code)
		assertEquals("not found", unknown.body)
	}

	@Test
	fun labelsPrintOnTheNetworkPrinterAsImages() {
		val folder = Files.createTempDirectory("labels")
		val printer = DymoNetworkPrinter(folder, 9100)
		Thread(printer).start()
		try {
			// The raw string leaves the JSON escapes for the server, so the first text decodes to
			// the Kotlin literal at the expected list. The second entry names no ip, yet the test
			// expects its label in the same folder.
			val answer = labels("""[{"ip":"127.0.0.1","text":"Hallo\n\\24cÄß€","count":2},{"text":"\\c#1234567"}]""")
			assertEquals(answer.body, 200, answer.code)
		} finally {
			printer.close()
		}
		val header = "P4\n272 252\n".toByteArray()
		val expected = listOf("Hallo\n\\24cÄß€", "Hallo\n\\24cÄß€", "\\c#1234567").map { header + label(it) }
		// File names count up from label-001, so sorting restores print order: two copies of the
		// first text, then the second entry.
		val printed = folder.toFile().listFiles()!!.sorted().map(File::readBytes)
		assertEquals(3, printed.size)
		expected.zip(printed).forEach { (e, p) -> assertArrayEquals(e, p) }
	}

	@Test
	fun labelsPrintOnUsbInBothModes() {
		attachUsb(32)
		assertEquals(200, labels("""[{"text":"USB"}]""").code)
		val lines = ByteArrayOutputStream()
		// In LabelWriter 450 mode each 34-byte row (272 / 8) goes out behind a 0x16 byte, which is
		// 252 rows for the 8568 label bytes.
		label("USB").toList().chunked(34).forEach { lines.write(byteArrayOf(0x16) + it.toByteArray()) }
		// The rows are framed by ESC A and ESC D with the row length 34, and closed by ESC A and
		// ESC E.
		val lw450 = byteArrayOf(0x1B, 0x41, 0x1B, 0x44, 34) + lines.toByteArray() + byteArrayOf(0x1B, 0x41, 0x1B, 0x45)
		assertArrayEquals(lw450, UsbPrinterStub.received.toByteArray())

		// Cleared so that the second request does not reuse what the manager kept from the
		// product-32 device.
		UsbPrinterManager.clearCache()
		attachUsb(40)
		assertEquals(200, labels("""[{"text":"USB"}]""").code)
		val header = ByteArray(16).also { it[2] = 1; it[8] = 252.toByte(); it[12] = 16; it[13] = 1 }
		assertArrayEquals(header + label("USB") + byteArrayOf(0x1B, 0x41, 0), UsbPrinterStub.received.toByteArray())
	}

	@Test
	fun escPosBytesReachTheUsbPrinterUnchanged() {
		attachUsb(40)
		val bytes = ByteArray(256) { it.toByte() }
		assertEquals(200, http("POST", "/escpos", "application/octet-stream", bytes).code)
		assertArrayEquals(bytes, UsbPrinterStub.received.toByteArray())
	}

	@Test
	fun labelsAnswerBadRequestsAndMissingPrinters() {
		assertEquals(405, http("GET", "/labels").code)
		// A valid JSON body with a text/plain type still gets 400.
		assertEquals(400, http("POST", "/labels", "text/plain", "[]".toByteArray()).code)
		val invalid = labels("{")
		assertEquals(400, invalid.code)
		assertEquals("Invalid JSON", invalid.body)
		assertEquals(200, labels("[]").code)
		val noPrinter = labels("""[{"text":"x"}]""")
		assertEquals(503, noPrinter.code)
		assertEquals("Failed to connect to USB printer", noPrinter.body)
		// Nothing listens on port 9100 in this test, so the network connect fails.
		val unreachable = labels("""[{"ip":"127.0.0.1","text":"x"}]""")
		assertEquals(503, unreachable.code)
		assertEquals("Failed to connect to printer at 127.0.0.1", unreachable.body)

		// A device without permission gets the same answer as no device.
		attachUsb(32, permission = false)
		assertEquals("Failed to connect to USB printer", labels("""[{"text":"x"}]""").body)
		UsbPrinterManager.clearCache()
		attachUsb(32)
		// An entry without text answers 200 but sends no bytes. Attaching the device reset the
		// record.
		assertEquals(200, labels("""[{"width":272}]""").code)
		assertEquals(0, UsbPrinterStub.received.size())
	}

	@Test
	fun escPosAnswersBadRequestsAndMissingPrinter() {
		assertEquals(405, http("GET", "/escpos").code)
		assertEquals(400, http("POST", "/escpos", "application/json", byteArrayOf(1)).code)
		val noPrinter = http("POST", "/escpos", "application/octet-stream", byteArrayOf(1))
		assertEquals(503, noPrinter.code)
		assertEquals("Failed to connect to USB printer", noPrinter.body)
	}
}
