package zennetro.gzxzextract.permfragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import zennetro.gzxzextract.R
import zennetro.gzxzextract.utils.asMain

/**
 * Shown while the app holds no storage access: a short text and a button that asks for it.
 */
class PermRequestFragment : Fragment() {
    companion object {
        // MainActivity.onRequestPermissionsResult reads this code.
        private const val PERM_REQ_CODE = 777

        fun newInstance() = PermRequestFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_perm_request, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.permRequestButton).setOnClickListener {
            // From Android 11 on, all-files access is granted on its own settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:${requireContext().packageName}")
                    )
                )
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERM_REQ_CODE
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from the settings screen or the permission prompt with access held.
        if (hasStorageAccess()) activity?.asMain()?.openFileManagerFragment()
    }

    private fun hasStorageAccess() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }
}
