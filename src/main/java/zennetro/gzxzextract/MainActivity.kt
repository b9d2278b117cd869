/*
 * Hosts the app's one fragment container and picks what fills it: a permission request screen when
 * storage access is missing, otherwise the file manager, which may open at a file passed in by a
 * VIEW intent. Fragments drive the shared floating extract button through showDoneButton and
 * hideExtractButton, and a click runs the stored callback only when the current file manager has a
 * navigation entry. A content URI that can't be resolved to a path is copied into the cache dir on
 * an IO thread behind a loading dialog. ConsentHelper is given loadInterstitialAd as its callback,
 * and the banner is requested at most once.
 */
package zennetro.gzxzextract

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton

import zennetro.gzxzextract.filesview.FileManagerFragment
import zennetro.gzxzextract.permfragment.PermRequestFragment
import zennetro.gzxzextract.resultfragment.ResultFragment
import zennetro.gzxzextract.utils.AdHelper
import zennetro.gzxzextract.utils.ConsentHelper
import zennetro.gzxzextract.utils.FileUtils
import zennetro.gzxzextract.utils.LoadingDialog
import zennetro.gzxzextract.utils.RateHelper
import zennetro.gzxzextract.utils.log
import zennetro.gzxzextract.utils.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream

class MainActivity : AppCompatActivity() {

    private val resultFragmentTAG = "resultFragment"
    /**
     * onRequestPermissionsResult ignores results that carry any other request code.
     */
    private val permReqCode = 777
    /**
     * Guards loadBanner so the banner request is made at most once per activity instance.
     */
    private var isBannerLoaded = false

    var tmpFile: String? = null
    /**
     * Set by showDoneButton and run by the mainDone click only when the file manager has a folder
     * in its navigation list.
     */
    var onExtractButtonCallback: (() -> Unit)? = null
    /**
     * Null until a load succeeds and again after each dismissal, so showInterstitial does nothing
     * in those windows.
     */
    var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ConsentHelper { loadInterstitialAd() }.requestConsentAndInitAds(this)

