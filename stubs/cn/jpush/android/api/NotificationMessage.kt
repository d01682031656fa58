/*
 * Stand-in for the JPush Android SDK's NotificationMessage, which no registry here serves: only the
 * fields that the push receiver reads.
 */
package cn.jpush.android.api

class NotificationMessage {
  @JvmField var notificationExtras: String? = null
  @JvmField var notificationTitle: String? = null
  @JvmField var notificationContent: String? = null
}
