/*
 * These tests cover edge cases beneath the jobs. They include an empty volume, extraction targets
 * that exist, are empty, have a dot in their name or vanish, cancelled and damaged extractions, a
 * compress error, select-all deletion, and launches that cannot be served. They use DeviceTest's
 * helpers and assert on toasts, on files and on whether the extract progress dialog is still
 * showing.
 */
package zennetro.gzxzextract

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The rules, branches and error paths the jobs rest on. */
class RulesTest : DeviceTest() {

    /**
     * Finds the extract dialog by its progress bar, across every dialog shown so far rather than
     * only the latest.
     */
    private fun extractDialogShowing() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.extractProgressBar) != null }

    @Test
    fun anEmptySingleVolumeIsListedItself() {
        start()
        waitFor("the volume row") { rows() == listOf(storage.name) }
    }

    @Test
    fun extractingIntoAnEmptyFolderAsksNothing() {
        zip("pack.zip", "z.txt")
        File(storage, "pack").mkdir()
        start()
        tap("pack.zip")
        click(R.id.extDialogFolderName)
        waitFor("z.txt") { File(storage, "pack/z.txt").exists() }
        assertFalse(ShadowDialog.getShownDialogs().any {
            it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == string(R.string.folder_exists)
        })
    }

    @Test
    fun extractingHereInAFolderWithADotLandsBesideTheArchive() {
        zip("v1.2/pack.zip", "z.txt")
        start()
        tap("v1.2")
        tap("pack.zip")
        click(R.id.extDialogHere)
        waitFor("z.txt") { "z.txt" in rows() }
        assertTrue(File(storage, "v1.2/z.txt").exists())
    }

    @Test
    fun extractToIsRefusedWhereTheFolderCantBeWritten() {
        zip("pack.zip", "z.txt")
        File(storage, "gone").mkdir()
        start()
        tap("pack.zip")
        click(R.id.extDialogTo)
        tap("gone")
        File(storage, "gone").delete()
        activity.findViewById<View>(R.id.mainDone).performClick()
        assertEquals("Folder protected from writing files", toast())
        browser.extractActionMode!!.menu.performIdentifierAction(R.id.extractNewFolderMenuIcon, 0)
        assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount())
        assertFalse(extractDialogShowing())
    }

    @Test
    fun closingThePasswordDialogClosesTheExtractDialog() {
        File(storage, "secret.zip").writeBytes(javaClass.getResourceAsStream("/fixtures/secret.zip")!!.readBytes())
        start()
        tap("secret.zip")
        click(R.id.extDialogHere)
        waitFor("password dialog") { dialog().findViewById<View>(R.id.passwordCloseButton) != null }
        click(R.id.passwordCloseButton)
        waitFor("extract dialog closed") { !extractDialogShowing() }
        assertFalse(File(storage, "hello.txt").exists())
    }

    @Test
    fun aDamagedArchiveShowsAnErrorAndClosesTheExtractDialog() {
        file("broken.7z").writeBytes(byteArrayOf('7'.code.toByte(), 'z'.code.toByte(), 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C, 0, 4, 1, 2))
        start()
        tap("broken.7z")
        click(R.id.extDialogHere)
        waitFor("error toast") { toast() != null && !extractDialogShowing() }
    }

    @Test
    fun xzOfAFolderShowsTheCompressError() {
        File(storage, "docs/sub").mkdirs()
        start()
        tap("docs")
        longPress("sub")
        choose(0)
        dialog().findViewById<Spinner>(R.id.compressArchiveTypeSpinner).setSelection(2)
        settle()
        click(R.id.compressCompressButton)
        waitFor("error toast") { toast() == string(R.string.error_archive_compress) }
        assertFalse(File(storage, "docs/sub.xz").exists())
    }

    @Test
    fun selectAllThenDeleteEmptiesOnlyTheFolder() {
        listOf("a", "b").forEach { file("docs/$it.txt") }
        file("keep.txt")
        start()
        tap("docs")
        select("a.txt")
        browser.selectionActionMode!!.menu.performIdentifierAction(R.id.selectionSelectAllMenuIcon, 0)
        browser.selectionActionMode!!.menu.performIdentifierAction(R.id.selectionDeleteMenuIcon, 0)
        settle()
        confirm()
        waitFor("empty folder") { rows() == listOf("...") }
        assertEquals(0, File(storage, "docs").list()!!.size)
        assertTrue(File(storage, "keep.txt").exists())
    }

    @Test
    fun aFileNothingCanOpenShowsAToast() {
        file("docs/data.bin")
        start()
        // Makes Robolectric reject intents that no activity resolves, so the chooser launch fails
        // and the no-handler toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tap("docs")
        tap("data.bin")
        assertEquals(string(R.string.error_no_handler), toast())
    }

    @Test
    fun anUndecodableUriShowsAToastAndCloses() {
        // A content URI with nothing registered behind it cannot be read. It gives the decode
        // error toast and finishes the activity.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("content://com.other.app/missing.zip")))
        waitFor("toast") { toast() == string(R.string.error_file_decode) }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theOuterActivityWithoutAPathShowsAToastAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Built without an intent path, it toasts the path error and finishes.
        val outer = Robolectric.buildActivity(OuterExtractActivity::class.java).setup().get()
        assertEquals(outer.getString(R.string.error_file_path), toast())
        assertTrue(outer.isFinishing)
    }

    @Test
    fun rateLaterAsksAgainOnTheNextStart() {
        // Later dismisses without setting the rated flag, so the fourth start asks again.
        repeat(3) { start() }
        (dialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertFalse(dialog().isShowing)
        start()
        assertTrue(dialog().isShowing)
    }
}
