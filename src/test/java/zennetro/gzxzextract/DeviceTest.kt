/*
 * Serves as the base for tests that drive MainActivity as a user would. Before each test a freshly
 * emptied folder is mounted as external storage. Helpers seed files or zip archives into it, start
 * the activity, then tap rows, menus and dialogs. Each interaction is followed by settle or
 * waitFor, which advance the main looper's clock so posted UI work and background results arrive
 * before assertions. Row helpers read only the RecyclerView's currently attached children.
 */
package zennetro.gzxzextract

import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import zennetro.gzxzextract.filesview.FileManagerFragment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.time.Duration

/** The device: a storage folder made by the test, MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
abstract class DeviceTest {
    // One path for the whole run, as on a device: FileProvider keeps the roots it first resolved.
    val storage = File(System.getProperty("java.io.tmpdir"), "storage-${ProcessHandle.current().pid()}")
    /**
     * Assigned by each start call. Reading activity before the first start fails because this
     * lateinit is still unset.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun mountStorage() {
        // The folder is emptied before every test because the same path serves the whole process.
        storage.deleteRecursively()
        storage.mkdirs()
        // Points Environment at the folder, reports it mounted and registers it as an external
        // dir, so the app sees it as its storage.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(storage.path)
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op, the one behind All files access, for this app's uid
     * and package.
     */
    fun revokeAllFilesAccess() = setAllFilesAccess(AppOpsManager.MODE_IGNORED)
    fun grantAllFilesAccess() = setAllFilesAccess(AppOpsManager.MODE_ALLOWED)

    private fun setAllFilesAccess(mode: Int) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, mode)
    }

    /**
     * Parent folders are created first. The content defaults to the path itself, so
     * file("docs/a.txt") holds "docs/a.txt". A modified of 0 keeps the write time.
     */
    fun file(path: String, text: String = path, modified: Long = 0): File = File(storage, path).apply {
        parentFile!!.mkdirs()
        writeText(text)
        if (modified > 0) setLastModified(modified)
    }

    /**
     * Overwrites what file() wrote with a zip in which each entry holds "content of " plus its
     * name.
     */
    fun zip(path: String, vararg entries: String): File = file(path).apply {
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { out.putNextEntry(ZipEntry(it)); out.write("content of $it".toByteArray()) }
        }
    }

    /**
     * Defaults to the launcher intent. Each call builds and sets up a new activity and replaces
     * controller, so earlier activities are no longer reachable through activity.
     */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return activity
    }

    /** Runs the main looper, its clock moving, until [done] holds; background work runs meanwhile. */
    fun waitFor(what: String = "", done: () -> Boolean) {
        // Runs up to 250 rounds. Each round advances the looper clock 20 ms, then sleeps 10 ms of
        // real time so background threads can progress. A final check fails the test with the
        // given label.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", done())
    }

    /**
     * Runs a fixed ten rounds of 50 ms clock and 5 ms sleep, for steps whose effect needs no
     * condition to wait on.
     */
    fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }

    val browser get() = activity.supportFragmentManager.findFragmentById(R.id.mainFragmentsContainer) as FileManagerFragment
    val title get() = activity.supportActionBar!!.title.toString()

    /**
     * Returns an empty list when the screen has no file list, as on the permission screen.
     */
    fun rowViews(): List<View> = activity.findViewById<RecyclerView>(R.id.fileManagerRecycler)?.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }.orEmpty()

    fun rows(): List<String> = rowViews().map { it.findViewById<TextView>(R.id.itemText).text.toString() }

    /**
     * Waits until the title is listed, then matches the exact text.
     */
    fun row(title: String): View {
        waitFor(title) { title in rows() }
        return rowViews().first { it.findViewById<TextView>(R.id.itemText).text == title }
    }

    fun tap(title: String) = row(title).performClick().also { settle() }
    fun longPress(title: String) = row(title).performLongClick().also { settle() }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    fun click(id: Int) = dialog().findViewById<View>(id).performClick().also { settle() }
    fun type(id: Int, text: String) = dialog().findViewById<EditText>(id).setText(text)

    /** The long-press menu: 0 Compress, 1 Select, 2 Delete. */
    fun choose(position: Int) {
        (dialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, position, 0)
        settle()
    }

    /** Long-press, "Select", then taps on the other rows. */
    fun select(first: String, vararg more: String) {
        // Entering selection mode through menu item 1 makes later plain taps act on the selection.
        longPress(first)
        choose(1)
        waitFor("selection mode") { browser.selectionActionMode != null }
        more.forEach { tap(it) }
    }

    /**
     * Clicks the positive button of the most recent dialog.
     */
    fun confirm() = (dialog() as androidx.appcompat.app.AlertDialog)
        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick().also { settle() }

    /**
     * Returns null when no toast has been shown in this test.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun string(id: Int): String = activity.getString(id)
}
