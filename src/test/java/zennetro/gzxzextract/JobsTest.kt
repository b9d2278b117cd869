package zennetro.gzxzextract

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import zennetro.gzxzextract.permfragment.PermRequestFragment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** One test a job of shared/JOBS.md, run as a user runs it. */
class JobsTest : DeviceTest() {

    fun zip(path: String, vararg entries: String): File = file(path).apply {
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { out.putNextEntry(ZipEntry(it)); out.write("content of $it".toByteArray()) }
        }
    }

    @Test
    fun job1_startsAtTheStorageRoot() {
        File(storage, "Download").mkdir()
        file("notes.txt")
        start()
        assertEquals(string(R.string.app_name), title)
        waitFor("rows") { rows() == listOf("Download", "notes.txt") }
    }

    @Test
    fun job2_grantingAccessOpensTheBrowser() {
        revokeAllFilesAccess()
        start()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainFragmentsContainer) is PermRequestFragment)
        activity.findViewById<View>(R.id.permRequestButton).performClick()
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        assertEquals("package:zennetro.gzxzextract", asked.dataString)

        grantAllFilesAccess()
        controller.pause().resume()
        settle()
        assertEquals(string(R.string.app_name), title)
        browser
    }

    @Test
    fun job3_browsesFolders() {
        File(storage, "docs/beta").mkdirs()
        File(storage, "docs/alpha").mkdirs()
        file("docs/old.txt", "old", modified = 1_000_000_000_000)
        file("docs/new.zip", "12345", modified = 1_600_000_000_000)
        start()
        tap("docs")
        assertEquals("docs", title)
        waitFor("sorted rows") { rows() == listOf("...", "alpha", "beta", "new.zip", "old.txt") }
        val archive = row("new.zip")
        assertEquals("5 B", archive.findViewById<TextView>(R.id.itemFileSize).text.toString())
        assertEquals(View.GONE, row("alpha").findViewById<View>(R.id.itemFileSize).visibility)
        assertEquals(ContextCompat.getColor(activity, R.color.supportFileColor),
            archive.findViewById<TextView>(R.id.itemText).currentTextColor)
        assertEquals(Typeface.DEFAULT_BOLD, archive.findViewById<TextView>(R.id.itemText).typeface)
        assertEquals(R.drawable.ic_archive, shadowOf(archive.findViewById<ImageView>(R.id.itemIcon).drawable).createdFromResId)
        assertEquals(R.drawable.ic_document, shadowOf(row("old.txt").findViewById<ImageView>(R.id.itemIcon).drawable).createdFromResId)

        tap("alpha")
        assertEquals("alpha", title)
        tap("...")
        assertEquals("docs", title)
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
        settle()
        assertEquals(string(R.string.app_name), title)
        tap("docs")
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(string(R.string.app_name), title)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun job4_opensAPlainFileThroughAChooser() {
        file("docs/readme.txt")
        start()
        tap("docs")
        tap("readme.txt")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("zennetro.gzxzextract.fileprovider", view.data!!.authority)
        assertEquals("text/plain", view.type)
    }

    @Test
    fun job5_extractsHereThroughTheTarInsideTheGzip() {
        val data = "packed".toByteArray()
        TarArchiveOutputStream(GzipCompressorOutputStream(File(storage, "pack.tar.gz").outputStream())).use {
            it.putArchiveEntry(TarArchiveEntry("inner.txt").apply { size = data.size.toLong() })
            it.write(data)
            it.closeArchiveEntry()
        }
        start()
        tap("pack.tar.gz")
        click(R.id.extDialogHere)
        waitFor("inner.txt in the listing") { "inner.txt" in rows() }
        assertEquals("packed", File(storage, "inner.txt").readText())
        assertFalse(File(storage, "pack.tar").exists())
    }
}
