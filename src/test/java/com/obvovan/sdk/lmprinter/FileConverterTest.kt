/*
 * Exercises FileConverter.convertPDZtoPD3 on files in a temporary folder. pdz archives are
 * unpacked into a work directory, while pd3 paths pass through unchanged. A missing file gives
 * FileNotFound with a matching Error log. The error description comes from the most severe log,
 * and the earliest one when several are equally severe. An entry whose path climbs out of the work
 * directory is refused.
 */
package com.obvovan.sdk.lmprinter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileConverterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy because TemporaryFolder's root exists only once the rule has run before a test. The
     * test never creates the directory itself.
     */
    private val work by lazy { File(tmp.root, "work").path }

    /**
     * Writes one zip entry per name and text pair, in the order given.
     */
    private fun pdz(name: String, vararg entries: Pair<String, String>): String {
        val file = tmp.newFile(name)
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (entryName, text) ->
                zip.putNextEntry(ZipEntry(entryName))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return file.path
    }

    @Test
    fun pdzIsExtractedAndPd3PassesThrough() {
        val pd3 = tmp.newFile("label.pd3").path
        // The pd3 path comes first and keeps its place; the archive's entries follow in archive
        // order under the work directory.
        val result = FileConverter.convertPDZtoPD3(listOf(pd3, pdz("labels.pdz", "a.pd3" to "first", "b.pd3" to "second")), work)

        assertEquals(FileConverter.ErrorCode.NoError, result.errorCode)
        assertEquals(listOf(pd3, "$work/a.pd3", "$work/b.pd3"), result.filePaths)
        assertEquals("first", File("$work/a.pd3").readText())
        assertEquals("second", File("$work/b.pd3").readText())
    }

    @Test
    fun missingFileGivesFileNotFoundWithItsLog() {
        val missing = File(tmp.root, "none.pdz").path
        val result = FileConverter.convertPDZtoPD3(listOf(missing), work)

        assertEquals(FileConverter.ErrorCode.FileNotFound, result.errorCode)
        assertTrue(result.filePaths.isEmpty())
        assertEquals("File not found: $missing", result.errorDescription)
        val log = result.logs.single()
        assertEquals(Log.Level.Error, log.level)
        assertEquals(FileConverter.ErrorCode.FileNotFound.id, log.errorCode)
        // The log's cause is expected to name the converting method, and its file and line to
        // point into FileConverter.kt.
        assertEquals("convertPDZtoPD3", log.cause)
        assertEquals("FileConverter.kt", log.fileName)
        assertTrue(log.line > 0)
    }

    @Test
    fun descriptionComesFromTheMostSevereAndEarliestLog() {
        val first = tmp.newFile("first.pd3").path
        val notes = tmp.newFile("notes.txt").path
        val second = tmp.newFile("second.pd3").path

        // notes.txt is not a pdz file and is logged as more severe than the pd3 pass-through
        // notes, so its description wins even though it comes second. Its path is still passed
        // through.
        val mixed = FileConverter.convertPDZtoPD3(listOf(first, notes, second), work)
        assertEquals("Not a pdz file: $notes", mixed.errorDescription)
        assertEquals(listOf(first, notes, second), mixed.filePaths)

        val equals = FileConverter.convertPDZtoPD3(listOf(first, second), work)
        // With two logs of equal severity, the first file's description is the one expected.
        assertEquals("Do not convert: $first", equals.errorDescription)
    }

    @Test
    fun entryClimbingOutOfWorkPathIsRefused() {
        // The entry ../evil.pd3 would resolve to the temporary root, outside the work directory.
        val archive = pdz("evil.pdz", "../evil.pd3" to "x")
        try {
            FileConverter.convertPDZtoPD3(listOf(archive), work)
            fail("expected the traversal to be refused")
        } catch (e: Exception) {
            assertTrue(e.message!!.contains("Zip Path Traversal"))
        }
        // Nothing may be written outside the work directory before the refusal.
        assertFalse(File(tmp.root, "evil.pd3").exists())
    }
}
