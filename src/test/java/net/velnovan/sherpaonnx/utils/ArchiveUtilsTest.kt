/*
 * Tests ArchiveUtils.extractTarBz2 on tar.bz2 archives built in a temp directory with Commons
 * Compress and extracted into work/model. It checks the result's success flag, message and list of
 * extracted files. Directory entries are not listed, and entries that escape the target, a
 * symbolic link and a missing source all fail. createMockModelFiles is checked for the names and
 * content of the files it writes.
 */
package net.velnovan.sherpaonnx.utils

import java.io.File
import java.nio.file.Files
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArchiveUtilsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val work = Files.createTempDirectory("archive").toFile()
  private val target = File(work, "model")

  /** Writes a tar.bz2 of the given entries; a null content makes a directory entry. */
  private fun archive(vararg entries: Pair<TarArchiveEntry, String?>) = File(work, "a.tar.bz2").apply {
    TarArchiveOutputStream(BZip2CompressorOutputStream(outputStream())).use { tar ->
      for ((entry, content) in entries) {
        // A null content writes zero bytes. The entry's size is set before putArchiveEntry, which
        // writes the header.
        val bytes = content?.toByteArray() ?: ByteArray(0)
        entry.size = bytes.size.toLong()
        tar.putArchiveEntry(entry)
        tar.write(bytes)
        tar.closeArchiveEntry()
      }
    }
  }.path

  private fun extract(source: String) = ArchiveUtils.extractTarBz2(context, source, target.path)

  @Test
  fun extractsFilesAndListsThem() {
    val result = extract(archive(
      TarArchiveEntry("kokoro/") to null,
      TarArchiveEntry("kokoro/tokens.txt") to "a 1",
      TarArchiveEntry("kokoro/espeak/phon") to "ph",
    ))
    assertTrue(result.message, result.success)
    // Only regular files are listed, in archive order, as paths relative to the target. The
    // kokoro/ directory entry is left out.
    assertEquals(listOf("kokoro/tokens.txt", "kokoro/espeak/phon"), result.extractedFiles)
    assertEquals("a 1", File(target, "kokoro/tokens.txt").readText())
  }

  @Test
  fun escapingEntriesLinksAndMissingSourcesFail() {
    // "../evil.txt" would land beside target in work, so the failure must also leave nothing
    // written there.
    assertFalse(extract(archive(TarArchiveEntry("../evil.txt") to "x")).success)
    assertFalse(File(work, "evil.txt").exists())
    // A symbolic link entry makes the whole extraction fail.
    val link = TarArchiveEntry("tokens.txt", TarArchiveEntry.LF_SYMLINK).apply { linkName = "/etc/passwd" }
    assertFalse(extract(archive(link to null)).success)
    assertFalse(extract(File(work, "missing.tar.bz2").path).success)
  }

  @Test
  fun mockModelFilesAreWritten() {
    val result = ArchiveUtils.createMockModelFiles(target.path, "kokoro")
    assertTrue(result.success)
    // Three files are written directly in target, in this order, and voices.bin's text includes
    // the model name passed in.
    assertEquals(listOf("model.onnx", "voices.bin", "tokens.txt"), result.extractedFiles)
    assertTrue(File(target, "voices.bin").readText().contains("model kokoro"))
  }
}
