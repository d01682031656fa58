/*
 * Handles JPush notification callbacks. While the app is in the foreground, it decides whether to
 * show a system notification by comparing the notification's scope and target path with the values
 * held in `SnackPushPolicy`. When a notification is opened, the payload is stored under
 * "pending_open" before the app is launched. JS is then signalled with an event that carries no
 * data, so JS has to read the stored item.
 */
package com.pelnoro.snack

import android.content.Context
import cn.jiguang.plugins.push.JPushModule
import cn.jiguang.plugins.push.helper.JPushHelper
import cn.jiguang.plugins.push.receiver.JPushModuleReceiver
import cn.jpush.android.api.NotificationMessage
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject

class SnackPushReceiver : JPushModuleReceiver() {
  override fun isNeedShowNotification(
    context: Context,
    message: NotificationMessage,
    source: String,
  ): Boolean {
    // 前台且 React 处于 RESUMED 时，按 SnackPushPolicy 判断：
    // 仅当通知作用域与当前作用域一致、且目标路径不是当前页面时才显示系统通知。
    if (!SnackPushPolicy.foreground) return true
    // A missing React context also counts as not resumed, so the notification is shown.
    if (JPushModule.reactContext?.lifecycleState != LifecycleState.RESUMED) return true

    // Extras that cannot be parsed as JSON are always shown.
    val data = runCatching { JSONObject(message.notificationExtras) }.getOrNull() ?: return true
    // `optString` yields "" for absent keys, so missing fields give "::", which only matches an
    // equally empty policy scope.
    val scope =
      data.optString("ownerType") + ":" + data.optString("tenantId") + ":" + data.optString("userId")
    // Example: targetType "conversation" with teamId "7" maps to "/teams/7"; with no teamId, it
    // maps to "/sessions/<conversationId>". Unknown types map to "/usage/account/team".
    val path =
      when (data.optString("targetType")) {
        "session" -> "/sessions/" + data.optString("sessionId")
        "conversation" ->
          if (data.optString("teamId").isNotEmpty()) "/teams/" + data.optString("teamId")
          else "/sessions/" + data.optString("conversationId")
        "team" -> "/teams/" + data.optString("teamId")
        else -> "/usage/account/team"
      }
    // In the foreground, notifications for another scope are suppressed, and so are those
    // targeting the page already open.
    return scope == SnackPushPolicy.scope && path != SnackPushPolicy.path
  }

  override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
    val payload =
      JSONObject()
        .put("notificationEventType", "notificationOpened")
        .put("extras", runCatching { JSONObject(message.notificationExtras) }.getOrElse { JSONObject() })
        .put("title", message.notificationTitle)
        .put("content", message.notificationContent)
    // 先把打开事件落盘为待处理项，供应用启动后读取。
    context
      .getSharedPreferences("snack_push", Context.MODE_PRIVATE)
      .edit()
      .putString("pending_open", payload.toString())
      .commit()
    // 唤起应用主界面。
    JPushHelper.launchApp(context)
    // 若 React 上下文存活，立即通知 JS。
    runCatching {
      // Failures while emitting are swallowed, because the stored pending item remains the source
      // of truth.
      JPushModule.reactContext
        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit("snack:remote-push-open", null)
    }
  }
}
