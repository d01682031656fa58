/*
 * Tests SnackPushReceiver against the AndroidSystem module's remote push context, which
 * setRemotePushContext sets to a scope key, a route and a flag. While the host is resumed and the
 * flag is true, a notification is hidden if its extras name another scope or a target that maps to
 * the current route. Unreadable extras, a paused host or a false flag leave it shown. Opening a
 * notification starts the launcher activity, records snack:remote-push-open on the host, and
 * stores the payload in snack_push preferences until one consumeRemotePushOpen call takes it.
 */
package com.pelnoro.snack

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import cn.jiguang.plugins.push.JPushModule
import cn.jpush.android.api.NotificationMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SnackPushReceiverTest {
  /**
   * The host's context is put into JPushModule.reactContext before the receiver is used, since the
   * receiver reads it from there.
   */
  private val host = Host().also { JPushModule.reactContext = it.context }
  private val system = host.module<AndroidSystemModule>("AndroidSystem")
  private val receiver = SnackPushReceiver()
  /**
   * These are the extras' scope fields, which the key "user:1:2" passed to setRemotePushContext is
   * compared against.
   */
  private val scope = """"ownerType":"user","tenantId":"1","userId":"2""""

  private fun message(extras: String?) = NotificationMessage().apply {
    notificationExtras = extras
    notificationTitle = "New reply"
    notificationContent = "Hello"
  }

  /**
   * Wraps the scope and target fields into one extras JSON object.
   */
  private fun shown(target: String, otherScope: String = scope) =
    receiver.isNeedShowNotification(host.app, message("{$otherScope,$target}"), "jpush")

  @Test
  fun foregroundShowsOnlyOtherPagesOfTheCurrentScope() {
    system.setRemotePushContext("user:1:2", "/sessions/9", true)
    assertTrue(shown(""""targetType":"session","sessionId":"8""""))
    assertFalse(shown(""""targetType":"session","sessionId":"9""""))
    // A notification for another user (userId 3) is hidden in the foreground even though its
    // session differs from the route.
    assertFalse(shown(""""targetType":"session","sessionId":"8"""", """"ownerType":"user","tenantId":"1","userId":"3""""))
    // Extras that are not JSON are shown.
    assertTrue(receiver.isNeedShowNotification(host.app, message("not json"), "jpush"))

    // A paused host shows even the current page, and after resume a false flag does the same.
    host.context.onHostPause()
    assertTrue(shown(""""targetType":"session","sessionId":"9""""))
    host.context.onHostResume(host.activity)
    system.setRemotePushContext("user:1:2", "/sessions/9", false)
    assertTrue(shown(""""targetType":"session","sessionId":"9""""))
  }

  @Test
  fun targetPathsFollowTheirType() {
    system.setRemotePushContext("user:1:2", "/teams/7", true)
    // A team, or a conversation with a teamId, maps to /teams/<teamId>. A conversation without one
    // maps to /sessions/<conversationId>, and billing maps to /usage/account/team.
    assertFalse(shown(""""targetType":"conversation","teamId":"7","conversationId":"5""""))
    assertFalse(shown(""""targetType":"team","teamId":"7""""))
    system.setRemotePushContext("user:1:2", "/sessions/5", true)
    assertFalse(shown(""""targetType":"conversation","conversationId":"5""""))
    system.setRemotePushContext("user:1:2", "/usage/account/team", true)
    assertFalse(shown(""""targetType":"billing""""))
  }

  @Test
  fun openedNotificationIsStoredLaunchesTheAppAndIsConsumedOnce() {
    val launcher = ComponentName(host.app, "com.pelnoro.snack.MainActivity")
    shadowOf(host.app.packageManager).apply {
      // The launch intent lookup needs an activity with a MAIN/LAUNCHER filter registered in the
      // shadow package manager.
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    receiver.onNotifyMessageOpened(host.app, message("""{"targetType":"team","teamId":"7"}"""))

    assertEquals(launcher, shadowOf(host.app).nextStartedActivity.component)
    assertEquals(listOf("snack:remote-push-open"), host.events)
    val stored = Answer().also { system.consumeRemotePushOpen(it) }.await().value as String
    val payload = JSONObject(stored)
    assertEquals("notificationOpened", payload.getString("notificationEventType"))
    assertEquals("7", payload.getJSONObject("extras").getString("teamId"))
    assertEquals("New reply", payload.getString("title"))
    // A second consume resolves with null, and the pending_open key is gone from snack_push.
    assertNull(Answer().also { system.consumeRemotePushOpen(it) }.await().value)
    assertFalse(host.app.getSharedPreferences("snack_push", Context.MODE_PRIVATE).contains("pending_open"))
  }
}
