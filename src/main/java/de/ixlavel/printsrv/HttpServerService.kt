/*
 * Runs an Android service that hosts SimpleHttpServer on port 8090, on all interfaces, for as long
 * as the service lives. onCreate first moves the service to the foreground with a low-importance
 * notification, then creates and starts the server; onDestroy stops it.
 */
package de.ixlavel.printsrv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

class HttpServerService : Service() {

    private var server: SimpleHttpServer? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundService()
        server = SimpleHttpServer(8090, "0.0.0.0", this)
        server?.start()
    }

    override fun onDestroy() {
        server?.stop()
        super.onDestroy()
    }

    /**
     * Returns null, so clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundService() {
        val channelId = "printsrv_channel"
        val channelName = "Printsrv"
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(chan)
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Printsrv läuft")
            .setContentText("Port 8090")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .build()
        startForeground(1, notification)
    }
}
