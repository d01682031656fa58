/*
 * Streams a bzip2-compressed tar file from disk into a directory, and returns every outcome as an
 * ExtractionResult instead of throwing. The file, buffer, bzip2 and tar streams are chained, and
 * entries are read one at a time in archive order. Before any bytes are written, each entry is
 * checked against an entry-count cap, a ban on links, a containment check on its resolved path,
 * and a running cap on total output bytes. A second function writes three short text placeholders
 * with fixed names into a directory and reports them in the same result shape.
 */
package net.velnovan.sherpaonnx.utils

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Utility class for extracting TAR.BZ2 archives used for Sherpa-ONNX models
 */
object ArchiveUtils {
    private const val TAG = "ArchiveUtils"
    /**
     * Cap on the summed content bytes of regular files. It is checked against each entry's
     * declared size before writing and against the bytes actually copied while writing.
     */
    private const val MAX_EXTRACTED_BYTES = 1_500_000_000L
    /**
     * Every header counts toward this cap, directories included, so the 10,001st entry aborts
     * extraction.
     */
    private const val MAX_ARCHIVE_ENTRIES = 10_000

    /**
     * Extraction result containing success status, message and extracted files
     */
    data class ExtractionResult(
        val success: Boolean,
        val message: String,
        val extractedFiles: List<String> = emptyList()
    )

    /**
     * Extract a TAR.BZ2 archive to the target directory
     * 
     * @param context Application context
     * @param sourcePath Path to the TAR.BZ2 file
     * @param targetDir Directory where files should be extracted
     * @return ExtractionResult with success status and list of extracted files
     */
    fun extractTarBz2(context: Context, sourcePath: String, targetDir: String): ExtractionResult {
        val startTime = System.currentTimeMillis()
        Log.i(TAG, "Extracting tar.bz2 from $sourcePath to $targetDir")
        
        val sourceFile = File(sourcePath)
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            val msg = "Source file doesn't exist or can't be read: $sourcePath"
            Log.e(TAG, msg)
            return ExtractionResult(false, msg)
        }
        
        /**
         * The canonical form resolves "." and ".." segments, so the containment check below
         * compares two resolved paths.
         */
        val targetDirFile = File(targetDir).canonicalFile
        if (!targetDirFile.exists() && !targetDirFile.mkdirs()) {
            val msg = "Failed to create target directory: $targetDir"
            Log.e(TAG, msg)
            return ExtractionResult(false, msg)
        }
        
        val extractedFiles = mutableListOf<String>()
        
