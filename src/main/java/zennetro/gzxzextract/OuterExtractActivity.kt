/*
 * Receives a file through the launching intent's data URI and opens a ResultFragment for that
 * file's path once write access to external storage is granted. If the permission is already held,
 * the fragment opens at once. Otherwise the permission is requested, and the fragment opens only
 * after a grant. A missing path closes the activity.
 */
package zennetro.gzxzextract

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.MobileAds
import zennetro.gzxzextract.resultfragment.ResultFragment

class OuterExtractActivity : AppCompatActivity() {
    private val permCode = 111
    /**
     * Holds the URI path from onCreate so that onRequestPermissionsResult can still use it after
     * the permission prompt returns.
     */
    private var receivedPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outer_extract)
        MobileAds.initialize(this)
        // Only the path part of the URI is kept. It stays null when the intent carries no data.
        if(intent?.data != null) receivedPath = intent?.data?.path
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            // With the permission already held, a null path shows a toast and closes the activity
            // instead of opening a fragment.
            receivedPath?.let { openExtractFragment(it) }
                ?: run {
                    Toast.makeText(this, getString(R.string.error_file_path), Toast.LENGTH_SHORT).show()
                    finish()
                }
        else ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permCode)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow behaves like the back button, and the superclass result is still returned.
        if(item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for this request code opens the fragment. Any other result leaves the
        // activity as it is.
        if(requestCode == permCode && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) openExtractFragment(receivedPath)
    }

    /**
     * A null path here, for example after a grant with no intent data, closes the activity without
     * a message.
     */
    private fun openExtractFragment(path: String?) {
        if(path == null) {
            finish()
            return
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.extractContainer, ResultFragment.newInstance(path))
            .commit()
    }

}
