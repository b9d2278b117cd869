package zennetro.gzxzextract

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * Starts the app on Robolectric, the way a device would: the storage folder given (a new empty one
 * when none is) is the device's external storage with all-files access held, MainActivity starts
 * with the launcher intent, or with ACTION_VIEW on the file given, and the text on the screen is
 * printed once the main looper settles.
 * Arguments, as system properties: launch.storage, launch.file.
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(LaunchOnDevice::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchOnDevice {
    @Test
    fun launch() {
        val storage = System.getProperty("launch.storage").orEmpty()
            .ifBlank { Files.createTempDirectory("storage").toString() }
        val file = System.getProperty("launch.file").orEmpty()
        ShadowEnvironment.setExternalStorageDirectory(File(storage).absoluteFile.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(storage)

        val intent = if (file.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File(file).absoluteFile))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The listing is read on a background dispatcher: let it land, then lay the screen out.
        repeat(20) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        println("Storage: $storage")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View, depth: Int = 0) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ".repeat(depth) + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it), depth + 1) }
    }
}
