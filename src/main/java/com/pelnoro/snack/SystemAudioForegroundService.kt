/*
 * Foreground service that keeps a recording alive while the app is in the background. prepare
 * starts it for a source and calls onReady once it runs in the foreground: typed microphone for
 * "microphone", and mediaProjection plus microphone for "system", since a media projection may only
 * be taken while such a service runs. finish leaves the foreground and stops it.
 */
package com.pelnoro.snack

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentLinkedQueue

class SystemAudioForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val type = if (intent?.getStringExtra(EXTRA_SOURCE) == "system") {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    } else {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    }
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)
    // Each start answers the prepare call that asked for it, in call order.
    waiting.poll()?.invoke()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private fun notification() =
    NotificationCompat.Builder(this, ensureChannel(this, CHANNEL_ID, "录音"))
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("Snack 正在录音")
      .setOngoing(true)
      .build()

  companion object {
    private const val CHANNEL_ID = "snack-audio-capture"
    private const val NOTIFICATION_ID = 7301
    private const val EXTRA_SOURCE = "source"
    private val waiting = ConcurrentLinkedQueue<() -> Unit>()

    fun prepare(context: Context, source: String, onReady: () -> Unit) {
      waiting.add(onReady)
      try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, SystemAudioForegroundService::class.java).putExtra(EXTRA_SOURCE, source),
        )
      } catch (error: Exception) {
        waiting.remove(onReady)
        throw error
      }
    }

    fun finish(context: Context) {
      context.stopService(Intent(context, SystemAudioForegroundService::class.java))
    }
  }
}

/** Creates the notification channel on Android 8+ and returns its id. */
internal fun ensureChannel(context: Context, id: String, name: String): String {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    context.getSystemService(NotificationManager::class.java)
      .createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW))
  }
  return id
}
