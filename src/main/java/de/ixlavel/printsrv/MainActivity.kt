/*
 * Main screen that shows the app name, the version, a fixed server port and whether a USB printer
 * is attached. It asks for USB access when needed, starts the HTTP server as a foreground service
 * and mirrors AppLogger lines into a text view. onCreate registers the activity with AppLogger
 * only after logText exists, and onDestroy removes it again.
 */
package de.ixlavel.printsrv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import de.ixlavel.printsrv.usb.UsbPrinterManager

class MainActivity : ComponentActivity(), AppLogger.Listener {

    private lateinit var appNameText: TextView
    private lateinit var versionText: TextView
    private lateinit var portText: TextView
    private lateinit var printerStatusText: TextView
    private lateinit var logText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        appNameText = findViewById(R.id.appNameText)
        versionText = findViewById(R.id.versionText)
        portText = findViewById(R.id.portText)
        printerStatusText = findViewById(R.id.printerStatusText)
        displayAppInfo()
        checkUsbPrinter()
        startForegroundService(Intent(this, HttpServerService::class.java))

        logText = findViewById(R.id.logText)

        // Registered only after logText is assigned, because onLog writes to it and an earlier
        // call would hit an uninitialized lateinit property.
        AppLogger.setListener(this)
        AppLogger.log("MainActivity", "App gestartet")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the listener stops the logger from calling into a destroyed activity.
        AppLogger.setListener(null)
    }
    private fun displayAppInfo() {
        val pm = packageManager
        val packageInfo = pm.getPackageInfo(packageName, 0)

        appNameText.text = "App Name: ${getString(R.string.app_name)}"
        versionText.text = "Version: ${packageInfo.versionName}"
        portText.text = "Server Port: 8090"
    }

    private fun checkUsbPrinter() {
        val printer = UsbPrinterManager.getPrinter(this)
        if (printer != null) {
            printerStatusText.text = "Drucker erkannt: ${printer.deviceName}"
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            // Access is requested only when it is missing, and the user's answer arrives as a
            // broadcast carrying the de.ixlavel.USB_PERMISSION action.
            if (!usbManager.hasPermission(printer)) {
                val intent = Intent("de.ixlavel.USB_PERMISSION")
                val pi = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                usbManager.requestPermission(printer, pi)
            }
        } else {
            printerStatusText.text = "Kein Drucker gefunden"
        }
    }
    override fun onLog(message: String) {
        // Log messages may come from other threads, so the append is posted to the UI thread.
        runOnUiThread {
            logText.append("$message\n")
        }
    }

}