        try {
            // The nested use blocks close the streams innermost first. An exception from any layer
            // reaches the catch below, and files already written stay on disk.
            FileInputStream(sourceFile).use { fileInputStream ->
                BufferedInputStream(fileInputStream).use { bufferedInputStream ->
                    BZip2CompressorInputStream(bufferedInputStream).use { bzipInputStream ->
                        TarArchiveInputStream(bzipInputStream).use { tarInputStream ->
                            var totalExtractedBytes = 0L
                            var entryCount = 0
                            var entry: TarArchiveEntry? = tarInputStream.nextTarEntry
                            
                            while (entry != null) {
                                entryCount += 1
                                // The count is incremented before the check, so exactly
                                // MAX_ARCHIVE_ENTRIES entries are still accepted.
                                if (entryCount > MAX_ARCHIVE_ENTRIES) {
                                    throw IOException("Archive contains too many entries")
                                }

                                // Symbolic and hard links abort the whole extraction rather than
                                // being skipped.
                                if (entry.isSymbolicLink || entry.isLink) {
                                    throw IOException("Archive links are not supported: ${entry.name}")
                                }

                                val entryName = entry.name
                                // Example: with target /data/m, entry "../x" resolves to /data/x,
                                // which lacks the prefix "/data/m/" and throws. The trailing
                                // separator also keeps a sibling such as /data/m2/a from matching.
                                // An entry that resolves to the target itself, like "./", is
                                // allowed.
                                val outputFile = File(targetDirFile, entryName).canonicalFile
                                val targetPrefix = "${targetDirFile.path}${File.separator}"
                                if (outputFile != targetDirFile && !outputFile.path.startsWith(targetPrefix)) {
                                    throw IOException("Archive entry escapes the target directory: $entryName")
                                }
                                // Subtracting keeps the comparison free of overflow. With
                                // 1,400,000,000 bytes already written, an entry declaring
                                // 200,000,000 bytes is refused before its file is opened.
                                if (entry.size > MAX_EXTRACTED_BYTES - totalExtractedBytes) {
                                    throw IOException("Archive expands beyond the allowed size")
                                }

                                Log.d(TAG, "Extracting entry: $entryName")
                                
                                // An existing directory is accepted as is; only a failed mkdirs on
                                // a missing one aborts.
                                if (entry.isDirectory) {
                                    if (!outputFile.exists() && !outputFile.mkdirs()) {
                                        throw IOException("Failed to create directory: ${outputFile.absolutePath}")
                                    }
                                } else {
                                    val parentDir = outputFile.parentFile
                                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                                        throw IOException("Failed to create parent directory: ${parentDir.absolutePath}")
                                    }
                                    
                                    // Opening the stream truncates any existing file at this path,
                                    // so a repeated extraction overwrites earlier output.
                                    FileOutputStream(outputFile).use { outputStream ->
                                        val buffer = ByteArray(8192)
                                        var bytesRead: Int
                                        // For TarArchiveInputStream, read returns -1 at the end of
                                        // the current entry, not the end of the archive.
                                        while (tarInputStream.read(buffer).also { bytesRead = it } != -1) {
                                            totalExtractedBytes += bytesRead
                                            // This running check catches an entry whose header
                                            // understates its real size, which the declared-size
                                            // check above would miss.
                                            if (totalExtractedBytes > MAX_EXTRACTED_BYTES) {
                                                throw IOException("Archive expands beyond the allowed size")
                                            }
                                            outputStream.write(buffer, 0, bytesRead)
                                        }
                                    }
                                    
                                    // The archive's own entry name is recorded, not the canonical
                                    // path, and directories are never added to this list.
                                    extractedFiles.add(entryName)
                                }
                                
                                entry = tarInputStream.nextTarEntry
                            }
                        }
                    }
                }
            }
            
            val elapsedTime = System.currentTimeMillis() - startTime
            Log.i(TAG, "Extraction completed in ${elapsedTime}ms. Extracted ${extractedFiles.size} files.")
            
            return ExtractionResult(
                success = true,
                message = "Successfully extracted ${extractedFiles.size} files",
                extractedFiles = extractedFiles
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting tar.bz2 file: ${e.message}", e)
            return ExtractionResult(
                success = false,
                message = "Error extracting archive: ${e.message}"
            )
        }
    }
    
    /**
     * Create mock model files in the target directory
     */
    fun createMockModelFiles(targetDir: String, modelId: String): ExtractionResult {
        Log.i(TAG, "Creating mock model files in $targetDir for model $modelId")
        
        // Unlike extraction, this path is used as given, without canonicalizing.
        val targetDirFile = File(targetDir)
        if (!targetDirFile.exists() && !targetDirFile.mkdirs()) {
            val msg = "Failed to create target directory: $targetDir"
            Log.e(TAG, msg)
            return ExtractionResult(false, msg)
        }
        
        // Placeholder files named like the model's files, with short text content
        val mockFiles = listOf(
            "model.onnx",
            "voices.bin",
            "tokens.txt"
        )
        
        val extractedFiles = mutableListOf<String>()
        
        // Each placeholder overwrites any existing file of that name. If one write fails, the
        // files written before it remain.
        try {
            for (fileName in mockFiles) {
                val file = File(targetDirFile, fileName)
                val content = "This is a mock $fileName file created for model $modelId.\n" +
                        "Please replace this with the actual model file content."
                
                // Kotlin's toByteArray encodes the text as UTF-8 by default.
                FileOutputStream(file).use { it.write(content.toByteArray()) }
                extractedFiles.add(fileName)
                Log.d(TAG, "Created mock file: ${file.absolutePath}")
            }
            
            return ExtractionResult(
                success = true,
                message = "Created ${extractedFiles.size} mock model files",
                extractedFiles = extractedFiles
            )
        } catch (e: Exception) {
            val msg = "Error creating mock files: ${e.message}"
            Log.e(TAG, msg, e)
            return ExtractionResult(false, msg)
        }
    }
}
