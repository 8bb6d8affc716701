/*
 * Builds the update dialog fragment from a version name, download URL, force flag and message, and
 * shows it under a fixed tag so it can be found again in the fragment manager. show packs the
 * values into the fragment's arguments bundle, and UpdateSheet reads them back in onCreateDialog.
 * Because the values travel in the arguments, a recreated fragment rebuilds the same dialog. The
 * keys written in show must match the ones read in onCreateDialog.
 */
package app.misc

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.primetv.watcr.R

/**
 * Shows the update sheet. A forced update has no Later button and can't be dismissed.
 */
object UpdateSheetHelper {

    const val TAG = "update_sheet"

    fun show(
        activity: AppCompatActivity,
        fragmentManager: FragmentManager,
        versionName: String,
        updateUrl: String,
        isForce: Boolean,
        message: String,
    ) {
        UpdateSheet().apply {
            arguments = bundleOf("version_name" to versionName, "update_url" to updateUrl, "force" to isForce, "message" to message)
            // Turning off isCancelable stops Back and outside touches from dismissing a forced
            // sheet; leaving out the Later button alone would still let it be dismissed.
            isCancelable = !isForce
        }.show(fragmentManager, TAG)
    }

    class UpdateSheet : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            val builder = AlertDialog.Builder(requireContext())
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_message, args.getString("version_name"), args.getString("message")))
                .setPositiveButton(R.string.update_now) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("update_url"))))
                }
            if (!args.getBoolean("force")) {
                builder.setNegativeButton(R.string.update_later, null)
            }
            return builder.create()
        }
    }
}
