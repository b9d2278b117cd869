/*
 * Exercises the archive layer on plain files in a temporary folder, outside the UI. Compression
 * goes through CompressHelper with an UpdateCallbackImpl that records names or errors. Extraction
 * calls Archive.extractArchive with a Recorder. Round trips cover 7z and zip at several levels and
 * xz of one file, plus reading tar, bzip2, gzip and an ISO image, encrypted archives and a file
 * that is no archive. Each assertion treats a result of 0 as success.
 */
package zennetro.gzxzextract.lib

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import zennetro.gzxzextract.filesview.compressing.CompressFormat
import zennetro.gzxzextract.filesview.compressing.UpdateCallbackImpl
import zennetro.gzxzextract.utils.CompressHelper
import zennetro.gzxzextract.utils.Constants
import zennetro.gzxzextract.utils.Utils
import java.io.File
import kotlinx.coroutines.runBlocking

/** Archive as the app calls it: through CompressHelper and ExtractCallback. */
class ArchiveTest {
    /**
     * Gives each test a fresh temporary root that is removed afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /** Answers the password prompt with [password] and records what Archive reports. */
    private class Recorder(val password: String = "") : ExtractCallback by Utils.getSimpleCallback() {
        val errors = mutableListOf<String>()
        var openFailures = 0
        var passwordAsked = false
        var total = 0L
        var completed = 0L

        // Returns the preset password whatever prompt arrives, and notes that it was asked.
        override fun cryptoGetTextPassword(password: String?): String = this.password.also { passwordAsked = true }
        override fun messageError(message: String?): Long = 0L.also { errors += message.orEmpty() }
        // Counts only nonzero open results.
        override fun openResult(name: String?, result: Long, encrypted: Boolean) { if (result != 0L) openFailures++ }
        override fun setTotal(total: Long): Long = total.also { this.total = it }
        override fun setCompleted(value: Long): Long = value.also { completed = it }
    }

    /**
     * b.txt holds 4000 bytes of a repeated word, so the compression levels have something to
     * shrink.
     */
    private fun docs(): File = tmp.newFolder("docs").apply {
        File(this, "a.txt").writeText("alpha")
        File(this, "sub").mkdir()
        File(this, "sub/b.txt").writeText("beta".repeat(1000))
    }

    private fun fixture(name: String): File =
        File(tmp.root, name).apply { writeBytes(ArchiveTest::class.java.getResourceAsStream("/fixtures/$name")!!.readBytes()) }

    /**
     * Returns the result code with the reported names on success or the error messages on failure.
     * The archive is out plus the format's extension, for example out.xz.
     */
    private fun compress(format: CompressFormat, level: Constants.ELevel, vararg items: File): Pair<Int, List<String>> {
        val errors = mutableListOf<String>()
        val names = mutableListOf<String>()
        val archive = File(tmp.root, "out${format.extension}")
        // runBlocking waits for the suspending compress call.
        val result = runBlocking {
            CompressHelper.compress(archive, items.map { it.path }.toTypedArray(), level, format,
                UpdateCallbackImpl({ errors += it }, { names += it }))
        }
        return result to (if (result == 0) names else errors)
    }

    /**
     * Extracts into x- plus the archive's name under the temporary root. A null callback is passed
     * through as is.
     */
    private fun extract(archive: File, callback: ExtractCallback? = Recorder()): Pair<Int, File> {
        val out = File(tmp.root, "x-${archive.name}")
        return Archive().extractArchive(archive.path, out.path, callback) to out
    }

    @Test
    fun createsEachFormatAndReadsItBack() {
        for ((format, level) in listOf(CompressFormat.SEVEN_ZIP to Constants.ELevel.kUltra,
                CompressFormat.ZIP to Constants.ELevel.kNormal, CompressFormat.SEVEN_ZIP to Constants.ELevel.kStore,
                CompressFormat.ZIP to Constants.ELevel.kStore)) {
            // Clears the root each round, because newFolder throws when docs already exists.
            tmp.root.listFiles()!!.forEach { it.deleteRecursively() }
            val (result, names) = compress(format, level, docs())
            assertEquals("$format $level", 0, result)
            // Names arrive in walk order, with folders marked by a trailing slash.
            assertEquals(listOf("docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt"), names)
            val recorder = Recorder()
            val (extracted, out) = extract(File(tmp.root, "out${format.extension}"), recorder)
            assertEquals(0, extracted)
            assertEquals("alpha", File(out, "docs/a.txt").readText())
            assertEquals("beta".repeat(1000), File(out, "docs/sub/b.txt").readText())
            // Progress must finish exactly at a positive total.
            assertTrue(recorder.total > 0 && recorder.completed == recorder.total)
        }
    }

