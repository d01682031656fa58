/*
 * Checks how AndroidSystemModule hands a transcript in the cache directory to other apps.
 * shareFile must offer it through a content URI of the app's FileProvider authority with read
 * permission granted, and exportFile must copy it into the Downloads collection under sanitised
 * names.
 */
package com.pelnoro.snack

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidSystemFilesTest {
  private val host = Host()
  private val system = host.module<AndroidSystemModule>("AndroidSystem")
  private val transcript = File(host.app.cacheDir, "transcripts/t.txt").apply {
    parentFile!!.mkdirs()
    writeText("第一段 transcript")
  }

  @Test
  fun shareFileStartsAChooserWithAReadableContentUri() {
    assertEquals(null, Answer().also { system.shareFile("file://${transcript.path}", "text/plain", "Notes", it) }.await().code)
    val chooser = shadowOf(host.activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("com.pelnoro.snack.snack-files", uri.authority)
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // Reading the text back through the content resolver proves the provider serves the file.
    assertEquals("第一段 transcript", host.app.contentResolver.openInputStream(uri)!!.reader().readText())

    val missing = Answer().also { system.shareFile("/nowhere/t.txt", "text/plain", "Notes", it) }.await()
    assertEquals("E_FILE_NOT_FOUND", missing.code)
  }

  @Test
  fun exportFileCopiesIntoDownloadsUnderSanitisedNames() {
    // The folder "../My Notes/./a " becomes My_Notes/a under Download: the dot segments are
    // dropped, the inner space is replaced and the trailing one is trimmed. The name "a/b.txt"
    // becomes a_b.txt, and the answer is the new item's URI.
    val answer = Answer().also { system.exportFile(transcript.path, "../My Notes/./a ", "a/b.txt", it) }.await()
    val uri = Uri.parse(answer.value as String)
    host.app.contentResolver.query(uri, null, null, null, null)!!.use { row ->
      assertTrue(row.moveToFirst())
      assertEquals("a_b.txt", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)))
      assertEquals("Download/My_Notes/a", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)))
    }
    assertArrayEquals(transcript.readBytes(), host.app.contentResolver.openInputStream(uri)!!.readBytes())
  }
}