        // On R and above, all-files access is what counts. Below R, the WRITE_EXTERNAL_STORAGE
        // runtime permission is checked. Missing either one shows the permission screen instead of
        // the file manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()
        ) {
            openPermRequestFragment()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            openPermRequestFragment()
        } else {
            openFileManagerFragment()
        }

        RateHelper.init(this)

        findViewById<FloatingActionButton>(R.id.mainDone).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.mainFragmentsContainer) as? FileManagerFragment)?.apply {
                // An empty navigation list means no target folder is open, so an error is shown
                // instead of running the callback. If the container holds any other fragment, the
                // click does nothing.
                if (this.navigationList.lastOrNull() == null) {
                    Toast.makeText(
                        this@MainActivity,
                        this@MainActivity.getString(R.string.error_extract_folder),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    onExtractButtonCallback?.invoke()
                }
            }
        }

        // Runs after the first fragment is chosen, so a VIEW intent with a file replaces that file
        // manager with one opened at the file.
        handleViewIntent()
    }

    fun hideExtractButton() {
        findViewById<FloatingActionButton>(R.id.mainDone).hide()
    }

    fun openFileManagerFragment(filePath: String? = null) {
        supportFragmentManager.beginTransaction().apply {
            // Replaces without adding to the back stack, so back leaves the activity rather than
            // returning to the previous fragment.
            replace(R.id.mainFragmentsContainer, FileManagerFragment.newInstance(filePath))
            commit()
        }
    }

    private fun openPermRequestFragment() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.mainFragmentsContainer, PermRequestFragment.newInstance())
            commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    private fun openResultFragment(path: String) {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.mainFragmentsContainer, ResultFragment.newInstance(path), resultFragmentTAG)
            // Unlike the other transactions, this one goes on the back stack, so back returns from
            // the result screen.
            addToBackStack(null)
            commit()
        }
    }

    fun showDoneButton(callback: () -> Unit) {
        findViewById<FloatingActionButton>(R.id.mainDone).show()
        onExtractButtonCallback = callback
    }

    /**
     * Launched in lifecycleScope, so it is cancelled with the activity. SEND passes the action
     * check but only reaches the permission check; only VIEW with data opens a file.
     */
    private fun handleViewIntent(): Job = lifecycleScope.launch {
        if (intent == null) return@launch
        log(intent.action.toString())
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_VIEW) {
            log("NOT SUPP ACTION")
            return@launch
        }

        // The permission check is repeated because this also runs from onRequestPermissionsResult
        // after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()
        ) {
            openPermRequestFragment()
            return@launch
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            openPermRequestFragment()
            return@launch
        } else {
            if (intent.data != null &&
                intent.action == Intent.ACTION_VIEW
            ) {
                log("ACTION_VIEW and DATA NOT NULL")
                // If getPath throws, the URI is copied instead. If it returns null for a content
                // URI, the copy is also tried. Any other null path ends the activity with an error
                // toast.
                var path = try {
                    FileUtils.getPath(this@MainActivity, intent.data)
                } catch (e: Exception) {
                    e.printStackTrace()
                    decodeContentUri(intent.data!!)
                }

                if (path == null && intent.data!!.scheme == "content")
                    path = decodeContentUri(intent.data!!)

                if (path == null) {
                    this@MainActivity.toast(getString(R.string.error_file_decode))
                    finish()
                    return@launch
                }

                // Waits until the activity is at least STARTED before committing the transaction,
                // since the copy above may suspend for a while.
                this@MainActivity.whenStarted {
                    openFileManagerFragment(path)
                }
            }
        }
    }

    // Copies the content behind the uri into the cache dir and returns the copy's path, or null on failure
    private suspend fun decodeContentUri(data: Uri) = withContext(Dispatchers.Main) {
        val loading = LoadingDialog(this@MainActivity)
        loading.show()

        val filePath = withContext(Dispatchers.IO) {
            try {
                val inputStream = this@MainActivity.contentResolver.openInputStream(data)
                // The cache file takes the last segment of the URI path, so a second file with the
                // same name overwrites the first. A null path throws here, and the catch turns
                // that into null.
                val tmpFile = File(this@MainActivity.cacheDir, data.path!!.substringAfterLast("/"))
                // use closes both streams, also when the copy fails partway.
                inputStream.use { input ->
                    FileOutputStream(tmpFile).use { outputStream ->
                        input?.copyTo(outputStream)
                        outputStream.flush()
                    }
                }
                return@withContext tmpFile.path
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext null
            }
        }

        // Reached on success and on failure alike, because the IO block catches its own
        // exceptions.
        loading.dismiss()
        filePath
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A grant reruns the intent handling; a denial shows the permission screen again. Other
        // codes and empty results are ignored.
        if (requestCode == permReqCode && (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            handleViewIntent()
        } else if (requestCode == permReqCode && (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED)) {
            openPermRequestFragment()
        }
    }

    fun showToast(message: String?) {
        // A null message falls back to the generic decompress error string.
        Toast.makeText(this,
                       message ?: getString(R.string.error_decompress),
                       Toast.LENGTH_SHORT
            ).show()
    }

    fun loadInterstitialAd() {
        InterstitialAd.load(
            this,
            getString(R.string.ad_int_id),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    interstitialAd = ad

                    // The callback is attached to each newly loaded ad. Dismissing the ad clears
                    // it and starts loading the next one.
                    interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            interstitialAd = null
                            loadInterstitialAd()
                        }
                    }
                }
            }
        )
    }

    fun showInterstitial() {
        // Does nothing when no ad is loaded, for example before the first load finishes or right
        // after a dismissal.
        interstitialAd?.show(this@MainActivity)
    }

    fun loadBanner() {
        if (!isBannerLoaded) {
            // The ad container and size come from this activity; the flag below is set even if the
            // request later fails.
            AdHelper.getInstance().loadBannerAd(findViewById<FrameLayout>(R.id.adContainer),
                AdHelper.getInstance().getAdSize(this))
            isBannerLoaded = true
        }
    }
}