    @Test
    fun xzHoldsOneFileAndTheNameLessItsExtension() {
        // xz stores one unnamed stream, so extraction names the output after the archive minus
        // .xz: out.xz gives a file named out.
        val (result, names) = compress(CompressFormat.XZ, Constants.ELevel.kFast, File(docs(), "a.txt"))
        assertEquals(0, result)
        assertEquals(listOf("a.txt"), names)
        val (extracted, out) = extract(File(tmp.root, "out.xz"))
        assertEquals(0, extracted)
        assertEquals("alpha", File(out, "out").readText())
    }

    @Test
    fun xzOfAFolderFailsThroughAddErrorMessage() {
        // A folder fails as xz with a positive code and exactly one error message, and no out.xz
        // is left behind.
        val (result, errors) = compress(CompressFormat.XZ, Constants.ELevel.kNormal, docs())
        assertTrue(result > 0)
        assertEquals(1, errors.size)
        assertFalse(File(tmp.root, "out.xz").exists())
    }

    @Test
    fun readsTarAndSingleStreamBzip2() {
        val tar = tmp.newFile("files.tar")
        TarArchiveOutputStream(tar.outputStream()).use { out ->
            val data = "in a tar".toByteArray()
            out.putArchiveEntry(TarArchiveEntry("dir/t.txt").apply { size = data.size.toLong() })
            out.write(data)
            out.closeArchiveEntry()
        }
        // A plain tar keeps its folder path. A bzip2 stream named note.txt.bz2 extracts to
        // note.txt.
        assertEquals(0, extract(tar).first)
        assertEquals("in a tar", File(tmp.root, "x-files.tar/dir/t.txt").readText())

        val bz2 = tmp.newFile("note.txt.bz2")
        BZip2CompressorOutputStream(bz2.outputStream()).use { it.write("compressed".toByteArray()) }
        assertEquals(0, extract(bz2).first)
        assertEquals("compressed", File(tmp.root, "x-note.txt.bz2/note.txt").readText())
    }

    @Test
    fun readsAnIsoImage() {
        // Takes two passes. The gzip unpacks to disc.iso, which is then read as an image holding a
        // folder and a root file.
        val (unzipped, gzOut) = extract(fixture("disc.iso.gz"))
        assertEquals(0, unzipped)
        val (result, out) = extract(File(gzOut, "disc.iso"))
        assertEquals(0, result)
        assertEquals("on the disc\n", File(out, "docs/readme.txt").readText())
        assertEquals("root file\n", File(out, "root.txt").readText())
    }

    @Test
    fun encryptedArchivesAskForThePassword() {
        for (name in listOf("secret.7z", "secret.zip")) {
            val archive = fixture(name)
            // For both 7z and zip, the right password asks once and yields hello.txt. A wrong one
            // fails with a positive code and exactly one error message.
            val right = Recorder("Secret")
            val (result, out) = extract(archive, right)
            assertEquals(name, 0, result)
            assertTrue(right.passwordAsked)
            assertEquals("top secret\n", File(out, "hello.txt").readText())

            // Emptied so the wrong-password run cannot pass on files left by the first run.
            out.deleteRecursively()
            val wrong = Recorder("nope")
            assertTrue(name, extract(archive, wrong).first > 0)
            assertEquals(name, 1, wrong.errors.size)
        }
    }

    @Test
    fun aFileThatIsNoArchiveOnlyFailsToOpen() {
        // Text under a .gz name fails with RESULT_CANT_OPEN: one failed openResult and no
        // messageError.
        val text = tmp.newFile("plain.gz").apply { writeText("just text") }
        val recorder = Recorder()
        assertEquals(Archive.RESULT_CANT_OPEN, extract(text, recorder).first)
        assertEquals(1, recorder.openFailures)
        assertTrue(recorder.errors.isEmpty())
        // a folder, as ExtractDialog's second pass may find one named like the archive
        assertEquals(Archive.RESULT_CANT_OPEN, extract(tmp.newFolder("plain"), null).first)
    }
}
