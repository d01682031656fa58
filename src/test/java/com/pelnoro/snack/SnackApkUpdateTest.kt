/*
 * Tests the SnackApkUpdate module on Robolectric. The shadow package manager switches the
 * unknown-sources install permission, and the shadow activity catches the intents the module
 * starts. A permission request resolves at once when the permission is allowed. Otherwise it opens
 * this package's settings screen and resolves with the permission as it stands when that screen
 * reports back. An install accepts an APK from cache/apk-updates and hands it to the installer
 * through a content URI, and each other file tried here is rejected.
 */
package com.pelnoro.snack

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SnackApkUpdateTest {
  private val host = Host()
  private val update = host.module<SnackApkUpdate>("SnackApkUpdate")
  private val packages = shadowOf(host.app.packageManager)
  private val updates = File(host.app.cacheDir, "apk-updates").apply { mkdirs() }

  /**
   * Returns the Answer without waiting, because when the permission is missing it only settles
   * after onActivityResult.
   */
  private fun requestPermission() = Answer().also { update.requestInstallPermission(it) }

  /**
   * "1.0.1" is the version passed along with the file path.
   */
  private fun install(file: File) = Answer().also { update.install(file.path, "1.0.1", it) }.await()

  @Test
  fun constantsGiveTheChannelAndInstalledVersion() {
    assertEquals(mapOf("channel" to "common", "version" to "1.0.0"), update.constants)
  }

  @Test
  fun permissionIsAskedOnTheSettingsScreenAndAnsweredOnReturn() {
    packages.setCanRequestPackageInstalls(true)
    assertEquals(true, requestPermission().await().value)

    packages.setCanRequestPackageInstalls(false)
    // Both rounds report RESULT_CANCELED, and the answer follows the permission read on return,
    // not that result code.
    for (allowedOnReturn in listOf(false, true)) {
      val pending = requestPermission()
      // Idling the main looper lets the module start the settings activity before the test reads
      // it.
      shadowOf(android.os.Looper.getMainLooper()).idle()
      val screen = shadowOf(host.activity).nextStartedActivityForResult
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.intent.action)
      assertEquals("package:com.pelnoro.snack", screen.intent.dataString)
      packages.setCanRequestPackageInstalls(allowedOnReturn)
      host.context.onActivityResult(host.activity, screen.requestCode, Activity.RESULT_CANCELED, null)
      assertEquals(allowedOnReturn, pending.await().value)
    }
  }

  @Test
  fun installHandsThisPackagesApkToTheInstaller() {
    // target/snack.ap_ is accepted as this package's archive once it sits in apk-updates.
    val apk = File("target/snack.ap_").copyTo(File(updates, "snack-1.0.1.apk"))
    assertNull(install(apk).code)
    val installer = shadowOf(host.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("application/vnd.android.package-archive", installer.type)
    // The content URI names the file by its place under the cache directory.
    assertEquals("content://com.pelnoro.snack.snack-files/cache/apk-updates/snack-1.0.1.apk", installer.dataString)
  }

  @Test
  fun installRefusesFilesElsewhereEmptyFilesAndOtherPackages() {
    val elsewhere = File("target/snack.ap_").copyTo(File(host.app.cacheDir, "snack.apk"))
    val empty = File(updates, "empty.apk").apply { createNewFile() }
    val other = File("/usr/share/android-framework-res/framework-res.apk").copyTo(File(updates, "other.apk"))
    // Each file rejects with APK_INSTALL: one outside apk-updates, an empty one, and a framework
    // APK of another package. The file name is the assertion message.
    for (file in listOf(elsewhere, empty, other)) assertEquals(file.name, "APK_INSTALL", install(file).code)
    assertNull(shadowOf(host.activity).nextStartedActivity)
  }
}
