/*
 * Checks that AndroidSystemPackage creates exactly these ten native modules, keyed by name through
 * Host, and no view managers. Adding or renaming a module therefore means updating the set.
 */
package com.pelnoro.snack

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidSystemPackageTest {
  @Test
  fun registersEveryModuleByName() {
    val host = Host()
    assertEquals(
      setOf(
        "NoteSummarySync", "AndroidLocation", "AndroidKeyboard", "SnackApkUpdate", "AndroidSystem",
        "SnackFilePreview", "SnackMediaCache", "SnackChatVideo", "AndroidModelDownload",
        "BackgroundTranscription",
      ),
      host.modules.keys,
    )
    assertEquals(emptyList<Any>(), AndroidSystemPackage().createViewManagers(host.context))
  }
}
