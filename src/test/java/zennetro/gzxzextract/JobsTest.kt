/*
 * Each test seeds the storage folder, starts MainActivity and plays one user task end to end
 * through DeviceTest's helpers. It checks both the screen (title, rows, icons, dialogs, toasts,
 * started intents) and the files left on storage. Because storage is wiped and the activity
 * rebuilt for each test, the tests depend on no order among themselves.
 */
package zennetro.gzxzextract

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.fakes.RoboMenuItem
import zennetro.gzxzextract.permfragment.PermRequestFragment
import java.io.File
import java.util.zip.ZipFile

/** One test a job of shared/JOBS.md, run as a user runs it. */
class JobsTest : DeviceTest() {

    @Test
    fun job1_startsAtTheStorageRoot() {
        File(storage, "Download").mkdir()
        file("notes.txt")
        start()
        assertEquals(string(R.string.app_name), title)
        // The root listing has no "..." row, unlike the listings inside folders below.
        waitFor("rows") { rows() == listOf("Download", "notes.txt") }
    }

    @Test
    fun job2_grantingAccessOpensTheBrowser() {
        // With the app-op denied, the main container holds the permission screen. Its button must
        // open the system All files access page for this package.
        revokeAllFilesAccess()
        start()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainFragmentsContainer) is PermRequestFragment)
        activity.findViewById<View>(R.id.permRequestButton).performClick()
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        assertEquals("package:zennetro.gzxzextract", asked.dataString)

        // Granting access, then pausing and resuming, plays the return from settings. The bare
        // browser read throws unless the container now holds FileManagerFragment.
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
        // The size comes from the content: "12345" is 5 bytes, shown as "5 B". Folders hide the
        // size view.
        assertEquals("5 B", archive.findViewById<TextView>(R.id.itemFileSize).text.toString())
        assertEquals(View.GONE, row("alpha").findViewById<View>(R.id.itemFileSize).visibility)
        // Archives stand out from plain files by color, bold type and the archive icon. The text
        // file keeps the document icon.
        assertEquals(ContextCompat.getColor(activity, R.color.supportFileColor),
            archive.findViewById<TextView>(R.id.itemText).currentTextColor)
        assertEquals(Typeface.DEFAULT_BOLD, archive.findViewById<TextView>(R.id.itemText).typeface)
        assertEquals(R.drawable.ic_archive, shadowOf(archive.findViewById<ImageView>(R.id.itemIcon).drawable).createdFromResId)
        assertEquals(R.drawable.ic_document, shadowOf(row("old.txt").findViewById<ImageView>(R.id.itemIcon).drawable).createdFromResId)

        // Tests three ways up. The "..." row goes one level up, the home button and back both
        // return from docs to the root, and back at the root finishes the activity.
        tap("alpha")
        assertEquals("alpha", title)
        tap("...")
        assertEquals("docs", title)
        // The home button arrives as an options-menu item with android.R.id.home.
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
        // Opening goes through a chooser. Its inner VIEW intent carries a content URI from the
        // app's FileProvider and the text/plain type.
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
        // A gzip-compressed tar with one entry. Extracting here must unpack through to inner.txt
        // and leave no intermediate pack.tar beside the archive.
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

    @Test
    fun job6_extractsIntoAFolderNamedAfterTheArchive() {
        // Because pack already holds old.txt, the folder-named choice asks first. Confirming
        // replaces the folder's contents, so old.txt is gone afterwards.
        zip("pack.zip", "z.txt")
        file("pack/old.txt")
        start()
        tap("pack.zip")
        click(R.id.extDialogFolderName)
        assertEquals(string(R.string.folder_exists), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        confirm()
        // Waits both for the file and for the most recent dialog to close.
        waitFor("z.txt in pack") { File(storage, "pack/z.txt").exists() && !dialog().isShowing }
        assertFalse(File(storage, "pack/old.txt").exists())
    }

    @Test
    fun job7_extractsToAChosenFolder() {
        zip("pack.zip", "z.txt")
        File(storage, "dest").mkdir()
        start()
        tap("pack.zip")
        click(R.id.extDialogTo)
        // Done appears once the folder-picking mode starts. Pressing it at the root is refused
        // with the extract-folder toast.
        val done = activity.findViewById<View>(R.id.mainDone)
        waitFor("done button") { done.visibility == View.VISIBLE }
        done.performClick()
        assertEquals(string(R.string.error_extract_folder), toast())

        // In dest, the extract mode's new-folder item opens a save dialog that refuses a blank
        // name. Saving "out" enters the new folder, and done then extracts there.
        tap("dest")
        browser.extractActionMode!!.menu.performIdentifierAction(R.id.extractNewFolderMenuIcon, 0)
        settle()
        click(R.id.ssSave)
        assertTrue("a blank name keeps the dialog", dialog().isShowing)
        type(R.id.dialogSaveInput, "out")
        click(R.id.ssSave)
        assertEquals("out", title)
        done.performClick()
        waitFor("z.txt in dest/out") { "z.txt" in rows() }
        assertEquals("content of z.txt", File(storage, "dest/out/z.txt").readText())
    }

    @Test
    fun job8_asksForThePasswordOfAnEncryptedArchive() {
        // Loaded from the test resources. The password typed below is "Secret".
        File(storage, "secret.7z").writeBytes(javaClass.getResourceAsStream("/fixtures/secret.7z")!!.readBytes())
        start()
        tap("secret.7z")
        click(R.id.extDialogHere)
        waitFor("password dialog") { dialog().findViewById<View>(R.id.passwordEditText) != null }
        // Back is ignored by the password dialog. An empty password gets a toast and keeps it
        // open, and the right password lets extraction finish into storage.
        dialog().onBackPressed()
        settle()
        assertTrue("back keeps the password dialog", dialog().isShowing)
        click(R.id.passwordDoneButton)
        assertEquals("Needs password to extract data", toast())
        assertTrue(dialog().isShowing)
        type(R.id.passwordEditText, "Secret")
        click(R.id.passwordDoneButton)
        waitFor("hello.txt") { "hello.txt" in rows() }
        assertEquals("top secret\n", File(storage, "hello.txt").readText())
    }

    @Test
    fun job9_compressesOneFile() {
        file("docs/report.txt")
        start()
        tap("docs")
        longPress("report.txt")
        choose(0)
        // The dialog proposes the file name without its extension. A single space counts as blank
        // and is refused. Spinner position 1 gives a zip beside the source that holds only
        // report.txt.
        assertEquals("report", dialog().findViewById<TextView>(R.id.compressEditText).text.toString())
        type(R.id.compressEditText, " ")
        click(R.id.compressCompressButton)
        assertTrue("a blank name keeps the dialog", dialog().isShowing)
        type(R.id.compressEditText, "bundle")
        dialog().findViewById<Spinner>(R.id.compressArchiveTypeSpinner).setSelection(1)
        settle()
        click(R.id.compressCompressButton)
        waitFor("bundle.zip") { "bundle.zip" in rows() }
        assertEquals(listOf("report.txt"), ZipFile(File(storage, "docs/bundle.zip")).use { zip -> zip.entries().toList().map { it.name } })
    }

    @Test
    fun job10_compressesTheSelection() {
        // After a long-press selects a.txt, b.txt is tapped three times and ends selected, so taps
        // toggle. c.txt stays unselected. With several items the dialog proposes the folder name,
        // and the default format gives docs.7z with exactly a.txt and b.txt.
        listOf("a", "b", "c").forEach { file("docs/$it.txt") }
        start()
        tap("docs")
        select("a.txt", "b.txt", "b.txt", "b.txt")
        waitFor("selected icons") { listOf("a.txt", "b.txt").all { icon(it) == R.drawable.ic_selected } }
        assertEquals(R.drawable.ic_document, icon("c.txt"))
        compressSelection()
        assertEquals("docs", dialog().findViewById<TextView>(R.id.compressEditText).text.toString())
        click(R.id.compressCompressButton)
        waitFor("docs.7z") { "docs.7z" in rows() }
        assertEquals(listOf("a.txt", "b.txt"), entries("docs/docs.7z"))
    }

    /**
     * compressSelection runs the compress item of the selection mode. entries lists the names
     * stored in a 7z file under storage.
     */
    fun compressSelection() = browser.selectionActionMode!!.menu.performIdentifierAction(R.id.selectionCompressMenuIcon, 0).also { settle() }
    fun entries(path: String) = SevenZFile.builder().setFile(File(storage, path)).get().use { archive -> archive.entries.map { it.name } }

    @Test
    fun job10_keepsTheSelectionAcrossFolders() {
        // The selection made in docs survives going up to the root, where compressing is refused
        // as not writable. Back in docs, a.txt still shows selected, and Select all adds b.txt.
        listOf("a", "b").forEach { file("docs/$it.txt") }
        start()
        tap("docs")
        select("a.txt")
        tap("...")
        compressSelection()
        assertEquals("Folder protected from writing files", toast())
        tap("docs")
        waitFor("a.txt still selected") { icon("a.txt") == R.drawable.ic_selected }
        browser.selectionActionMode!!.menu.performIdentifierAction(R.id.selectionSelectAllMenuIcon, 0)
        compressSelection()
        click(R.id.compressCompressButton)
        waitFor("docs.7z") { "docs.7z" in rows() }
        // Sorted before comparing, so the order in which Select all added the files does not
        // matter.
        assertEquals(listOf("a.txt", "b.txt"), entries("docs/docs.7z").sorted())
    }

    /**
     * Returns the resource the row's icon drawable was created from, which is how the selected
     * state is read.
     */
    fun icon(title: String) = shadowOf(row(title).findViewById<ImageView>(R.id.itemIcon).drawable).createdFromResId

    @Test
    fun job11_deletesOneFile() {
        file("docs/gone.txt")
        file("docs/keep.txt")
        start()
        tap("docs")
        // Long-press menu item 2 is Delete. Confirming removes the file from disk and from the
        // list.
        longPress("gone.txt")
        choose(2)
        confirm()
        waitFor("gone.txt removed") { rows() == listOf("...", "keep.txt") }
        assertFalse(File(storage, "docs/gone.txt").exists())
    }

    @Test
    fun job12_deletesOnlyTheSelection() {
        listOf("a", "b", "c").forEach { file("docs/$it.txt") }
        start()
        tap("docs")
        // Only the selected a and b go; the folder on disk must then hold exactly c.txt.
        select("a.txt", "b.txt")
        browser.selectionActionMode!!.menu.performIdentifierAction(R.id.selectionDeleteMenuIcon, 0)
        settle()
        confirm()
        waitFor("a and b removed") { rows() == listOf("...", "c.txt") }
        assertEquals(listOf("c.txt"), File(storage, "docs").list()!!.toList())
    }

    @Test
    fun job13_opensAnArchiveFromAnotherApp() {
        // Covers two launch paths. A file URI opens straight into extract mode with done shown. A
        // content URI from another app is first copied byte for byte into the cache folder as
        // pack.zip, then opened the same way.
        val archive = zip("pack.zip", "z.txt")
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(archive)))
        waitFor("extract mode") { browser.extractActionMode != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainDone).visibility)

        val content = Uri.parse("content://com.other.app/files/pack.zip")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(content, archive.inputStream())
        start(Intent(Intent.ACTION_VIEW, content))
        waitFor("extract mode for the copy") { browser.extractActionMode != null }
        assertTrue(File(activity.cacheDir, "pack.zip").readBytes().contentEquals(archive.readBytes()))
    }

    @Test
    fun job14_showsAFolderForAnotherApp() {
        file("docs/inner/deep.txt")
        file("docs/top.txt")
        // OuterExtractActivity is built by itself for a folder URI after the legacy write
        // permission is granted. Its rows are keyed by name and show that folder's contents.
        // Tapping a file starts a chooser, tapping a folder descends into it, and a file URI lists
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val outer = Robolectric.buildActivity(OuterExtractActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File(storage, "docs")))).setup().get()
        settle()
        fun rows() = outer.findViewById<RecyclerView>(R.id.resultRecyclerView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.findViewById<TextView>(R.id.itemText).text.toString() }
        }
        assertEquals(setOf("inner", "top.txt"), rows().keys)
        rows().getValue("top.txt").performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(outer).nextStartedActivity.action)
        rows().getValue("inner").performClick()
        settle()
        assertEquals(setOf("deep.txt"), rows().keys)
        val onFile = Robolectric.buildActivity(OuterExtractActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File(storage, "docs/top.txt")))).setup().get()
        settle()
        assertEquals(0, onFile.findViewById<RecyclerView>(R.id.resultRecyclerView).childCount)
    }

    @Test
    fun job15_showsAdsOnlyThroughTheStandIns() {
        start()
        // After start, the ad container's first child is an AdView and activity.interstitialAd is
        // set.
        assertTrue(activity.findViewById<ViewGroup>(R.id.adContainer).getChildAt(0) is AdView)
        assertTrue(activity.interstitialAd != null)
    }

    @Test
    fun job16_asksForARatingFromTheThirdStart() {
        // Each start builds a new activity in the same app, so the stored count grows. The first
        // two starts show no dialog and the third does. Confirming opens the market URI, and
        // because the rated flag is then set, a fourth start shows no new dialog.
        start()
        start()
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        start()
        assertEquals(string(R.string.rate_title), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        confirm()
        assertEquals("market://details?id=zennetro.gzxzextract", shadowOf(activity).nextStartedActivity.dataString)
        val shown = ShadowDialog.getShownDialogs().size
        start()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
