/*
 * Stand-in for the jpush-react-native plugin's JPushModuleReceiver, which no registry here serves:
 * a BroadcastReceiver with the two callbacks that the JPush SDK calls and the app overrides. The
 * SDK's own message dispatch is not rebuilt, so onReceive does nothing.
 */
package cn.jiguang.plugins.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage

open class JPushModuleReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) = Unit

  /** By default every notification is shown. */
  open fun isNeedShowNotification(context: Context, message: NotificationMessage, source: String): Boolean = true

  open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) = Unit
}
